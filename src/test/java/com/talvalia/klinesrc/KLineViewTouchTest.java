/*
 * Feeds KLineView synthetic touch events and checks tapping, dragging past either end, flinging
 * and pinching. A KLineModuleTest instance supplies the host and the helpers. Each test opens a
 * 300 by 240 chart with 40 candles and eight tip labels. Every event is stamped 10 ms after the
 * one before, so the view sees a steady speed.
 */
package com.talvalia.klinesrc;

import static com.talvalia.klinesrc.KLineModuleTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KLineViewTouchTest {
	final KLineModuleTest chart = new KLineModuleTest();
	KLineView view;
	long time = SystemClock.uptimeMillis();

	@Before
	public void open() throws Exception {
		chart.start();
		chart.host.call("open", json("w", 300, "h", 240, "option",
				json("tipText", new JSONArray("[a,b,c,d,e,f,g,h]"))));
		chart.host.call("setDatas", json("datas", candles(40, NEWEST)));
		view = chart.module._klineView;
	}

	/** One event of the fingers at these x, 10 ms after the last. */
	void touch(int action, float... xs) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		// Pointer ids run 0, 1, and so on, and every finger sits at y 100. The action goes in
		// unchanged, so a second-finger action must carry its own pointer index.
		for (int i = 0; i < xs.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 100;
		}
		time += 10;
		view.onTouchEvent(MotionEvent.obtain(time, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	static void idleFor(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void aTapSelectsTheBarUnderTheFingerAndShowsTheTip() throws Exception {
		chart.host.call("setDatas", json("datas", candles(10, NEWEST)));
		chart.image();
		int tipBorder = Color.parseColor(view.option.tipBorderColor);
		touch(MotionEvent.ACTION_DOWN, 257);
		touch(MotionEvent.ACTION_UP, 257);
		// A tap at x 257 shows the tip border; a later tap at x 50 leaves none of it.
		assertTrue(count(chart.image(), tipBorder, 0) > 100);
		touch(MotionEvent.ACTION_DOWN, 50);
		touch(MotionEvent.ACTION_UP, 50);
		assertEquals(0, count(chart.image(), tipBorder, 0));
	}

	@Test
	public void aDragScrollsAndPastEitherEndMovesATenthAndReboundsOnRelease() throws Exception {
		chart.image();
		// After one draw, 40 candles give a scroll range of 0 to 460.
		assertEquals(460, view.maxOffset);
		touch(MotionEvent.ACTION_DOWN, 150);
		touch(MotionEvent.ACTION_MOVE, 100);
		// Dragging 50 px left from offset 0 moves only a tenth of that, to -5; release and idling
		// bring it back to 0.
		assertEquals(-5, view.offset);
		touch(MotionEvent.ACTION_UP, 100);
		idleFor(1000);
		assertEquals(0, view.offset);

		touch(MotionEvent.ACTION_DOWN, 100);
		touch(MotionEvent.ACTION_MOVE, 300);
		assertEquals(200, view.offset);
		touch(MotionEvent.ACTION_MOVE, 700);
		// From 200, a further 400 px moves 260 to reach the end at 460, then a tenth of the other
		// 140, which is 14, past it.
		assertEquals(474, view.offset);
		touch(MotionEvent.ACTION_UP, 700);
		idleFor(1000);
		assertEquals(460, view.offset);
	}

	@Test
	public void aFlingKeepsMovingAfterRelease() throws Exception {
		chart.image();
		touch(MotionEvent.ACTION_DOWN, 50);
		touch(MotionEvent.ACTION_MOVE, 100);
		touch(MotionEvent.ACTION_MOVE, 150);
		touch(MotionEvent.ACTION_UP, 150);
		// Moves of 50 px every 10 ms reach 100 at release; the view keeps scrolling while the
		// looper idles.
		assertEquals(100, view.offset);
		idleFor(100);
		assertTrue(view.offset > 150);
	}

	@Test
	public void aPinchChangesTheBarWidthNeverBelowTheMinimum() throws Exception {
		chart.image();
		touch(MotionEvent.ACTION_DOWN, 100);
		touch(MotionEvent.ACTION_POINTER_2_DOWN, 100, 160);
		// The fingers start 60 px apart and spread to 90. They then close to 10 apart, which would
		// take the bar width below the minimum.
		touch(MotionEvent.ACTION_MOVE, 85, 175);
		assertEquals(26, view.option.pillarWidth);
		touch(MotionEvent.ACTION_MOVE, 125, 135);
		assertEquals(view.option.minPillarWidth, view.option.pillarWidth);
	}
}
