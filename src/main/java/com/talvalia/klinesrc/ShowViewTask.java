/*
 * Places the shared chart view with the given layout, fixedOn and fixed values. It first removes
 * the view from any earlier parent, because a view that still has a parent cannot be added again.
 * This is what lets open_sync be called more than once.
 */
package com.talvalia.klinesrc;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

final class ShowViewTask implements Runnable {
  private KLineModule module;
  private RelativeLayout.LayoutParams params;
  private String fixedOn;
  private boolean fixed;
  ShowViewTask(KLineModule module,RelativeLayout.LayoutParams params,String fixedOn,boolean fixed){
   this.module = module;
   this.params = params;
   this.fixedOn = fixedOn;
   this.fixed = fixed;
  }
  public final void run(){
   if(module._klineView.getParent() != null){
	   ((ViewGroup)(module._klineView.getParent())).removeView(module._klineView);
   }
   module.insertViewToCurWindow(module._klineView, params, fixedOn, fixed);
  }
}
