/*
 * Shows a full-screen popup page that can appear over the lock screen, started when a push
 * message's title is POP. Links on the popup's own host stay in the view, and the page can call a
 * bridge method that opens MainActivity with a link and closes the popup.
 */
package com.renviren.tm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@SuppressLint("NewApi")
public class WebDialog extends Activity {
	/**
	 * Both the first page loaded and the host that decides which links stay inside the popup.
	 */
	static final String GuideUrl = "http://popup.example/guide.asp";
	WebView mWebView;
	private final Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	requestWindowFeature(Window.FEATURE_NO_TITLE);
    // These flags turn the screen on, show the window above the lock screen and dismiss a
    // non-secure keyguard.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	
	setContentView(R.layout.webpopup);
	mWebView = findViewById(R.id.webPopup);
	 
	mWebView.setBackgroundColor(Color.TRANSPARENT);
	mWebView.getSettings().setJavaScriptEnabled(true); 
	mWebView.setWebViewClient(new myWebViewClient());
	mWebView.addJavascriptInterface(new AndroidBridge(), "mShop1636Event");
	mWebView.loadUrl(GuideUrl);
	mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

	}
	
	
	
	  class myWebViewClient extends WebViewClient {
	  	    /**
	  	     * Returning true in both branches stops the WebView from loading the URL itself.
	  	     */
	  	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	  	    	// Only the popup's own site gets the bridge: other pages open outside the app
	  	    	if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(GuideUrl).getHost())) {
	  	    		view.loadUrl(url);
	  	    	} else {
	  	    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	  	    	}
	            return true;
	        }

	    }
	  
	  

	//WebView Method
	private class AndroidBridge {
		/**
		 * Posts to the main-thread Handler because bridge calls arrive off the main thread.
		 */
		@JavascriptInterface
		public void setEventView(final String arg) {
			handler.post(new Runnable() {
				public void run() {
					Log.i("test", "호출");
					// CLEAR_TASK with NEW_TASK makes MainActivity the root of a fresh task
					// carrying arg as ConLink; finish() then closes the popup.
					Intent in=new Intent(WebDialog.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
					in.putExtra("ConLink", arg);
					startActivity(in);
					finish();
				}
			});
		}
	}
}
