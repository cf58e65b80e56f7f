/*
 * A chrome client for the capture web view that passes each progress change to the base class and
 * does nothing more.
 */
package com.talvalia.klinesrc;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class ProgressChromeClient extends WebChromeClient {
  private KLineModule module;
  ProgressChromeClient(KLineModule module){
   super();
   this.module = module;
  }
  public final void onProgressChanged(WebView view, int newProgress){
   super.onProgressChanged(view, newProgress);
  }
}
