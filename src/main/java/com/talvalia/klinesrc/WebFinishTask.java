/*
 * Second half of the delayed retry: calls webFinished again with the saved view and context.
 */
package com.talvalia.klinesrc;

final class WebFinishTask implements Runnable {
  private WebFinishDelayer task;
  WebFinishTask(WebFinishDelayer task){
   this.task = task;
  }
  public final void run(){
   task.module.webFinished(task.view,task.context);
  }
}
