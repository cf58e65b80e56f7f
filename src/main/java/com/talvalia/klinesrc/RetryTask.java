/*
 * Runs on its own thread: sleeps about a second, adds one to the view's poll count, then posts
 * RecheckTask through AppDelegate.handler.
 */
package com.talvalia.klinesrc;

final class RetryTask implements Runnable {
  final ReadyCallback callback;
  RetryTask(ReadyCallback callback){
   this.callback = callback;
  }
  public final void run(){
   try{Thread.sleep(1000);}catch(Exception ex){}
			((KLineWebView)callback.view).progress++;
			AppDelegate.handler.post(new RecheckTask(this));
  }
}
