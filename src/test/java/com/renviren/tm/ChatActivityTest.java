/*
 * Drives ChatActivity under Robolectric through its WebView clients, its mRenviRenChat bridge and
 * its lifecycle, then checks dialogs, rows in the local Chat table and the javascript: URLs loaded
 * back into the page. Each test starts from a fresh activity opened on room 7's ConUrl. Js.call
 * invokes bridge methods by reflection and then idles the main looper, so work the bridge posted
 * has run before any assertion.
 */
package com.renviren.tm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
	private static final String ConUrl = "http://127.0.0.1:7777/Chat.asp?RoomIDX=7";
	private ActivityController<ChatActivity> controller;
	private ChatActivity chat;

	@Before
	public void openChat() {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("ConUrl", ConUrl);
		// setup() runs create, start and resume, so each test begins with the activity in front.
		controller = Robolectric.buildActivity(ChatActivity.class, in).setup();
		chat = controller.get();
	}

	private void js(String method, Object... args) throws Exception {
		Js.call(chat.mWebView, "mRenviRenChat", method, args);
	}

	private void save(String room, String key) throws Exception {
		// Sends one message from kim, with the key used as the MsgKey and as the last digit of
		// text and time: save("7", "1") stores room 7, 'hi 1', '10:01', 'N'.
		js("setMsgChat", room, "kim", "hi " + key, "10:0" + key, "N", key);
	}

	/**
	 * Joins the first column of every row, each followed by ';': rows 'a' and 'b' give 'a;b;', and
	 * no rows give an empty string. Callers concatenate columns in SQL so that each row fits in
	 * one column.
	 */
	private String rows(String sql) {
		Cursor c = chat.db.rawQuery(sql, null);
		StringBuilder out = new StringBuilder();
		while (c.moveToNext()) {
			out.append(c.getString(0)).append(';');
		}
		c.close();
		return out.toString();
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling lets anything the click posted run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loadingSpinnerAndNetworkErrorDialog() {
		WebView web = chat.mWebView;
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Starting a page shows a progress dialog titled Loading, and finishing the page must hide
		// that same dialog.
		client.onPageStarted(web, ConUrl, null);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertEquals("Loading", shadowOf(loading).getTitle().toString());
		assertTrue(loading.isShowing());
		client.onPageFinished(web, ConUrl);
		assertFalse(loading.isShowing());

		// A URL on the chat server's host loads in place. A foreign host leaves the last loaded
		// URL unchanged and goes to an ACTION_VIEW activity instead.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:7777/Chat.asp?RoomIDX=8"));
		assertEquals("http://127.0.0.1:7777/Chat.asp?RoomIDX=8", shadowOf(web).getLastLoadedUrl());
		assertTrue(client.shouldOverrideUrlLoading(web, "http://other.example/page"));
		assertEquals("http://127.0.0.1:7777/Chat.asp?RoomIDX=8", shadowOf(web).getLastLoadedUrl());
		assertEquals(Uri.parse("http://other.example/page"), shadowOf(chat).getNextStartedActivity().getData());

		// On a connection error an alert appears, and its positive button closes the chat.
		client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", ConUrl);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(error).getMessage().toString().startsWith("Network status is unstable"));
		click(error, DialogInterface.BUTTON_POSITIVE);
		assertTrue(chat.isFinishing());
	}

	@Test
	public void pageAlertAndConfirmAreNativeDialogs() {
		WebView web = chat.mWebView;
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		// The receiver does nothing, and getResult alone shows whether the dialog confirmed or
		// cancelled.
		JsResult alert = new JsResult(r -> { });
		assertTrue(chrome.onJsAlert(web, ConUrl, "saved", alert));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("RenviRen", shadowOf(dialog).getTitle().toString());
		assertEquals("saved", shadowOf(dialog).getMessage().toString());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(alert.getResult());

		JsResult cancel = new JsResult(r -> { });
		chrome.onJsConfirm(web, ConUrl, "leave?", cancel);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("RenviRen", shadowOf(dialog).getTitle().toString());
		assertEquals("CANCEL", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(cancel.getResult());

		JsResult ok = new JsResult(r -> { });
		chrome.onJsConfirm(web, ConUrl, "leave?", ok);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(ok.getResult());
	}

	@Test
	public void messageIsSavedOncePerMsgKey() throws Exception {
		// Saving MsgKey 1 twice leaves one row, and IDX order keeps the rows in insertion order.
		save("7", "1");
		save("7", "1");
		save("7", "2");
		assertEquals("7|kim|hi 1|10:01|N;7|kim|hi 2|10:02|N;",
				rows("SELECT RoomIDX||'|'||UserName||'|'||Data||'|'||SendTime||'|'||IsRead FROM Chat ORDER BY IDX"));
	}

	@Test
	public void roomLogIsReplayedOldestFirstWithQuotesAndLineBreaksEscaped() throws Exception {
		js("setMsgChat", "7", "kim", "it's", "10:01", "Y", "a");
		save("8", "b");
		save("7", "c");
		js("setMsgChat", "7", "lee", "two\r\nlines", "10:04", "N", "d");
		final List<String> loaded = new ArrayList<>();
		WebView page = chat.mWebView;
		// This WebView records every URL, while the shadow keeps only the last one. The bridge is
		// still reached through the original page, so the capture works only because getAllMsg
		// loads through the chat.mWebView field at call time.
		chat.mWebView = new WebView(chat) {
			@Override
			public void loadUrl(String url) {
				loaded.add(url);
			}
		};
		Js.call(page, "mRenviRenChat", "getAllMsg", "7");
		// A quote becomes \' and CR LF becomes the escapes \r\n inside each single-quoted
		// argument, with Java doubling every backslash. Room 8's message is not replayed.
		assertEquals("[javascript:setAllMsg('kim','it\\'s','10:01','Y');, javascript:setAllMsg('kim','hi c','10:0c','N');, "
				+ "javascript:setAllMsg('lee','two\\r\\nlines','10:04','N');]",
				loaded.toString());
	}

	@Test
	public void markingReadTouchesOnlyThatRoom() throws Exception {
		save("7", "1");
		save("8", "2");
		js("setMsgChatRead", "7");
		assertEquals("7Y;8N;", rows("SELECT RoomIDX||IsRead FROM Chat ORDER BY IDX"));
	}

	@Test
	public void roomIsTrimmedToItsLastN() throws Exception {
		// Only i = 3 goes to room 8, so room 7 holds hi 1, hi 2, hi 4 and hi 5.
		for (int i = 1; i <= 5; i++) {
			save(i == 3 ? "8" : "7", String.valueOf(i));
		}
		// Keeping room 7's last 2 deletes hi 1 and hi 2 and leaves room 8 alone. A later limit of
		// 5, above the 2 rows left, deletes nothing.
		js("setDelMsg", "7", 2);
		assertEquals("hi 3;hi 4;hi 5;", rows("SELECT Data FROM Chat ORDER BY IDX"));
		js("setDelMsg", "7", 5);
		assertEquals("hi 3;hi 4;hi 5;", rows("SELECT Data FROM Chat ORDER BY IDX"));
	}

	@Test
	public void pageIsToldWhetherChatIsInFront() throws Exception {
		assertEquals("javascript:reConnect();", shadowOf(chat.mWebView).getLastLoadedUrl());
		// While the activity is resumed, the page gets '1' first, then the fields passed in with
		// quotes escaped.
		js("getActivityState", "kim", "it's", "10:01", "N");
		assertEquals("javascript:setActivityState('1','kim','it\\'s','10:01','N');", shadowOf(chat.mWebView).getLastLoadedUrl());

		controller.pause();
		// Pausing loads outConnect, a stopped activity reports '0', and restarting loads reConnect
		// again.
		assertEquals("javascript:outConnect();", shadowOf(chat.mWebView).getLastLoadedUrl());
		controller.stop();
		js("getActivityState", "kim", "hi", "10:02", "N");
		assertEquals("javascript:setActivityState('0','kim','hi','10:02','N');", shadowOf(chat.mWebView).getLastLoadedUrl());
		controller.restart();
		assertEquals("javascript:reConnect();", shadowOf(chat.mWebView).getLastLoadedUrl());
	}

	@Test
	public void toastLinkAndCloseHelpers() throws Exception {
		js("viewToast", "sent");
		assertEquals("sent", ShadowToast.getTextOfLatestToast());

		js("setMobileHP", "http://127.0.0.1:7777/m");
		Intent view = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://127.0.0.1:7777/m"), view.getData());

		js("setClose");
		assertTrue(chat.isFinishing());
	}

	@Test
	public void backKeyClosesAndClearsWebViewAndCache() throws Exception {
		// This file in the cache's WebView folder must be gone after destroy.
		File page = new File(chat.getCacheDir(), "WebView/page.html");
		page.getParentFile().mkdirs();
		assertTrue(page.createNewFile());
		WebView web = chat.mWebView;

		// Back is consumed and finishes the chat. Running the lifecycle to destroy must then clear
		// and destroy the WebView and null the field.
		assertTrue(chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(chat.isFinishing());
		controller.pause().stop().destroy();
		assertTrue(shadowOf(web).wasClearCacheCalled());
		assertTrue(shadowOf(web).wasDestroyCalled());
		assertNull(chat.mWebView);
		assertFalse(page.exists());
	}
}
