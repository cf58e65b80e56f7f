/*
 * Counterpart of the downward rebound: it raises the offset by 10 every 10 ms until it reaches 0
 * or a touch becomes active.
 */
package com.talvalia.klinesrc;

final class ReboundUpTask implements Runnable {
    private KLineView view;

    ReboundUpTask(KLineView view) {
        this.view = view;
    }

    public final void run() {
        this.view.offset += 10;
        if (this.view.offset > 0)
            this.view.offset = 0;
        this.view.invalidate();
        if ((this.view.offset < 0) && (!this.view.touchActive))
            this.view.handler.postDelayed(this, 10L);
    }
}
