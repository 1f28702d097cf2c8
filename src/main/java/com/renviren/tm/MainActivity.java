/*
 * Shows the app's web front end in a WebView: it loads the ConLink extra when the launching intent
 * has one, otherwise the server's root page. Navigation to the server's host stays in the WebView,
 * and any other host opens in an outside ACTION_VIEW activity. Pages get a JavaScript bridge named
 * mRenviRen, whose setChat call opens ChatActivity on a room URL.
 */
package com.renviren.tm;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {
	// The app's server: the start page and the profile images (GcmIntentService) come from it
	public static String ServerUrl = System.getProperty("ServerUrl", "http://203.0.113.10:7777");
	WebView mWebView;
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		String ConLink = getIntent().getStringExtra("ConLink");

		mWebView = findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(new AndroidBridge(), "mRenviRen");
		mWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only the app's server gets the bridge: other pages open outside the app
				if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(ServerUrl).getHost())) {
					view.loadUrl(url);
				} else {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
				// Returning true marks the navigation as handled on both branches, so the WebView
				// never loads a foreign URL itself.
				return true;
			}
		});
		mWebView.loadUrl(ConLink != null ? ConLink : ServerUrl + "/");
	}

	//WebView Method
	private class AndroidBridge {
		//채팅방 열기
		@JavascriptInterface
		public void setChat(final String ConUrl) {
			// Bridge calls arrive on a WebView thread, so the handler, created with the activity
			// on the main thread, runs startActivity there.
			handler.post(new Runnable() {
				public void run() {
					Intent in = new Intent(MainActivity.this, ChatActivity.class);
					in.putExtra("ConUrl", ConUrl);
					startActivity(in);
				}
			});
		}
	}
}
