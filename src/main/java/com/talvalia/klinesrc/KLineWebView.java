/*
 * A WebView that carries the finished and failed flags and the content view, which the page client
 * and timeout notifier read and set.
 */
package com.talvalia.klinesrc;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

public  final class KLineWebView extends WebView  {
	public View contentView;
	public boolean finished = false;
	public int progress = 0;
	public boolean failed = false;
	public KLineWebView(Context context) {
		super(context);
	}


}
