/*
 * Holds a chart's layout and price-scale values as plain public fields, with no methods, for the
 * view and its tasks to share.
 */
package com.talvalia.klinesrc;

import android.graphics.Rect;

public final class KLineState {
    public double scale;
    public Rect bounds;
    public int priceAreaHeight;
    public int pillarWidth;
    public int firstIndex;
    public int visibleCount;
    public int firstX;
    public double drawCount;
    public int rightPadding;
    public double firstTime;
    public double priceSpan;
    public double bottomPrice;
    public double topPrice;
    public int pillarGap;
    public int textAreaSize;
}
