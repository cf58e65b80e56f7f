/*
 * Stand-in for the app engine's page web view (the engine is on no registry and is not rebuilt):
 * the web view that a module is built with; its context is the activity.
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;
import android.webkit.WebView;

public class UZWebView extends WebView {
	public UZWebView(Context context) {
		super(context);
	}
}
