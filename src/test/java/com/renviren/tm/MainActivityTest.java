/*
 * Checks MainActivity under Robolectric. Launched normally, it loads the server's root page, keeps
 * the server's links in its WebView and sends other hosts to an ACTION_VIEW activity. With a
 * ConLink extra, it loads that URL instead. A second test calls the mRenviRen bridge's setChat and
 * follows the resulting intent into ChatActivity, which must load the room URL it was given.
 */
package com.renviren.tm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void launcherLoadsStartPageOrConLink() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.renviren.tm");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// The expected URLs come from MainActivity.ServerUrl rather than a literal, so they hold
		// for whatever value the static field has.
		assertEquals(MainActivity.ServerUrl + "/", shadowOf(main.mWebView).getLastLoadedUrl());
		WebView web = main.mWebView;
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, MainActivity.ServerUrl + "/Talk.asp"));
		assertEquals(MainActivity.ServerUrl + "/Talk.asp", shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/page"));
		// The foreign link leaves the last loaded URL unchanged.
		assertEquals(MainActivity.ServerUrl + "/Talk.asp", shadowOf(web).getLastLoadedUrl());
		assertEquals(Uri.parse("http://other.example/page"), shadowOf(main).getNextStartedActivity().getData());

		main = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("ConLink", "http://127.0.0.1:7777/Talk.asp?vUID=3")).setup().get();
		assertEquals("http://127.0.0.1:7777/Talk.asp?vUID=3", shadowOf(main.mWebView).getLastLoadedUrl());
	}

	@Test
	public void setChatOpensChatRoomWithConUrl() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Js.call(main.mWebView, "mRenviRen", "setChat", "http://127.0.0.1:7777/Chat.asp?RoomIDX=7");

		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
		// create() alone is enough, because the room URL is already loaded by the end of onCreate.
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, next).create().get();
		assertEquals("http://127.0.0.1:7777/Chat.asp?RoomIDX=7", shadowOf(chat.mWebView).getLastLoadedUrl());
	}
}
