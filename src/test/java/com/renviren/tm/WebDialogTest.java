/*
 * Checks WebDialog, the popup opened for POP messages. Started with only NEW_TASK and no URL
 * extra, it loads its guide page, keeps links on that host in its WebView and sends other hosts to
 * an ACTION_VIEW activity. Its mShop1636Event bridge call setEventView starts MainActivity with
 * the event URL as ConLink and finishes the popup.
 */
package com.renviren.tm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebDialogTest {
	@Test
	public void popupKeepsLinksAndOpensEventInMainActivity() throws Exception {
		Intent pop = new Intent(RuntimeEnvironment.getApplication(), WebDialog.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		WebDialog popup = Robolectric.buildActivity(WebDialog.class, pop).setup().get();
		WebView web = popup.mWebView;
		assertEquals("http://popup.example/guide.asp", shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://popup.example/event2.asp"));
		assertEquals("http://popup.example/event2.asp", shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/page"));
		assertEquals("http://popup.example/event2.asp", shadowOf(web).getLastLoadedUrl());
		assertEquals(Uri.parse("http://other.example/page"), shadowOf(popup).getNextStartedActivity().getData());

		Js.call(web, "mShop1636Event", "setEventView", "http://127.0.0.1:7777/Event.asp?IDX=5");
		Intent main = shadowOf(popup).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("http://127.0.0.1:7777/Event.asp?IDX=5", main.getStringExtra("ConLink"));
		// Exact equality means no other flags are set. CLEAR_TASK with NEW_TASK clears the
		// existing task before MainActivity starts.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, main.getFlags());
		assertTrue(popup.isFinishing());
	}
}
