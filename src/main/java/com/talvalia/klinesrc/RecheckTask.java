/*
 * Clears the finished flag so checkWebResult runs its checks again for the same view and call
 * context.
 */
package com.talvalia.klinesrc;

final class RecheckTask implements Runnable {
  private RetryTask task;
  RecheckTask(RetryTask task){
   this.task = task;
  }
  public final void run(){
   ((KLineWebView) task.callback.view).finished = false;
   task.callback.module.checkWebResult(task.callback.waitForReady, task.callback.view, task.callback.context);
  }
}
