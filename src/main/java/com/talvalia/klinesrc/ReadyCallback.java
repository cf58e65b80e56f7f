/*
 * Receives the JSON-encoded value of window.isReady. Results ending in true or 1, such as true, 1
 * or a quoted "1", start the capture. Anything else, including null, starts a RetryTask thread for
 * another round.
 */
package com.talvalia.klinesrc;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

final class ReadyCallback implements ValueCallback<String> {
  final KLineModule module;
  final WebView view;
  final UZModuleContext context;
  final boolean waitForReady;
  ReadyCallback(KLineModule module,WebView view,UZModuleContext context,boolean waitForReady){
   this.module = module;
   this.view = view;
   this.context = context;
   this.waitForReady = waitForReady;
  }
  public final void onReceiveValue(String result){
   if(result.endsWith("true")||result.endsWith("1")||result.endsWith("1\"")){
    module.webFinished(view, context);
   }else{
    new Thread(new RetryTask(this)).start();
   }
  }
}
