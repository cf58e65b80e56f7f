/*
 * Creates the shared chart view with the module's context and stores it in _klineView, which
 * open_sync waits for.
 */
package com.talvalia.klinesrc;

final class KLineViewCreator implements Runnable {
  private KLineModule module;
  KLineViewCreator(KLineModule module){
   this.module = module;
  }
  public final void run(){
   module._klineView = new KLineView(module.context());
  }
}
