package com.renviren.tm;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;

/** Calls a bridge method as the page's JavaScript does, then runs what it posted to the main thread. */
final class Js {
	static void call(WebView view, String bridge, String method, Object... args) throws Exception {
		Object target = shadowOf(view).getJavascriptInterface(bridge);
		for (Method m : target.getClass().getDeclaredMethods()) {
			if (m.getName().equals(method) && m.isAnnotationPresent(JavascriptInterface.class)) {
				m.setAccessible(true);
				m.invoke(target, args);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
