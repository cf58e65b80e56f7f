package com.talvalia.klinesrc;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import com.talvalia.klinesrc.example.KLineExample;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KLineModuleTest {
	static final long NEWEST = 1765500000000L;
	static final int UP = Color.parseColor("#ee524e");
	static final int DOWN = Color.parseColor("#49bd7d");
	final KLineExample host = new KLineExample();
	KLineModule module;

	@Before
	public void start() {
		module = host.start();
	}

	/** Call parameters from keys and values. */
	static String json(Object... keysAndValues) throws Exception {
		JSONObject object = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			object.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return object.toString();
	}

	/** count candles a minute apart, newest first, rising and falling in turn. */
	static String candles(int count, long newest) throws Exception {
		JSONArray candles = new JSONArray();
		for (int i = 0; i < count; i++) {
			double open = 100 + i % 7 * 2, close = open + (i % 2 == 0 ? 3 : -3);
			candles.put(new JSONObject(json("times", newest - i * 60000L, "open", open, "close", close,
					"high", Math.max(open, close) + 1, "low", Math.min(open, close) - 1, "vol", 100 + i * 10)));
		}
		return candles.toString();
	}

	JSONObject lastReply() {
		return host.replies.get(host.replies.size() - 1);
	}

	/** The chart as getImage hands it out, at the view's size. */
	Bitmap image() throws Exception {
		host.call("getImage", "{}");
		String url = lastReply().getString("result");
		assertTrue(url.startsWith("data:image/png;base64,"));
		byte[] png = Base64.decode(url.substring(22), Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(png, 0, png.length);
	}

	static int count(Bitmap image, int color, int fromX) {
		int n = 0;
		for (int x = fromX; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				if (image.getPixel(x, y) == color) {
					n++;
				}
			}
		}
		return n;
	}

	void openWithCandles(String option) throws Exception {
		assertEquals("true", host.call("open", json("x", 10, "y", 20, "w", 300, "h", 240, "option", option)).toString());
		assertEquals("true", host.call("setDatas", json("datas", candles(40, NEWEST))).toString());
	}

	@Test
	public void startMakesTheHandlerAndTheChartViewOnTheMainThread() {
		assertSame(Looper.getMainLooper(), AppDelegate.handler.getLooper());
		assertNotNull(module._klineView);
	}

	@Test
	public void openSetDatasAndGetImageDrawTheChart() throws Exception {
		openWithCandles("");
		KLineView view = module._klineView;
		assertNotNull(view.getParent());
		assertEquals(10, view.getLeft());
		assertEquals(20, view.getTop());
		assertEquals(300, view.getWidth());

		KLineModel newest = (KLineModel) view.models.get(0);
		assertEquals((103 + 99 + 107 + 103 + 111) / 5.0, newest.maValues[0], 1e-9);
		assertNotEquals(0, newest.ma60, 0);
		assertEquals((100 + 110 + 120 + 130 + 140) / 5, newest.volMaValues[0], 0);
		assertNotEquals(0, newest.macd, 0);
		assertNotEquals(0, newest.K, 0);

		Bitmap image = image();
		assertEquals(300, image.getWidth());
		assertTrue(count(image, UP, 0) > 100);
		assertTrue(count(image, DOWN, 0) > 100);
	}

	@Test
	public void getImageBeforeOpenAnswersAnError() throws Exception {
		host.call("getImage", json("w", 100, "h", 100));
		assertEquals(1, host.replies.size());
		assertTrue(lastReply().has("error"));
		assertFalse(lastReply().has("result"));
	}
}
