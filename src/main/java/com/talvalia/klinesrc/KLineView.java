/*
 * Draws a scrollable, zoomable price chart on an Android View: a price area with candlesticks or a
 * minute close line plus moving averages, then optional volume and MACD areas, legends, a time
 * axis, price markers and a detail box for a tapped bar. Bars live in models, newest first, so
 * index 0 is drawn rightmost and higher indices extend left. setData and updateData fill the list
 * and compute moving averages, volume averages, MACD and KDJ, treating higher indices as history.
 * Each draw lays out the frame in state from option, offset and the bar pitch, and later draw
 * steps read what earlier ones stored there. Touch input pans by changing offset, moves a
 * selection, or pinches to change the bar width, and release or fling schedules tasks on handler.
 */
package com.talvalia.klinesrc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The view is its own gesture listener: onTouchEvent handles pinches itself and passes
 * single-pointer events to gestureDetector, which calls back onDown, onScroll, onSingleTapUp and
 * onFling below.
 */
public final class KLineView extends View
  implements GestureDetector.OnGestureListener
{
  /**
   * Runs when the last pointer lifts or the gesture is cancelled. If rubber-band scrolling left
   * offset outside 0..maxOffset, it clears touchActive, so the fling gestureDetector may report
   * for the same release is ignored, and schedules a rebound task 10 ms later. Inside the range it
   * only redraws.
   */
  final void snapToBounds()
  {
    // A negative offset means the newest bars were dragged left past their resting place.
    if (this.offset < 0) {
      this.touchActive = false;
      this.handler.postDelayed(new ReboundUpTask(this), 10L);
      return;
    }

    if (this.offset > this.maxOffset) {
      this.touchActive = false;
      this.handler.postDelayed(new ReboundDownTask(this), 10L);
      return;
    }

    invalidate();
  }

  public KLineView(Context context)
  {
    super(context);
    // The detector reports gestures back to this view, whose listener methods turn them into
    // offset and selection changes.
    this.gestureDetector = new GestureDetector(context, this);
  }

  /**
   * Runs the rebound and fling tasks; a Handler built with no arguments is bound to the looper of
   * the thread that constructs the view.
   */
  Handler handler = new Handler();
  private GestureDetector gestureDetector;
  /**
   * Largest offset that still keeps the oldest bar in reach. It is recomputed on every candle or
   * minute draw from the model count and pitch, so it holds 0 until the first draw.
   */
  int maxOffset;
  /**
   * Horizontal scroll in pixels, added to every bar x. At 0 the newest bar's slot ends at width
   * minus rightPadding, and larger values move bars right to reveal older ones. It leaves
   * 0..maxOffset only during rubber-band scrolling.
   */
  int offset = 0;
  public KLineOption option;
  /**
   * Copied into state.rightPadding only when option.drawDynamicValue is set; the price marker
   * boxes are sized from that width.
   */
  public int rightPadding;
  /**
   * Index into models of the highlighted bar, or -1 for none. While it is set, dragging moves the
   * selection instead of scrolling.
   */
  private int selectedIndex = -1;

  /**
   * Set on every onDown and cleared by snapToBounds when a release finds offset out of range;
   * onFling starts a fling only while it is set.
   */
  boolean touchActive;
  private float downX;
  /**
   * Undamped scroll position for the current drag. onScroll adds each finger movement to it and
   * derives offset from it, so the one-tenth rubber-band damping is applied once and does not
   * compound.
   */
  int downOffset;
  /**
   * Finger x tracked through onScroll for moving the selection.
   */
  private float lastX;
  /**
   * True while a two-finger zoom runs; the draw methods then keep the previous vertical price
   * scale instead of rescanning the visible bars.
   */
  private boolean pinching = false;

  /**
   * Pinch state captured when the second finger lands: the bar width then, the finger midpoint,
   * the finger distance, and the index and x of the bar under the midpoint.
   */
  private int initialPillarWidth;
  private float pinchCenterX;
  private float pinchSpan;
  private int pinchModelX;
  private int pinchIndex;
  /**
   * Bars ordered by descending times. Index 0 is drawn rightmost, and every indicator of an entry
   * reads entries with larger indices as its older history.
   */
  ArrayList models = new ArrayList();
  /**
   * Per-frame layout shared by all draw methods: bounds, price scale, pillar sizes, first drawn
   * index, drawn count and the time scale for the axis.
   */
  KLineState state = new KLineState();
  /**
   * Written by onFling before FlingTask is posted: a starting value of minus the chart width and
   * the release velocity divided by 300.
   */
  int flingOffset;
  float flingVelocity;

  @Override
  protected final void onDraw(Canvas canvas) {
    // Drawing is retried up to three times when it throws.
    int i = 0;
    while (true) {
      if (i >= 3) {
        return;
      }
      try {
        drawChart(canvas, getWidth(), getHeight());
        return;
      } catch (Exception e) {
        // After the third failure the exception is dropped and the frame stays as far as it got.
        i++;
      }
    }
  }

  /**
   * Draws one frame in a fixed order: background, grid, price area, volume, MACD, legend, markers
   * and tip. The price-area step writes priceAreaHeight, pillar sizes, firstIndex, drawCount, the
   * price scale and the time scale into state and sets each drawn model's x and color, which every
   * later step reads, so it must run first. With no models only the background and grid appear.
   */
  final void drawChart(Canvas canvas, int width, int height)
  {
    this.state.textAreaSize = this.option.textAreaSize;
    // textAreaSize is the height of the text band. The chart bounds leave one band at the top for
    // the legend and one at the bottom for the time axis.
    this.state.bounds = new Rect(0, this.state.textAreaSize, width, height - this.state.textAreaSize);
    Paint paint = new Paint();
    paint.setColor(Color.parseColor(this.option.bgColor));
    canvas.drawRect(new Rect(0, 0, width, height), paint);

    // Without drawDynamicValue, state.rightPadding is not written here and keeps whatever value it
    // held.
    if (this.option.drawDynamicValue) {
      this.state.rightPadding = this.rightPadding;
    }
    // The grid is drawn even when there is no data.
    drawGrid(canvas);
    if (this.models.size() != 0) {
      if (this.option.isMinute)
        drawMinuteChart(canvas);
      else {
        drawCandles(canvas);
      }
      drawVolume(canvas);
      drawMacd(canvas);
      drawLegend(canvas);

      if (this.option.drawDynamicValue) {
        drawPriceMarkers(canvas);
      }
      drawTip(canvas);
    }
  }

  /**
   * Lays out and draws candlesticks and moving-average lines in the price area, and writes the
   * frame layout into state for the other draw methods.
   */
  private void drawCandles(Canvas canvas)
  {
    int upColor = Color.parseColor(this.option.colorForKlineUp);
    int downColor = Color.parseColor(this.option.colorForKlineDown);
    int selectedBgColor = Color.parseColor(this.option.selectedItemBgColor);

    // The price area height is what remains after the volume and
    // MACD weights are taken from the bounds height.
    this.state.priceAreaHeight = (int)(this.state.bounds.height() * (1.0F - this.option.volAreaWeight - this.option.macdAreaWeight));

    // The gap between bars is at least 3 px, and the pillar width plus the gap is the pitch. For
    // example, a pillar width of 20 gives a gap of max(3, 4) = 4 and a pitch of 24.
    this.state.pillarWidth = this.option.pillarWidth;
    this.state.pillarGap = Math.max(3, this.option.pillarWidth / 5);
    float pitch = this.state.pillarWidth + this.state.pillarGap;
    // maxOffset lets the oldest bar scroll fully into view: all bars plus rightPadding minus the
    // visible width. For example, 100 bars at pitch 24 with rightPadding 40 on a 1000 px width
    // give 2400 + 40 - 1000 = 1440. With fewer bars than fit it is negative.
    this.maxOffset = (int)(this.models.size() * pitch + this.state.rightPadding - this.state.bounds.width());
    // drawCount spans the width left of rightPadding, plus as much of the padding as offset has
    // scrolled, plus two extra bars so partly visible bars at both edges are drawn; visibleCount
    // is the same count without the extra two.
    this.state.drawCount = ((int)((this.state.bounds.width() - this.state.rightPadding + (this.offset < this.state.rightPadding ? this.offset : this.state.rightPadding)) / pitch + 2.0F));

    this.state.visibleCount = ((int)((this.state.bounds.width() - this.state.rightPadding + (this.offset < this.state.rightPadding ? this.offset : this.state.rightPadding)) / pitch));
    // firstIndex counts the whole pitches offset has scrolled beyond rightPadding. With offset
    // 100, rightPadding 40 and pitch 24: 100 % 24 = 4, so (100 - 40 - 4) / 24 = 2.33, truncated to
    // 2. An offset under rightPadding gives a negative value, clamped to 0.
    this.state.firstIndex = Math.max(0, (int)((this.offset - this.state.rightPadding - this.offset % pitch) / pitch));

    double maxPrice = 0.0D;
    double minPrice = 9.99999999E08D;

    // During a pinch the price scale from the last frame is kept, so bars change width without the
    // vertical scale jumping.
    if (!this.pinching) {
      // Scans the drawCount bars from firstIndex toward older ones for the highest high and lowest
      // low.
      int m = this.state.firstIndex; for (int n = 0; (m < this.models.size()) && (n < this.state.drawCount); m++) {
        KLineModel model = (KLineModel)this.models.get(m);
        if (model.high > maxPrice) {
          maxPrice = model.high;
        }
        if (model.low < minPrice) {
          minPrice = model.low;
        }
        n++;
      }

      // Widens the range so every moving-average line over the same bars also fits.
      for (m = 0; m < this.option.maItems.length; m++) {
        int i1 = this.state.firstIndex; for (int i2 = 0; (i1 < this.models.size()) && (i2 < this.state.drawCount); i1++) {
          KLineModel model = (KLineModel)this.models.get(i1);
          double d3 = model.maValues[m];
          if (d3 > maxPrice) {
            maxPrice = d3;
          }
          if (d3 < minPrice) {
            minPrice = d3;
          }
          i2++;
        }

      }

      // With dynamic values the stop prices stay on screen: normally each set one widens the
      // range, but with stopProfitLossOnTopDown the range is exactly the two stop prices, and both
      // must be set.
      if (this.option.drawDynamicValue) {
        if (!this.option.stopProfitLossOnTopDown) {
          if ((this.option.stopProfit != null) && (this.option.stopProfit.length() > 0)) {
            maxPrice = Math.max(maxPrice, Double.parseDouble(this.option.stopProfit));
            minPrice = Math.min(minPrice, Double.parseDouble(this.option.stopProfit));
          }
          if ((this.option.stopLoss != null) && (this.option.stopLoss.length() > 0)) {
            maxPrice = Math.max(maxPrice, Double.parseDouble(this.option.stopLoss));
            minPrice = Math.min(minPrice, Double.parseDouble(this.option.stopLoss));
          }
        } else {
          maxPrice = Math.max(Double.parseDouble(this.option.stopLoss), Double.parseDouble(this.option.stopProfit));
          minPrice = Math.min(Double.parseDouble(this.option.stopLoss), Double.parseDouble(this.option.stopProfit));
        }

      }

      double range = maxPrice - minPrice;
      double margin = 30.0D;
      if (this.option.drawDynamicValue) {
        // Shifting textAreaSize left by one doubles it, so the margin is 30 px or two text bands,
        // whichever is larger.
        margin = Math.max(30.0D, this.state.textAreaSize << 1);
      }
      // Widens the price span so that margin pixels fall above the highest and below the
      // lowest value. For example, with a range of 10, height 460 and margin 30, span = 10 * 460 / 400 =
      // 11.5. Each margin is then 30 * 11.5 / 460 = 0.75 in price, so the high maps 30 px below
      // the top of the area.
      double priceSpan = range * this.state.priceAreaHeight / (this.state.priceAreaHeight - 2.0D * margin);
      double bottomPrice = minPrice - margin * priceSpan / this.state.priceAreaHeight;
      double topPrice = maxPrice + margin * priceSpan / this.state.priceAreaHeight;

      // priceSpan is the price span of the whole area, and bottomPrice is the price at its bottom
      // edge. Every y in this class is height * (1 - (price - bottomPrice) / priceSpan) + top.
      this.state.priceSpan = priceSpan;
      this.state.topPrice = topPrice;
      this.state.bottomPrice = bottomPrice;
    }
    Paint strokePaint = new Paint();
    strokePaint.setStrokeWidth(2.0F);
    strokePaint.setStyle(Paint.Style.STROKE);
    Paint fillPaint = new Paint();
    fillPaint.setStyle(Paint.Style.FILL);

    // barX is the left edge of the firstIndex slot; bar i's slot starts at width - rightPadding +
    // offset - (i + 1) * pitch and runs one pitch right, with the body after the gap. Each older
    // bar sits one pitch further left.
    int barX = (int)(this.state.bounds.width() - this.state.rightPadding + this.offset - this.state.firstIndex * pitch - pitch);
    int i4 = this.state.firstIndex; for (int i5 = 0; (i4 < this.models.size()) && (i5 < this.state.drawCount); i4++) {
      KLineModel model = (KLineModel)this.models.get(i4);
      // The stored x is read later by drawTip to place its box and by the pinch code to anchor the
      // zoom.
      model.x = barX;

      double bodyHigh = Math.max(model.close, model.open);
      double bodyLow = Math.min(model.close, model.open);
      // Body edges map the larger and smaller of open and close through the price mapping; y grows
      // downward, so the higher price gives the smaller bodyTop.
      int bodyTop = (int)(this.state.priceAreaHeight * (1.0D - (bodyHigh - this.state.bottomPrice) / this.state.priceSpan) + this.state.bounds.top);
      int bodyBottom = (int)(this.state.priceAreaHeight * (1.0D - (bodyLow - this.state.bottomPrice) / this.state.priceSpan) + this.state.bounds.top);
      // A bar whose open equals its close still gets a 1 px body.
      if (bodyBottom - bodyTop <= 0) {
        bodyBottom = bodyTop + 1;
      }
      int highY = (int)(this.state.priceAreaHeight * (1.0D - (model.high - this.state.bottomPrice) / this.state.priceSpan) + this.state.bounds.top);
      int lowY = (int)(this.state.priceAreaHeight * (1.0D - (model.low - this.state.bottomPrice) / this.state.priceSpan) + this.state.bounds.top);

      // Only a strict rise counts as up; an unchanged close uses the down color. The color stays
      // on the model so drawVolume can reuse it.
      if (model.close > model.open) {
        model.color = upColor;
      } else {
        model.color = downColor;
      }
      strokePaint.setColor(model.color);
      fillPaint.setColor(model.color);

      int centerX = barX + this.state.pillarGap + this.state.pillarWidth / 2;

      canvas.drawLine(centerX, highY, centerX, lowY, strokePaint);
      canvas.drawRect(new Rect(barX + this.state.pillarGap, bodyTop, barX + this.state.pillarGap + this.state.pillarWidth, bodyBottom), fillPaint);

      // The first two drawn bars give the axis scale in milliseconds per pixel: bars 60000 ms
      // apart at pitch 24 give 60000 / 24 = 2500. drawLegend extrapolates every axis time from
      // firstTime and firstX with it.
      if (i4 == this.state.firstIndex) {
        this.state.firstTime = model.times;
        this.state.firstX = barX;
      }
      else if (i4 == this.state.firstIndex + 1) {
        this.state.scale = Math.abs((this.state.firstTime - model.times) / (this.state.firstX - barX));
      }

      // The highlight covers the selected slot from the top to the bottom of bounds and is painted
      // before the volume and MACD areas, which draw over it.
      if (i4 == this.selectedIndex) {
        fillPaint.setColor(selectedBgColor);
        canvas.drawRect(new Rect(barX + this.state.pillarGap, this.state.bounds.top, barX + this.state.pillarGap + this.state.pillarWidth, this.state.bounds.top + this.state.bounds.height()), fillPaint);
      }

      // Drawing stops after the first bar whose slot starts at or left of x = 0; the counter
      // advances only for bars that continue.
      if (barX > 0)
      {
        barX	-= pitch;
        i5++;
      }
      else break;
    }

    strokePaint.setStrokeWidth(2.0F);
    strokePaint.setAntiAlias(true);
    // Each moving average is one path over the same bars, using maValues, maItems and maColors at
    // the same index. Points sit at each slot's right edge, one pitch right of barX.
    for (int i6 = 0; i6 < this.option.maItems.length; i6++) {
      strokePaint.setColor(Color.parseColor(this.option.maColors[i6]));

      Path path = new Path();

      int pointX = (int)(this.state.bounds.width() - this.state.rightPadding + this.offset - this.state.firstIndex * pitch);
      int i13 = this.state.firstIndex; for (int i14 = 0; (i13 < this.models.size()) && (i14 < this.state.drawCount); i13++) {
        KLineModel model = (KLineModel)this.models.get(i13);
        int pointY = (int)(this.state.priceAreaHeight * (1.0D - (model.maValues[i6] - this.state.bottomPrice) / this.state.priceSpan) + this.state.bounds.top);

        if (i13 == this.state.firstIndex) {
          path.moveTo(pointX, pointY);
        }
        else {
          path.lineTo(pointX, pointY);
        }
        pointX -= pitch;

        i14++;
      }
      canvas.drawPath(path, strokePaint);
    }
  }

  /**
   * Minute-mode counterpart of drawCandles: the same layout and price scale, except that ma60
   * replaces the maItems averages in the range scan and a filled close-price line and the ma60
   * line replace the candles.
   */
  private void drawMinuteChart(Canvas canvas)
  {
    int upColor = Color.parseColor(this.option.colorForKlineUp);
    int downColor = Color.parseColor(this.option.colorForKlineDown);
    int selectedBgColor = Color.parseColor(this.option.selectedItemBgColor);

    this.state.priceAreaHeight = (int)(this.state.bounds.height() * (1.0F - this.option.volAreaWeight - this.option.macdAreaWeight));

    this.state.pillarWidth = this.option.pillarWidth;
    this.state.pillarGap = Math.max(3, this.option.pillarWidth / 5);

    float pitch = this.state.pillarWidth + this.state.pillarGap;
    this.maxOffset = (int)(this.models.size() * pitch + this.state.rightPadding - this.state.bounds.width());

    // The minute chart's scroll limit is one pitch less than the candle chart's for the same data.
    this.maxOffset = ((int)(this.maxOffset - pitch));

    this.state.drawCount = ((int)((this.state.bounds.width() - this.state.rightPadding + (this.offset < this.state.rightPadding ? this.offset : this.state.rightPadding)) / pitch + 2.0F));

    this.state.visibleCount = ((int)((this.state.bounds.width() - this.state.rightPadding + (this.offset < this.state.rightPadding ? this.offset : this.state.rightPadding)) / pitch));
    this.state.firstIndex = Math.max(0, (int)((this.offset - this.state.rightPadding - this.offset % pitch) / pitch));

    double maxPrice = 0.0D;
    double minPrice = 9.99999999E08D;
    if (!this.pinching) {
      int m = this.state.firstIndex; for (int n = 0; (m < this.models.size()) && (n < this.state.drawCount); m++) {
        KLineModel model = (KLineModel)this.models.get(m);
        if (model.high > maxPrice) {
          maxPrice = model.high;
        }
        if (model.low < minPrice) {
          minPrice = model.low;
        }
        n++;
      }

      int i1 = this.state.firstIndex; for (int i2 = 0; (i1 < this.models.size()) && (i2 < this.state.drawCount); i1++) {
        KLineModel model = (KLineModel)this.models.get(i1);
        double d3 = model.ma60;
        if (d3 > maxPrice) {
          maxPrice = d3;
        }
        if (d3 < minPrice) {
          minPrice = d3;
        }
        i2++;
      }

      if (this.option.drawDynamicValue) {
        if (!this.option.stopProfitLossOnTopDown) {
          if ((this.option.stopProfit != null) && (this.option.stopProfit.length() > 0)) {
            maxPrice = Math.max(maxPrice, Double.parseDouble(this.option.stopProfit));
            minPrice = Math.min(minPrice, Double.parseDouble(this.option.stopProfit));
          }
          if ((this.option.stopLoss != null) && (this.option.stopLoss.length() > 0)) {
            maxPrice = Math.max(maxPrice, Double.parseDouble(this.option.stopLoss));
            minPrice = Math.min(minPrice, Double.parseDouble(this.option.stopLoss));
          }
        } else {
          maxPrice = Math.max(Double.parseDouble(this.option.stopLoss), Double.parseDouble(this.option.stopProfit));
          minPrice = Math.min(Double.parseDouble(this.option.stopLoss), Double.parseDouble(this.option.stopProfit));
        }

      }

      double range = maxPrice - minPrice;
      double margin = 30.0D;
      if (this.option.drawDynamicValue) {
        margin = Math.max(30.0D, this.state.textAreaSize << 1);
      }
      double priceSpan = range * this.state.priceAreaHeight / (this.state.priceAreaHeight - 2.0D * margin);
      double bottomPrice = minPrice - margin * priceSpan / this.state.priceAreaHeight;
      double topPrice = maxPrice + margin * priceSpan / this.state.priceAreaHeight;

      this.state.priceSpan = priceSpan;
      this.state.topPrice = topPrice;
      this.state.bottomPrice = bottomPrice;
    }
    Paint strokePaint = new Paint();
    strokePaint.setStyle(Paint.Style.STROKE);
    Paint fillPaint = new Paint();
    fillPaint.setStyle(Paint.Style.FILL);

    Path linePath = new Path();
    Path fillPath = new Path();

    int startX = 0; int endX = 0;
    KLineModel selectedModel = null;

    // Each point sits at the right edge of its slot, while model.x is set one pitch left, at the
    // slot's left edge, so the selection overlay and drawTip use the same slot geometry as
    // candles.
    int pointX = (int)(this.state.bounds.width() - this.state.rightPadding + this.offset - this.state.firstIndex * pitch);
    int i6 = this.state.firstIndex; for (int i7 = 0; (i6 < this.models.size()) && (i7 < this.state.drawCount); i6++) {
      KLineModel model = (KLineModel)this.models.get(i6);
      model.x = ((int)(pointX - pitch));

      // The color is still stored because drawVolume colors its bars from it.
      if (model.close > model.open) {
        model.color = upColor;
      } else {
        model.color = downColor;
      }
      int pointY = (int)(this.state.priceAreaHeight * (1.0D - (model.close - this.state.bottomPrice) / this.state.priceSpan) + this.state.bounds.top);
      // startX keeps the newest point so the fill can close back to it.
      if (i6 == this.state.firstIndex) {
        fillPath.moveTo(pointX, pointY);
        linePath.moveTo(pointX, pointY);
        startX = pointX;
      } else {
        fillPath.lineTo(pointX, pointY);
        linePath.lineTo(pointX, pointY);
      }
      if (i6 == this.state.firstIndex) {
        this.state.firstTime = model.times;
        this.state.firstX = pointX;
      }
      else if (i6 == this.state.firstIndex + 1) {
        this.state.scale = Math.abs((this.state.firstTime - model.times) / (this.state.firstX - pointX));
      }

      if (i6 == this.selectedIndex) {
        selectedModel = model;
      }
      // endX keeps the last point added, including the one at or past the left edge where drawing
      // stops.
      if (pointX > 0) {
        endX = pointX;
        pointX	-= pitch;
        i7++;
      } else {
        endX = pointX;
        break;
      }
    }

    // The fill drops from the last point to the bottom of the price area (textAreaSize equals
    // bounds.top) and runs back under the first point before closing.
    fillPath.lineTo(endX, this.state.textAreaSize + this.state.priceAreaHeight);
    fillPath.lineTo(startX, this.state.textAreaSize + this.state.priceAreaHeight);
    fillPath.close();
    fillPaint.setColor(Color.parseColor(this.option.minuteFillColor));
    canvas.drawPath(fillPath, fillPaint);

    // The selection overlay comes after the fill but before the close line, so the line stays on
    // top.
    if (selectedModel != null) {
      fillPaint.setColor(selectedBgColor);
      canvas.drawRect(new Rect(selectedModel.x + this.state.pillarGap, this.state.bounds.top, selectedModel.x + this.state.pillarGap + this.state.pillarWidth, this.state.bounds.top + this.state.bounds.height()), fillPaint);
    }
    strokePaint.setStrokeWidth(3.0F);
    strokePaint.setColor(Color.parseColor(this.option.minuteLineColor));
    canvas.drawPath(linePath, strokePaint);

    strokePaint.setStrokeWidth(2.0F);

    // The ma60 line walks the same slots as the close line and stops only at drawCount.
    strokePaint.setColor(Color.parseColor(this.option.ma60Color));
    strokePaint.setAntiAlias(true);

    Path ma60Path	= new Path();

    int ma60X = (int)(this.state.bounds.width() - this.state.rightPadding + this.offset - this.state.firstIndex * pitch);
    int i10 = this.state.firstIndex; for (int i11 = 0; (i10 < this.models.size()) && (i11 < this.state.drawCount); i10++) {
      KLineModel model = (KLineModel)this.models.get(i10);
      int ma60Y = (int)(this.state.priceAreaHeight * (1.0D - (model.ma60 - this.state.bottomPrice) / this.state.priceSpan) + this.state.bounds.top);

      if (i10 == this.state.firstIndex)
        ma60Path.moveTo(ma60X, ma60Y);
      else {
        ma60Path.lineTo(ma60X, ma60Y);
      }
      ma60X -= pitch;

      i11++;
    }
    canvas.drawPath(ma60Path, strokePaint);
  }

  /**
   * Draws the bounds border, three lines splitting the price area into four equal rows, a line at
   * the top of the volume and of the MACD area when each has weight, and vertical lines splitting
   * the width left of rightPadding into four.
   */
  private void drawGrid(Canvas canvas)
  {
    int i = Color.parseColor(this.option.borderColor);
    Paint paint = new Paint();
    paint.setStrokeWidth(1.0F);
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(i);
    canvas.drawRect(new Rect(this.state.bounds.left + 1, this.state.bounds.top, this.state.bounds.right - 1, this.state.bounds.bottom - 1), paint);

    // j is a quarter of the price-area height, computed from the weights directly because the grid
    // is drawn before priceAreaHeight is set for this frame.
    int j = (int)(this.state.bounds.height() * (1.0F - this.option.volAreaWeight - this.option.macdAreaWeight) / 4.0F);
    int k = this.state.bounds.top + j;
    for (int m = 0; m < 3; m++) {
      canvas.drawLine(0.0F, k, this.state.bounds.right - 1, k, paint);
      k += j;
    }

    if (this.option.volAreaWeight > 0.0F) {
      // The volume and MACD areas together are measured up from the bottom of bounds, so this is
      // the top of the volume area.
      int m = (int)(this.state.bounds.height() * (this.option.macdAreaWeight + this.option.volAreaWeight));
      int n = this.state.bounds.top + this.state.bounds.height() - m;
      canvas.drawLine(0.0F, n, this.state.bounds.right - 1, n, paint);
    }

    if (this.option.macdAreaWeight > 0.0F) {
      int m = (int)(this.state.bounds.height() * this.option.macdAreaWeight);
      int n = this.state.bounds.top + this.state.bounds.height() - m;
      canvas.drawLine(0.0F, n, this.state.bounds.right - 1, n, paint);
    }
    // For example, width 1000 and rightPadding 200 give f = 200 and lines at 200, 400, 600 and
    // 800. The fourth, which borders the padding, is skipped when rightPadding is 0 because it
    // would fall on the right edge.
    float f = (this.state.bounds.width() - this.state.rightPadding) / 4.0F;
    for (int n = 0; n < 4; n++) {
      if ((n == 3) && (this.state.rightPadding <= 0)) continue; int i1 = (int)(f * (n + 1));
      canvas.drawLine(i1, this.state.bounds.top + 1, i1, this.state.bounds.top + this.state.bounds.height() - 1, paint);
    }
  }

  /**
   * Averages the close of up to period entries from start toward older ones. Near the oldest end
   * fewer exist and the sum is divided by the count found, so period 5 at the second oldest index
   * averages 2 closes. A start past the end gives 0 / 0, which is NaN.
   */
  private double avgClose(int period, int start) {
    double d = 0.0D;
    int j = start; int k = 0; for (; (j < this.models.size()) && (k < period); j++) {
      KLineModel model = (KLineModel)this.models.get(j);
      d += model.close;

      k++;
    }
    return d / k;
  }

  /**
   * Same averaging over vol, except the result is truncated to a whole number before it is
   * returned as a double.
   */
  private double avgVolume(int period, int start) {
    double d = 0.0D;
    int j = start; int k = 0; for (; (j < this.models.size()) && (k < period); j++) {
      KLineModel model = (KLineModel)this.models.get(j);
      d += model.vol;

      k++;
    }
    return (int)(d / k);
  }

  /**
   * Highest high among count entries from start toward older ones. Double.MIN_VALUE is the
   * smallest positive double, and it is returned when no entry is scanned.
   */
  private double maxHigh(int start, int count) {
    double d = Double.MIN_VALUE;
    int i = start; for (int j = 0; (i < this.models.size()) && (j < count); i++) {
      KLineModel model = (KLineModel)this.models.get(i);
      d = model.high > d ? model.high : d;
      j++;
    }
    return d;
  }

  /**
   * Lowest low over the same window, or Double.MAX_VALUE when the window is empty.
   */
  private double minLow(int start, int count) {
    double d = Double.MAX_VALUE;
    int i = start; for (int j = 0; (i < this.models.size()) && (j < count); i++) {
      KLineModel model = (KLineModel)this.models.get(i);
      d = model.low < d ? model.low : d;
      j++;
    }
    return d;
  }

  /**
   * Fills maValues, one per maItems period, and ma60 for entries from index from down to 0. These
   * averages read only closes, so the loop order does not matter here. updateData treats a
   * non-zero ma60 as the mark of a computed entry.
   */
  private void computeMaValues(int from) {
    for (int i = from; i >= 0; i--) {
      KLineModel model = (KLineModel)this.models.get(i);
      model.maValues = new double[this.option.maItems.length];
      model.ma60 = avgClose(60, i);
      for (int j = 0; j < this.option.maItems.length; j++) {
        int k = this.option.maItems[j];
        model.maValues[j] = avgClose(k, i);
      }
    }
  }

  /**
   * Fills volMaValues, one per volMaItems period, from each entry's volume and its older
   * neighbours'.
   */
  private void computeVolMaValues(int from) {
    for (int i = from; i >= 0; i--) {
      KLineModel model = (KLineModel)this.models.get(i);
      model.volMaValues = new double[this.option.volMaItems.length];
      for (int j = 0; j < this.option.volMaItems.length; j++) {
        int k = this.option.volMaItems[j];
        model.volMaValues[j] = avgVolume(k, i);
      }
    }
  }

  /**
   * Computes exponential averages of close with periods macdConfig[0] and [1], their difference
   * dif, dea as an exponential average of dif with period macdConfig[2], and macd as twice dif
   * minus dea. Each entry builds on the one at i + 1, one step older, so the loop must run from
   * older to newer and entries above from must already hold values.
   */
  private void computeMacd(int from)
  {
    for (int i = from; i >= 0; i--) {
      KLineModel model = (KLineModel)this.models.get(i);
      // The oldest entry seeds both averages with its own close and starts dif, dea and macd at 0.
      if (i == this.models.size() - 1) {
        model.ema1 = model.close;
        model.ema2 = model.close;
        model.dif = 0.0D;
        model.dea = 0.0D;
        model.macd = 0.0D;
      } else {
        KLineModel previous = (KLineModel)this.models.get(i + 1);
        // Each average weights the new close by 2 / (N + 1) and the previous value by (N - 1) / (N
        // + 1). For N = 12, a previous 10 and a close of 13 give 10 * 11 / 13 + 26 / 13 ≈ 10.46.
        model.ema1 = (previous.ema1 * (this.option.macdConfig[0] - 1) / (this.option.macdConfig[0] + 1) + 2.0D * model.close / (this.option.macdConfig[0] + 1));
        model.ema2 = (previous.ema2 * (this.option.macdConfig[1] - 1) / (this.option.macdConfig[1] + 1) + 2.0D * model.close / (this.option.macdConfig[1] + 1));
        model.dif = (model.ema1 - model.ema2);
        model.dea = (previous.dea * (this.option.macdConfig[2] - 1) / (this.option.macdConfig[2] + 1) + 2.0D * model.dif / (this.option.macdConfig[2] + 1));

        model.macd = (2.0D * (model.dif - model.dea));
      }
    }
  }

  /**
   * Computes K, D and J for entries from index from down to 0. K blends the previous K, weighted
   * by kdj_smoothFactors[1], with the close's position in the low-high range of kdj_cycle entries,
   * weighted by kdj_smoothFactors[0]. D blends the previous D with the new K the same way, and J
   * is kdj_smoothMoveCycle times K minus twice D. Like MACD it reads the older neighbour, so older
   * entries go first.
   */
  private void computeKdj(int from) {
    for (int i = from; i >= 0; i--) {
      KLineModel model = (KLineModel)this.models.get(i);
      double d2;
      double d3;
      // The oldest entry starts from a previous K and D of 50.
      if (i == this.models.size() - 1) {
        d2 = 50.0D;
        d3 = 50.0D;
      } else {
        KLineModel previous = (KLineModel)this.models.get(i + 1);
        d2 = previous.K;
        d3 = previous.D;
      }
      double d4 = minLow(i, this.option.kdj_cycle);
      double d5 = maxHigh(i, this.option.kdj_cycle);

      // d1 is 0 at the window low and 1 at the window high: low 8, high 12 and close 11 give 0.75.
      // When high equals low the double division by zero gives a non-finite value.
      double d1 = (model.close - d4) / (d5 - d4);

      model.K = (d2 * this.option.kdj_smoothFactors[1] + d1 * this.option.kdj_smoothFactors[0]);
      model.D = (d3 * this.option.kdj_smoothFactors[1] + model.K * this.option.kdj_smoothFactors[0]);
      model.J = (this.option.kdj_smoothMoveCycle * model.K - 2.0D * model.D);
    }
  }

  /**
   * Replaces all data, resets scroll and selection, and computes every indicator from the oldest
   * entry. Entries must arrive newest first because the indicators treat higher indices as
   * history. A null or empty array leaves the list empty, and the compute loops then start at -1
   * and do nothing.
   */
  public final void setData(KLineModel[] newModels) {
    int i = 0;
    this.models.clear();
    this.offset = 0;
    this.selectedIndex = -1;
    if (newModels != null) {
      for (; i < newModels.length; i++) {
        this.models.add(newModels[i]);
      }
    }
    computeMaValues(this.models.size() - 1);
    computeVolMaValues(this.models.size() - 1);
    computeMacd(this.models.size() - 1);
    computeKdj(this.models.size() - 1);
    invalidate();
  }

  // Updates entries with a matching time or inserts new ones, then computes
  // the indicators from the oldest entry not computed yet down to the newest.
  public final void updateData(KLineModel[] newModels) {
    int i = 0;
    if (newModels == null) {
      return;
    }
    // Incoming models are processed from the last one to the first. Each is merged into the
    // newest-first list: an equal time overwrites the prices and marks the entry as not computed,
    // and otherwise the model is inserted before the first older entry.
    for (int j = newModels.length - 1; j >= 0; j--) {
      // The scan stops at the first entry that is not newer than the incoming one. With list times
      // 300, 200 and 100, an incoming 250 stops at 200 and is inserted at index 1, 400 is inserted
      // at 0, and 200 overwrites the entry at index 1.
      KLineModel model = newModels[j];
      int index = 0;
      boolean insert;
      while (true) {
        if (index >= this.models.size()) {
          // When no existing entry is older, the model goes in after the last entry. An empty list
          // inserts at 0.
          insert = true;
          break;
        }
        KLineModel existing = (KLineModel)this.models.get(index);
        if (existing.times == model.times) {
          existing.close = model.close;
          existing.open = model.open;
          existing.high = model.high;
          existing.low = model.low;
          existing.vol = model.vol;
          existing.val = model.val;
          // The overwritten entry keeps its old indicator values until the recomputation below
          // replaces them.
          existing.ma60 = 0.0D;
          insert = false;
          break;
        }
        if (existing.times < model.times) {
          insert = true;
          break;
        }
        index++;
      }
      if (insert) {
        // Inserted models are stored as given; they count as uncomputed only if their own ma60 is
        // 0.
        this.models.add(index, model);
      }
    }
    int recomputeFrom;
    // Scanning from the oldest end finds the highest index still needing work. That entry and
    // every newer one are recomputed, since newer averages and the MACD and KDJ chains include it.
    i = this.models.size() - 1;
    while (true) {
      if (i < 0) {
        recomputeFrom = -1;
        break;
      }
      // A non-zero ma60 marks a model whose indicators are already computed. Everything from the
      // oldest model without them down to the newest is computed. When none is found, nothing is.
      if (((KLineModel)this.models.get(i)).ma60 == 0.0D) {
        recomputeFrom = i;
        break;
      }
      i--;
    }
    // Unlike setData, offset and selection are kept and the view is not invalidated here.
    if (recomputeFrom >= 0) {
      computeMaValues(recomputeFrom);
      computeVolMaValues(recomputeFrom);
      computeMacd(recomputeFrom);
      computeKdj(recomputeFrom);
    }
  }

  /**
   * Draws volume bars and volume-average lines in the volume area, scaled so the largest visible
   * volume or average reaches its top.
   */
  private void drawVolume(Canvas canvas)
  {
    if (this.option.volAreaWeight <= 0.0F) {
      return;
    }
    // Since bounds.top equals textAreaSize, i is the volume area height minus one text band and j
    // is the top of the bars: the price area's bottom plus the band that holds the VOL legend.
    int i = (int)(this.state.bounds.height() * this.option.volAreaWeight - this.state.bounds.top);
    int j = this.state.bounds.top + this.state.priceAreaHeight + this.state.bounds.top;

    int pitch = this.state.pillarWidth + this.state.pillarGap; double d1 = 0.0D;
    // d1 becomes the largest volume or volume average among the drawn bars; zero volume maps to j
    // + i and d1 maps to j.
    int m = this.state.firstIndex; for (int n = 0; (m < this.models.size()) && (n < this.state.drawCount); m++) {
      KLineModel model = (KLineModel)this.models.get(m);
      if (model.vol > d1) {
        d1 = model.vol;
      }
      n++;
    }

    for (m = 0; m < this.option.volMaItems.length; m++) {
      int n = this.state.firstIndex; for (int i1 = 0; (n < this.models.size()) && (i1 < this.state.drawCount); n++) {
        KLineModel model = (KLineModel)this.models.get(n);
        if (model.volMaValues[m] > d1) {
          d1 = model.volMaValues[m];
        }
        i1++;
      }

    }

    Paint strokePaint = new Paint();
    strokePaint.setStrokeWidth(2.0F);
    strokePaint.setStyle(Paint.Style.STROKE);
    Paint fillPaint = new Paint();
    fillPaint.setStyle(Paint.Style.FILL);

    int i2 = this.state.bounds.width() - this.state.rightPadding + this.offset - this.state.firstIndex * pitch - pitch;
    int i3 = this.state.firstIndex; for (int i4 = 0; (i3 < this.models.size()) && (i4 < this.state.drawCount); i3++) {
      KLineModel model = (KLineModel)this.models.get(i3);

      double d2 = Math.max(model.close, model.open);
      double d3 = Math.min(model.close, model.open);

      // For example, vol 500 with d1 1000 and i 100 puts the bar top at j + 50.
      int i6 = (int)(i * (1.0D - (model.vol )/ d1) + j);

      // Uses the color the price-area step stored on the model, so volume bars match the up and
      // down coloring.
      fillPaint.setColor(model.color);
      canvas.drawRect(new Rect(i2 + this.state.pillarGap, i6, i2 + this.state.pillarGap + this.state.pillarWidth, j + i), fillPaint);

      if (i2 > 0)
      {
        i2 -= pitch; i4++;
      }
      else break;
    }
    for (int i5 = 0; i5 < this.option.volMaItems.length; i5++) {
      strokePaint.setColor(Color.parseColor(this.option.volMaColors[i5]));

      Path path = new Path();

      // Average points sit at each slot's right edge, as the price averages do.
      int i7 = this.state.bounds.width() - this.state.rightPadding + this.offset - this.state.firstIndex * pitch;
      int i8 = this.state.firstIndex; for (int i9 = 0; (i8 < this.models.size()) && (i9 < this.state.drawCount); i8++) {
        KLineModel model = (KLineModel)this.models.get(i8);
        int i10 = (int)(i * (1.0D - model.volMaValues[i5] / d1) + j);

        if (i8 == this.state.firstIndex) {
          path.moveTo(i7, i10);
        }
        else {
          path.lineTo(i7, i10);
        }
        i7 -= pitch;

        i9++;
      }
      canvas.drawPath(path, strokePaint);
    }
  }

  /**
   * Draws MACD histogram lines and the dif and dea lines in the MACD area, placing the zero line
   * so the most negative and most positive visible values both fit.
   */
  private void drawMacd(Canvas canvas) {
    if (this.option.macdAreaWeight <= 0.0F) {
      return;
    }

    // i is the MACD area height minus its legend band, and j leaves 5 px of that unused.
    int i = (int)(this.state.bounds.height() * this.option.macdAreaWeight) - this.state.textAreaSize;
    int j = i - 5;
    double d1 = Double.MIN_VALUE; double d2 = Double.MAX_VALUE;
    int k = this.state.firstIndex; for (int m = 0; (k < this.models.size()) && (m < this.state.drawCount); k++) {
      KLineModel model = (KLineModel)this.models.get(k);
      if (model.dif > d1) {
        d1 = model.dif;
      }
      if (model.dif < d2) {
        d2 = model.dif;
      }
      if (model.dea > d1) {
        d1 = model.dea;
      }
      if (model.dea < d2) {
        d2 = model.dea;
      }
      if (model.macd > d1) {
        d1 = model.macd;
      }
      if (model.macd < d2) {
        d2 = model.macd;
      }
      m++;
    }

    // The range always contains 0: the minimum is forced to at most -0.01 and the maximum to at
    // least 0.01, and d1 then becomes the full span.
    d2 = d2 >= 0.0D ? -0.01D : d2;
    d1 = d1 <= 0.0D ? 0.01D : d1;
    d1 -= d2;

    // f1 is the y of zero: the area top below its legend band plus the share of j taken by the
    // positive part. With a minimum of -2, a maximum of 6 and j 95, the span is 8 and zero lies 95
    // * 0.75 = 71.25 px down, so 6 maps to the top and -2 to the bottom.
    float f1 = (this.state.textAreaSize + this.state.bounds.height() - i) + (float)(j * (1.0D - Math.abs(d2) / d1));
    int pitch = this.state.pillarWidth + this.state.pillarGap;

    Paint paint = new Paint();
    paint.setStrokeWidth(2.0F);
    paint.setStyle(Paint.Style.STROKE);
    int n = this.state.firstIndex; for (int i1 = 0; (n < this.models.size()) && (i1 < this.state.drawCount); n++) {
      KLineModel model = (KLineModel)this.models.get(n);
      // x is the centre of bar n's slot: its left edge plus half a pitch.
      int i2 = this.state.bounds.width() - this.state.rightPadding + this.offset - (n + 1) * pitch + pitch / 2;
      int i3 = (int)(f1 - j * (model.macd / d1));

      // Each histogram line runs from zero to the macd value, colored by sign; exactly 0 uses the
      // down color.
      paint.setColor(Color.parseColor(model.macd > 0.0D ? this.option.macdUpColor : this.option.macdDownColor));
      canvas.drawLine(i2, i3, i2, f1, paint);
      i1++;
    }

    paint.setColor(Color.parseColor(this.option.difColor));
    Path path = new Path();
    n = this.state.firstIndex; for (int i1 = 0; (n < this.models.size()) && (i1 < this.state.drawCount); n++) {
      KLineModel model = (KLineModel)this.models.get(n);
      int i2 = this.state.bounds.width() - this.state.rightPadding + this.offset - (n + 1) * pitch + pitch / 2;
      int i3 = (int)(f1 - j * (model.dif / d1));
      if (i1 == 0)
        path.moveTo(i2, i3);
      else {
        path.lineTo(i2, i3);
      }
      i1++;
    }
    canvas.drawPath(path, paint);
    paint.setColor(Color.parseColor(this.option.deaColor));
    path = new Path();
    n = this.state.firstIndex; for (int i1 = 0; (n < this.models.size()) && (i1 < this.state.drawCount); n++) {
      KLineModel model = (KLineModel)this.models.get(n);
      int i2 = this.state.bounds.width() - this.state.rightPadding + this.offset - (n + 1) * pitch + pitch / 2;
      int i3 = (int)(f1 - j * (model.dea / d1));
      if (i1 == 0)
        path.moveTo(i2, i3);
      else {
        path.lineTo(i2, i3);
      }
      i1++;
    }
    canvas.drawPath(path, paint);
  }

  /**
   * Writes the text overlays: moving-average values in the top band, volume and MACD readings in
   * the bands above those areas, five price labels down the left of the price area, and time
   * labels in the bottom band. Readings come from the selected bar, or from the newest bar when
   * none is selected.
   */
  private void drawLegend(Canvas canvas) {

    if (this.models == null || this.models.size() == 0) {
      return;
    }

    KLineModel model = null;
    if (this.selectedIndex >= 0)
      model = (KLineModel)this.models.get(this.selectedIndex);
    if (model == null) {
      model = (KLineModel)this.models.get(0);
    }
    // Text is 60% of the band height; every band except the time axis reuses these metrics.
    int i = (int)(this.state.textAreaSize * 0.6D);
    Paint paint = new Paint();
    paint.setStyle(Paint.Style.FILL);
    paint.setTextAlign(Paint.Align.LEFT);
    paint.setTextSize(i);
    Paint.FontMetrics fontMetrics = paint.getFontMetrics();
    int j = 10;

    int k = baselineY(fontMetrics, 0, this.state.textAreaSize);
    // Minute mode shows only ma60; otherwise each average follows the previous text's width plus
    // 20 px.
    if (this.option.isMinute) {
      String text = "MA60:" + formatDecimal(model.ma60, this.option.decimalplace);

      paint.setColor(Color.parseColor(this.option.ma60Color));
      canvas.drawText(text, 10.0F, k, paint);
    }
    else {
      for (int m = 0; m < this.option.maItems.length; m++) {
        double d = model.maValues[m];
        String text = "MA" + this.option.maItems[m] + ":" + formatDecimal(d, this.option.decimalplace);

        paint.setColor(Color.parseColor(this.option.maColors[m]));
        canvas.drawText(text, j, k, paint);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        j += bounds.width() + 20;
      }
    }
    if (this.option.volAreaWeight > 0.0F) {
      paint.setTextAlign(Paint.Align.LEFT);

      k = baselineY(fontMetrics, this.state.textAreaSize + this.state.priceAreaHeight, this.state.textAreaSize);

      // The volume reading is truncated to a whole number, and its averages follow it in the same
      // band.
      String text = "VOL:" + (int)model.vol;
      paint.setColor(Color.parseColor(this.option.volTextColor));
      canvas.drawText(text, 10.0F, k, paint);
      Rect bounds = new Rect();
      paint.getTextBounds(text, 0, text.length(), bounds);
      int m = bounds.width();

      j = m + 20 + 10;

      for (int n = 0; n < this.option.volMaItems.length; n++) {
        int i1 = (int)model.volMaValues[n];
        String str = "MA" + this.option.volMaItems[n] + ":" + i1;
        paint.setColor(Color.parseColor(this.option.volMaColors[n]));
        canvas.drawText(str, j, k, paint);
        Rect itemBounds = new Rect();
        paint.getTextBounds(str, 0, str.length(), itemBounds);
        j += itemBounds.width() + 20;
      }
    }
    // The MACD band sits at the top of the MACD area, measured up from the bottom of bounds as
    // drawGrid does.
    if (this.option.macdAreaWeight > 0.0F) {
      paint.setTextAlign(Paint.Align.LEFT);

      int i2 = (int)(this.state.bounds.height() * this.option.macdAreaWeight);

      k = baselineY(fontMetrics, this.state.textAreaSize + this.state.bounds.height() - i2, this.state.textAreaSize);

      String str1 = "MACD(12,26,9)";
      paint.setColor(Color.parseColor(this.option.volTextColor));
      canvas.drawText(str1, 10.0F, k, paint);
      Rect bounds = new Rect();
      paint.getTextBounds(str1, 0, str1.length(), bounds);
      int i3 = bounds.width();

      j = i3 + 20 + 10;

      str1 = "MACD:" + formatDecimal(model.macd, this.option.decimalplace);
      paint.setColor(Color.parseColor(this.option.macdValueColor));
      canvas.drawText(str1, j, k, paint);
      Rect valueBounds = new Rect();
      paint.getTextBounds(str1, 0, str1.length(), valueBounds);
      int i4 = valueBounds.width();

      j += i4 + 20;

      str1 = "DIF:" + formatDecimal(model.dif, this.option.decimalplace);
      paint.setColor(Color.parseColor(this.option.difColor));
      canvas.drawText(str1, j, k, paint);
      paint.getTextBounds(str1, 0, str1.length(), valueBounds);
      int i5 = valueBounds.width();

      j += i5 + 20;

      str1 = "DEA:" + formatDecimal(model.dea, this.option.decimalplace);
      paint.setColor(Color.parseColor(this.option.deaColor));
      canvas.drawText(str1, j, k, paint);
    }

    // Five price labels divide topPrice to bottomPrice into four equal steps, one per grid row.
    // Each is centred in a text band starting at labelY; after the fourth label the step is
    // shortened by one band so the last band ends at the bottom of the price area.
    double priceStep = (this.state.topPrice - this.state.bottomPrice) / 4.0D;
    int labelY = this.state.textAreaSize;
    paint.setColor(Color.parseColor(this.option.rangeColor));
    paint.setTextAlign(Paint.Align.LEFT);
    int labelStep = this.state.priceAreaHeight / 4;
    for (int i9 = 0; i9 < 5; i9++) {
      double price = this.state.topPrice - i9 * priceStep;
      canvas.drawText(formatDecimal(price, this.option.decimalplace), 10.0F, baselineY(fontMetrics, labelY, this.state.textAreaSize), paint);

      if (i9 == 3)
        labelY += labelStep - this.state.textAreaSize;
      else {
        labelY += labelStep;
      }
    }
    // Time labels use 70% of the legend text size.
    paint.setTextSize(i * 0.7F);
    fontMetrics = paint.getFontMetrics();
    paint.setColor(Color.parseColor(this.option.timeRangeColor));
    int i10 = this.state.bounds.width();
    int i12 = 4;
    int i11;
    // With a dynamic-value column the width is cut into five parts, otherwise four, and the loop
    // draws one more label than parts, from x = 0 up to the full width.
    if ((this.option.drawDynamicValue) && (this.option.dynamicValueWidth > 0)) {
      i12 = 5;
      i11 = i10 / 5;
    } else {
      i11 = i10 / 4;
    }
    int x = 0;
    SimpleDateFormat format = new SimpleDateFormat(this.option.timeFormat);
    for (int m = 0; m < i12 + 1; m++) {
      // Each label's time is extrapolated from the first drawn bar: the pixels left of firstX
      // times the scale are subtracted from firstTime. timeDifference is in minutes and is turned
      // into milliseconds before formatting.
      long time = (long)(this.state.firstTime - (this.state.firstX - x) * this.state.scale);
      String text = format.format(new Date(time + this.option.timeDifference * 60 * 1000));
      // The first label is left-aligned 10 px in, the last right-aligned 10 px in, and the others
      // centred on their x.
      if (m == 0) {
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(text, x + 10, baselineY(fontMetrics, this.state.bounds.bottom, this.state.textAreaSize), paint);
      } else if (m == i12) {
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(text, x - 10, baselineY(fontMetrics, this.state.bounds.bottom, this.state.textAreaSize), paint);
      } else {
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, x, baselineY(fontMetrics, this.state.bounds.bottom, this.state.textAreaSize), paint);
      }
      x += i11;
    }
  }

  /**
   * Returns a baseline that vertically centres text in a band starting at top with the given
   * height. Ascent and top in FontMetrics are negative, so top - ascent is the baseline for text
   * touching the band top, and (height + fm.top) / 2 adds half the free space. Ascent -20, fm.top
   * -22 and height 30 give top + 20 + 4 = top + 24.
   */
  private static int baselineY(Paint.FontMetrics fontMetrics, int top, int height) {
    return (int)(top - fontMetrics.ascent + (height + fontMetrics.top) / 2.0F);
  }

  /**
   * Draws a box pairing the eight labels in option.tipText with the selected bar's time, open,
   * high, low, close, change, change percent and volume. Nothing is drawn without a selection or
   * with fewer than eight labels.
   */
  private void drawTip(Canvas canvas) {
    if ((this.selectedIndex < 0) || (this.models == null) || (this.models.size() == 0)) {
      return;
    }

    int j = (int)(this.state.textAreaSize * 0.6D);
    Paint paint = new Paint();
    paint.setStyle(Paint.Style.FILL);
    paint.setTextAlign(Paint.Align.LEFT);
    paint.setTextSize(j);
    Paint.FontMetrics fontMetrics = paint.getFontMetrics();
    SimpleDateFormat format = new SimpleDateFormat(this.option.timeFormat);
    KLineModel model = (KLineModel)this.models.get(this.selectedIndex);
    if ((this.option.tipText == null) || (this.option.tipText.length < 8)) {
      return;
    }
    String[] values = new String[8];
    int[] colors = new int[8];
    for (int i1 = 0; i1 < 8; i1++) {
      colors[i1] = Color.parseColor(this.option.tipTextColor);
    }
    // The time is shifted by timeDifference minutes, as on the axis.
    values[0] = format.format(new Date(model.times + this.option.timeDifference * 60 * 1000));

    values[1] = formatDecimal(model.open, this.option.decimalplace);
    values[2] = formatDecimal(model.high, this.option.decimalplace);
    values[3] = formatDecimal(model.low, this.option.decimalplace);
    values[4] = formatDecimal(model.close, this.option.decimalplace);
    // A rise gives change and percent a + sign and the up color, a fall the down color; an
    // unchanged bar keeps the base color and no sign. Open 10 and close 10.5 give +0.50 and +5.00
    // with decimalplace 2.
    double d = model.close - model.open;
    String str1 = "";
    if (d > 0.0D) {
      str1 = "+";
      colors[5] = Color.parseColor(this.option.tipTextColorForUp);
      colors[6] = Color.parseColor(this.option.tipTextColorForUp);
    } else if (d < 0.0D) {
      colors[5] = Color.parseColor(this.option.tipTextColorForDown);
      colors[6] = Color.parseColor(this.option.tipTextColorForDown);
    }
    values[5] = (str1 + formatDecimal(d, this.option.decimalplace));
    values[6] = (str1 + formatDecimal(d * 100.0D / model.open, 2));
    values[7] = ("" + (int)model.vol);
    // m starts at 30 and grows by one line height plus 10 per row, giving the box height; every
    // row uses the height of the first label.
    int m = 30;
    int labelWidth = 0;
    int valueWidth = 0;
    int lineHeight = 0;
    for (int n = 0; n < 8; n++) {
      Rect rect = new Rect();
      paint.getTextBounds(this.option.tipText[n], 0, this.option.tipText[n].length(), rect);
      if (rect.width() > labelWidth) {
        labelWidth = rect.width();
      }
      if (n == 0) {
        lineHeight = rect.height();
      }
      m += lineHeight + 10;

      paint.getTextBounds(values[n], 0, values[n].length(), rect);
      if (rect.width() > valueWidth)
      {
        valueWidth = rect.width();
      }
    }
    // Box width is the widest label plus the widest value plus 50 px of padding and gap.
    int k = labelWidth + valueWidth + 3 * 10 + 2 * 10;

    int i2 = 0;
    // The box goes to the right side when the selected bar lies in the left half of the chart
    // area, and 20 px from the left edge otherwise.
    if (model.x < (this.state.bounds.width() - this.state.rightPadding) / 2) {
      i2 = this.state.bounds.width() - this.state.rightPadding - k - 20;
    }
    else {
      i2 = 20;
    }

    Paint boxPaint = new Paint();
    boxPaint.setColor(Color.parseColor(this.option.tipBgColor));
    boxPaint.setStyle(Paint.Style.FILL);
    canvas.drawRect(new Rect(i2, this.state.bounds.top + 20, i2 + k, this.state.bounds.top + 20 + m), boxPaint);

    boxPaint.setStyle(Paint.Style.STROKE);
    boxPaint.setColor(Color.parseColor(this.option.tipBorderColor));
    canvas.drawRect(new Rect(i2, this.state.bounds.top + 20, i2 + k, this.state.bounds.top + 20 + m), boxPaint);

    // Rows start 40 px below bounds.top, which is 20 px inside the box top.
    int i9 = 40;

    for (int i10 = 0; i10 < 8; i10++) {
      paint.setTextAlign(Paint.Align.LEFT);
      // Labels always use the base tip color, while values use their row's color.
      paint.setColor(colors[0]);
      canvas.drawText(this.option.tipText[i10], i2 + 10, baselineY(fontMetrics, this.state.bounds.top + i9, lineHeight), paint);

      paint.setTextAlign(Paint.Align.RIGHT);
      paint.setColor(colors[i10]);
      canvas.drawText(values[i10], i2 + k - 10, baselineY(fontMetrics, this.state.bounds.top + i9, lineHeight), paint);
      i9 += lineHeight + 10;
    }
  }

  /**
   * Encodes the bitmap as PNG and returns it as a data URL string. Flushing and closing again in
   * finally has no effect on a ByteArrayOutputStream. If bitmap is null or encoding throws, str
   * stays null and string concatenation appends the text null to the prefix.
   */
  public static String bitmapToDataUrl(Bitmap bitmap) {
    String str = null;
    ByteArrayOutputStream stream = null;
    try {
      if (bitmap != null) {
        stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.flush();
        stream.close();

        // Base64.DEFAULT inserts line breaks into the output.
        str = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally
    {
      if (stream != null)
        try {
          stream.flush();
          stream.close();
        } catch (Exception closeException) {
          closeException.printStackTrace();
        }
    }
    return "data:image/png;base64," + str;
  }

  /**
   * Draws the current-price line and label and, when set, stop-profit and stop-loss lines and
   * labels, all placed with the current price scale. Prices arrive as strings and go through
   * Double.parseDouble, which throws on malformed text; the exception reaches onDraw's retry loop.
   */
  private void drawPriceMarkers(Canvas canvas) {
    if ((this.option.currentPrice == null) || (this.option.currentPrice.length() == 0)) {
      return;
    }

    // n is the label text size, half a band; i1 is the price's y; i2 is the box height, 80% of two
    // bands; i3 is the box width, 80% of rightPadding.
    int n = (int)(this.state.textAreaSize * 0.5D);
    double currentPrice = Double.parseDouble(this.option.currentPrice);
    int i1 = (int)(this.state.priceAreaHeight * (1.0D - (currentPrice - this.state.bottomPrice) / this.state.priceSpan) + this.state.bounds.top);

    int i2 = (int)((this.state.textAreaSize << 1) * 0.8F);
    int i3 = (int)(this.state.rightPadding * 0.8F);

    // i4 is the box's left edge: the newest slot's right edge plus half the unused 20% of
    // rightPadding, so at offset 0 the box is centred in the padding.
    int i4 = (int)(this.state.bounds.width() - this.state.rightPadding + this.offset + (this.state.rightPadding - i3) / 2);
    int i5 = i1 - i2 / 2;

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.parseColor(this.option.currentPriceBgColor));
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(1.0F);

    paint.setPathEffect(new DashPathEffect(new float[] { 10.0F, 10.0F }, 0.0F));

    Path path = new Path();
    // The dashed line runs from the left edge of the view to the box.
    path.moveTo(1.0F, i1);
    path.lineTo(i4, i1);
    canvas.drawPath(path, paint);

    paint.reset();
    paint.setColor(Color.parseColor(this.option.currentPriceBgColor));
    paint.setStyle(Paint.Style.FILL);
    canvas.drawRoundRect(new RectF(i4, i5, i4 + i3, i5 + i2), 3.0F, 3.0F, paint);

    Paint textPaint = new Paint();
    textPaint.setStyle(Paint.Style.FILL);
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setTextSize(n);
    textPaint.setColor(Color.parseColor(this.option.currentPriceTextColor));
    Paint.FontMetrics priceFontMetrics = textPaint.getFontMetrics();
    // The price goes in the upper half of the box and currentPriceDescText in the lower half; the
    // n / 5 nudges move both lines toward the box centre.
    canvas.drawText(this.option.currentPrice, i3 / 2 + i4, baselineY(priceFontMetrics, i5, i2 / 2) + n / 5, textPaint);

    canvas.drawText(this.option.currentPriceDescText, i3 / 2 + i4, baselineY(priceFontMetrics, i1, i2 / 2) - n / 5, textPaint);

    // In minute mode a white dot with a colored ring marks the current price at the newest point's
    // x.
    if (this.option.isMinute) {
      paint.setColor(Color.WHITE);
      paint.setStyle(Paint.Style.FILL);
      int i7 = this.state.bounds.width() - this.state.rightPadding + this.offset;
      canvas.drawCircle(i7, i1, 5.0F, paint);

      paint.setColor(Color.parseColor(this.option.currentPriceBgColor));
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(2.0F);
      canvas.drawCircle(i7, i1, 5.0F, paint);
    }
    // Double.MIN_VALUE marks an unset stop price in the checks below.
    double stopProfit = Double.MIN_VALUE;
    if ((this.option.stopProfit != null) && (this.option.stopProfit.length() > 0)) {
      stopProfit = Double.parseDouble(this.option.stopProfit);
    }
    double stopLoss = Double.MIN_VALUE;
    if ((this.option.stopLoss != null) && (this.option.stopLoss.length() > 0)) {
      stopLoss = Double.parseDouble(this.option.stopLoss);
    }

    if (stopProfit != Double.MIN_VALUE) {
      i1 = (int)(this.state.priceAreaHeight * (1.0D - (stopProfit - this.state.bottomPrice) / this.state.priceSpan) + this.state.bounds.top);

      i2 = (int)((this.state.textAreaSize << 1) * 0.8F);
      i3 = (int)(this.state.rightPadding * 0.8F);

      // Stop labels sit at the left: i6 is half the unused 20% of rightPadding, and the dashed
      // line runs from the box's right edge to the newest slot's right edge.
      int i6 = (this.state.rightPadding - i3) / 2;

      paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setColor(Color.parseColor(this.option.colorForKlineUp));
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(1.0F);

      paint.setPathEffect(new DashPathEffect(new float[] { 10.0F, 10.0F }, 0.0F));

      path = new Path();
      path.moveTo(i6 + i3, i1);
      path.lineTo(this.state.bounds.width() - this.state.rightPadding + this.offset, i1);
      canvas.drawPath(path, paint);

      paint.reset();
      paint.setColor(Color.parseColor(this.option.colorForKlineUp));
      paint.setStyle(Paint.Style.FILL);
      // The higher of the two stop prices puts its box above its line and the lower one below, so
      // the boxes do not overlap; a stop-profit set alone goes above.
      if ((stopLoss == Double.MIN_VALUE) || (stopProfit > stopLoss))
      {
        i1 -= i2;
      }
      canvas.drawRoundRect(new RectF(i6, i1, i6 + i3, i1 + i2), 3.0F, 3.0F, paint);

      textPaint = new Paint();
      textPaint.setStyle(Paint.Style.FILL);
      textPaint.setTextAlign(Paint.Align.CENTER);
      textPaint.setTextSize(n);
      textPaint.setColor(Color.parseColor(this.option.stopProfitTextColor));
      Paint.FontMetrics profitFontMetrics = textPaint.getFontMetrics();
      canvas.drawText(this.option.stopProfit, i3 / 2 + i6, baselineY(profitFontMetrics, i1, i2 / 2) + n / 5, textPaint);

      canvas.drawText(this.option.stopProfitDescText, i3 / 2 + i6, baselineY(profitFontMetrics, i1 + i2 / 2, i2 / 2) - n / 5, textPaint);
    }
    if (stopLoss != Double.MIN_VALUE) {
      i1 = (int)(this.state.priceAreaHeight * (1.0D - (stopLoss - this.state.bottomPrice) / this.state.priceSpan) + this.state.bounds.top);

      i2 = (int)((this.state.textAreaSize << 1) * 0.8F);
      i3 = (int)(this.state.rightPadding * 0.8F);

      int i8 = (this.state.rightPadding - i3) / 2;

      paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setColor(Color.parseColor(this.option.colorForKlineDown));
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(1.0F);

      paint.setPathEffect(new DashPathEffect(new float[] { 10.0F, 10.0F }, 0.0F));

      Path lossPath = new Path();
      lossPath.moveTo(i8 + i3, i1);
      lossPath.lineTo(this.state.bounds.width() - this.state.rightPadding + this.offset, i1);
      canvas.drawPath(lossPath, paint);

      paint.reset();
      paint.setColor(Color.parseColor(this.option.colorForKlineDown));
      paint.setStyle(Paint.Style.FILL);
      // Stop-loss goes above its line only when a stop-profit is set and is not higher; set alone
      // it sits below. With equal prices stop-loss is above and stop-profit below.
      if ((stopProfit != Double.MIN_VALUE) && !(stopLoss < stopProfit))
      {
        i1 -= i2;
      }
      canvas.drawRoundRect(new RectF(i8, i1, i8 + i3, i1 + i2), 3.0F, 3.0F, paint);

      textPaint = new Paint();
      textPaint.setStyle(Paint.Style.FILL);
      textPaint.setTextAlign(Paint.Align.CENTER);
      textPaint.setTextSize(n);
      textPaint.setColor(Color.parseColor(this.option.stopLossTextColor));
      Paint.FontMetrics lossFontMetrics = textPaint.getFontMetrics();
      canvas.drawText(this.option.stopLoss, i3 / 2 + i8, baselineY(lossFontMetrics, i1, i2 / 2) + n / 5, textPaint);

      canvas.drawText(this.option.stopLossDescText, i3 / 2 + i8, baselineY(lossFontMetrics, i1 + i2 / 2, i2 / 2) - n / 5, textPaint);
    }
  }

  /**
   * Formats with exactly places decimal digits through a DecimalFormat pattern of 0. followed by
   * places zeros: places 2 gives 0.00, so 3.14159 becomes 3.14. The default locale's symbols
   * apply.
   */
  private static String formatDecimal(double value, int places)
  {
    String str = "0.";
    for (int i = 0; i < places; i++) {
      str = str + "0";
    }
    return new DecimalFormat(str).format(value);
  }

  /**
   * Starts each gesture: saves offset as the drag origin, rearms flings, and clears the selection
   * when the touch lands more than five bars away from it.
   */
  @Override
  public final boolean onDown(MotionEvent event)
  {
    this.downOffset = this.offset;
    this.touchActive = true;

    this.downX = event.getX();
    this.lastX = this.downX;

    if (this.selectedIndex >= 0) {
      // The bar under x is the pixel distance from x to the newest slot's right edge divided by
      // the pitch. Width 1000, offset 0, rightPadding 40, x 900 and pitch 24 give 60 / 24 = 2.
      int i = (int)(this.state.bounds.width() + this.offset - this.state.rightPadding - this.downX) / (this.state.pillarWidth + this.state.pillarGap);
      if (Math.abs(i - this.selectedIndex) > 5) {
        this.selectedIndex = -1;
        invalidate();
      }
    }
    return true;
  }

  @Override
  public final void onShowPress(MotionEvent event)
  {
  }

  @Override
  public final boolean onSingleTapUp(MotionEvent event)
  {
    try {
      // Selects the bar under the finger-down point, or clears the selection when that point lies
      // outside the data; any exception is ignored.
      int i = (int)(this.state.bounds.width() + this.offset - this.state.rightPadding - this.downX) / (this.state.pillarWidth + this.state.pillarGap);
      if ((i >= 0) && (i < this.models.size()))
        this.selectedIndex = i;
      else {
        this.selectedIndex = -1;
      }
      invalidate();
    } catch (Exception e) {
    }
    return true;
  }

  @Override
  public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    // With a selection, dragging moves the highlight to the bar under the finger instead of
    // scrolling. distanceX is the previous x minus the new one, so subtracting it keeps lastX on
    // the finger.
    if (this.selectedIndex >= 0) {
      this.lastX -= distanceX;

      int i = (int)(this.state.bounds.width() + this.offset - this.state.rightPadding - this.lastX) / (this.state.pillarWidth + this.state.pillarGap);
      if ((i >= 0) && (i < this.models.size()) && 
        (this.selectedIndex != i)) {
        this.selectedIndex = i;
        invalidate();
      }

      return true;
    }

    // Past either limit only a tenth of the overshoot is applied: downOffset -50 shows offset -5,
    // and with maxOffset 500, downOffset 600 shows 510. snapToBounds brings it back on release.
    this.downOffset = ((int)(this.downOffset - distanceX));
    if (this.downOffset < 0)
      this.offset = (this.downOffset / 10);
    else if (this.downOffset > this.maxOffset)
      this.offset = (this.maxOffset + (this.downOffset - this.maxOffset) / 10);
    else {
      this.offset = this.downOffset;
    }
    invalidate();

    return true;
  }

  @Override
  public final void onLongPress(MotionEvent event)
  {
  }

  @Override
  public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    // Skipped when snapToBounds has already cleared touchActive for an out-of-range release, so a
    // rebound is not joined by a fling.
    if (this.touchActive) {
      // The fling starts from the current offset and is posted 10 ms later.
      this.flingVelocity = (velocityX / 300.0F);
      this.downOffset = this.offset;
      this.flingOffset = (-this.state.bounds.width());
      this.handler.postDelayed(new FlingTask(this), 10L);
    }
    return true;
  }

  /**
   * Handles two-finger zoom itself and passes events with fewer than two pointers to
   * gestureDetector. On release or cancel it first runs snapToBounds and only then hands the same
   * event to the detector, so any fling reported for it sees touchActive already updated.
   */
  @Override
  public final boolean onTouchEvent(MotionEvent event)
  {
    int i = event.getAction();
    int j = event.getPointerCount();
    if ((i != MotionEvent.ACTION_UP) && (i != MotionEvent.ACTION_CANCEL)) {
      if (j >= 2) {
        float f1;
        // ACTION_POINTER_2_DOWN is the second pointer going down. Pinching starts only if the
        // finger midpoint lies over a bar, whose index and x are kept as the zoom anchor.
        if (i == MotionEvent.ACTION_POINTER_2_DOWN) {
          this.initialPillarWidth = this.option.pillarWidth;
          f1 = event.getX(0);
          float f2 = event.getX(1);
          this.pinchCenterX = (f1 + (f2 - f1) / 2.0F);

          int k = (int)(this.state.bounds.width() + this.offset - this.state.rightPadding - this.pinchCenterX) / (this.state.pillarWidth + this.state.pillarGap);
          if ((k >= 0) && (k < this.models.size())) {
            this.pinchSpan = Math.abs(f2 - f1);
            this.pinchModelX = ((KLineModel)this.models.get(k)).x;
            this.pinchIndex = k;
            this.pinching = true;
          }
        }
        else if ((i == MotionEvent.ACTION_MOVE) && (this.pinching)) {
          f1 = Math.abs(event.getX(0) - event.getX(1));
          // Every 3 px of change in finger distance changes the bar width by 1 from its width at
          // pinch start, floored at minPillarWidth: spreading from 200 px to 260 px adds 20. The
          // width is written into option, so the zoom persists.
          int m = (int)((f1 - this.pinchSpan) / 3.0F);
          this.option.pillarWidth = (m + this.initialPillarWidth);
          if (this.option.pillarWidth < this.option.minPillarWidth) {
            this.option.pillarWidth = this.option.minPillarWidth;
          }
          this.state.pillarWidth = this.option.pillarWidth;
          this.state.pillarGap = Math.max(3, this.option.pillarWidth / 5);

          // Recomputes offset so the bar that was under the pinch centre keeps the x it had when
          // the pinch began, while the pitch changes. The bar's right edge sits at width -
          // rightPadding + offset - (index + 1) * pitch, and this solves that for offset.
          this.offset = (this.pinchModelX + (this.state.pillarWidth + this.state.pillarGap) * (this.pinchIndex + 1) - this.state.bounds.width() + this.state.rightPadding);

          invalidate();
        }
        // Multi-pointer events never reach gestureDetector, so scrolling and taps pause during a
        // pinch.
        return true;
      }
    } else {
      // Lifting one of two fingers is not ACTION_UP, so a pinch ends only when the last finger
      // lifts or the gesture is cancelled.
      if (j <= 2) {
        this.pinching = false;
      }
      snapToBounds();
    }

    if (j < 2) {
      return this.gestureDetector.onTouchEvent(event);
    }

    return true;
  }
}
