/*
 * Waits about one second on a thread of its own, then posts WebFinishTask through
 * AppDelegate.handler, so webFinished reads the view's size again.
 */
package com.talvalia.klinesrc;

import android.webkit.WebView;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

final class WebFinishDelayer implements Runnable {
  final KLineModule module;
  final WebView view;
  final UZModuleContext context;
  WebFinishDelayer(KLineModule module,WebView view,UZModuleContext context){
   this.module = module;
   this.view = view;
   this.context = context;
  }
  public final void run(){
		try{Thread.sleep(1000);}catch(Exception ex){}
			AppDelegate.handler.post(new WebFinishTask(this));
  }
}
