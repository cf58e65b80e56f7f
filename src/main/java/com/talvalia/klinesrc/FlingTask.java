/*
 * Runs one frame of a fling on the shared view. It moves the offset by the current velocity, cuts
 * the speed by 2%, and reposts itself every 10 ms. Once the speed is 1 or below it snaps the view
 * back within bounds.
 */
package com.talvalia.klinesrc;

final class FlingTask implements Runnable {
    private KLineView view;

    FlingTask(KLineView view) {
        this.view = view;
    }

    public final void run() {
        this.view.downOffset += this.view.flingVelocity;
        // past either edge the visible offset only follows a tenth of the overshoot
        if (this.view.downOffset < 0) {
            // A flingOffset of minus the bounds width means no anchor, so the first overshooting
            // frame anchors at the current offset. For example, an anchor of 0 and a downOffset of
            // -50 give an offset of -5.
            if (this.view.flingOffset == -this.view.state.bounds.width())
                this.view.flingOffset = this.view.offset;
            this.view.offset = (this.view.flingOffset + (this.view.downOffset - this.view.flingOffset) / 10);
        } else if (this.view.downOffset > this.view.maxOffset) {
            if (this.view.flingOffset == -this.view.state.bounds.width())
                this.view.flingOffset = this.view.offset;
            this.view.offset = (this.view.flingOffset + (this.view.downOffset - this.view.flingOffset) / 10);
        } else {
            this.view.offset = this.view.downOffset;
            this.view.flingOffset = -this.view.state.bounds.width();
        }
        // A velocity of 20 stays above 1 for about 149 frames before the snap.
        this.view.flingVelocity *= 0.98F;
        this.view.invalidate();
        if (Math.abs(this.view.flingVelocity) > 1.0F)
            this.view.handler.postDelayed(this, 10L);
        else
            this.view.snapToBounds();
    }
}
