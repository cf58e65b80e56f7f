/*
 * Brings the view's offset back down to maxOffset in steps of 10 every 10 ms. It stops at that
 * limit, or as soon as a touch is active.
 */
package com.talvalia.klinesrc;

final class ReboundDownTask implements Runnable {
    private KLineView view;

    ReboundDownTask(KLineView view) {
        this.view = view;
    }

    public final void run() {
        this.view.offset -= 10;
        if (this.view.offset < this.view.maxOffset)
            this.view.offset = this.view.maxOffset;
        this.view.invalidate();
        if ((this.view.offset > this.view.maxOffset) && (!this.view.touchActive))
            this.view.handler.postDelayed(this, 10L);
    }
}
