package com.talvalia.klinesrc;

import android.graphics.Rect;

/**
 * Plain mutable holder with public fields and no checks; bounds is null until assigned.
 */
public final class KLineState {
    public double scale;
    public Rect bounds;
    public int count;
    public int index;
    public int size;
    public int offset;
    public int flags;
    public double maxOffset;
    public int selected;
    public double lastTime;
    public double velocity;
    public double startOffset;
    public double targetOffset;
    public int extra;
    public int type;
}
