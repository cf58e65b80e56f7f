/*
 * Tests the chart module end to end through the KLineExample host. Each test starts a host, makes
 * script calls, then checks the replies, the chart view's fields and the pixels of the PNG that
 * getImage hands back. json and candles build call parameters, image decodes the chart from its
 * data URL, and count tallies the pixels of one exact color. The other test classes import these
 * helpers statically.
 */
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
	/**
	 * Time stamp, in milliseconds, of the newest candle that candles builds; each older candle
	 * steps back 60000 ms.
	 */
	static final long NEWEST = 1765500000000L;
	/**
	 * count compares whole ARGB values, so these colors match bars only if they are drawn in
	 * exactly these shades.
	 */
	static final int UP = Color.parseColor("#ee524e");
	static final int DOWN = Color.parseColor("#49bd7d");
	/**
	 * JUnit makes a new instance for each test, so each test has its own host and an empty reply
	 * list.
	 */
	final KLineExample host = new KLineExample();
	KLineModule module;

	@Before
	public void start() {
		module = host.start();
	}

	/** Call parameters from keys and values. */
	static String json(Object... keysAndValues) throws Exception {
		// Keys sit at even places with their values right after them, so json("w", 300) gives
		// {"w":300}. A string value that is itself JSON, such as an option, goes in as a string,
		// not as a nested object.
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
			// For i = 0..4 this gives open/close pairs of 100/103, 102/99, 104/107, 106/103 and
			// 108/111, and vol 100 to 140. These are the numbers the average checks below add up.
			double open = 100 + i % 7 * 2, close = open + (i % 2 == 0 ? 3 : -3);
			candles.put(new JSONObject(json("times", newest - i * 60000L, "open", open, "close", close,
					"high", Math.max(open, close) + 1, "low", Math.min(open, close) - 1, "vol", 100 + i * 10)));
		}
		return candles.toString();
	}

	/**
	 * Throws when no reply has come yet.
	 */
	JSONObject lastReply() {
		return host.replies.get(host.replies.size() - 1);
	}

	/** The chart as getImage hands it out, at the view's size. */
	Bitmap image() throws Exception {
		host.call("getImage", "{}");
		String url = lastReply().getString("result");
		assertTrue(url.startsWith("data:image/png;base64,"));
		// 22 is the length of the data:image/png;base64, prefix.
		byte[] png = Base64.decode(url.substring(22), Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(png, 0, png.length);
	}

	/**
	 * Counts only the columns from fromX to the right edge, so a test can look at a strip on the
	 * right alone.
	 */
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
		// open and setDatas answer at once through a ModuleResult, whose text is true.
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

		// Candles come newest first, so index 0 is the newest. Its 5-bar average is
		// (103+99+107+103+111)/5 = 104.6.
		KLineModel newest = (KLineModel) view.models.get(0);
		assertEquals((103 + 99 + 107 + 103 + 111) / 5.0, newest.maValues[0], 1e-9);
		// Only 40 candles exist, and the test checks only that the 60-bar average, MACD and K are
		// filled in, not their values.
		assertNotEquals(0, newest.ma60, 0);
		// The vols 100 to 140 sum to 600, which over 5 gives 120.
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
		// The host stores the error object of an error reply, so the single reply carries error
		// and no result.
		host.call("getImage", json("w", 100, "h", 100));
		assertEquals(1, host.replies.size());
		assertTrue(lastReply().has("error"));
		assertFalse(lastReply().has("result"));
	}

	@Test
	public void setOptionReplacesTheOptionAndAnEmptyOneKeepsIt() throws Exception {
		openWithCandles("");
		int fill = Color.parseColor("#0000ff");
		// Before isMinute is set, the chart has no pixel of the fill color. After setOption it has
		// many, and an empty option string then leaves that option in force.
		assertEquals(0, count(image(), fill, 0));
		host.call("setOption", json("option", json("isMinute", true, "minuteFillColor", "#0000ff")));
		assertTrue(count(image(), fill, 0) > 1000);
		host.call("setOption", json("option", ""));
		assertTrue(count(image(), fill, 0) > 1000);
	}

	@Test
	public void setPriceReplacesTheGivenKeysMergesCandlesAndDrawsThePriceColumn() throws Exception {
		openWithCandles(json("drawDynamicValue", true, "dynamicValueWidth", 60, "currentPriceDescText", "now",
				"stopProfitDescText", "tp", "stopLossDescText", "sl"));
		// setPrice is called twice with different keys, so the checks below show that keys left
		// out of a call keep their last value.
		host.call("setPrice", json("currentPrice", "104", "stopLoss", "95"));
		// The first candle is a minute newer than any held. The second is at NEWEST, so it takes
		// the place of the candle with that time. org.json reads the unquoted keys.
		String update = "[{times:" + (NEWEST + 60000) + ",open:104,close:106,high:107,low:103,vol:50},"
				+ "{times:" + NEWEST + ",open:103,close:105,high:108,low:102,vol:150}]";
		host.call("setPrice", json("stopProfit", "112", "datas", update));

		KLineView view = module._klineView;
		assertEquals("104", view.option.currentPrice);
		assertEquals("95", view.option.stopLoss);
		assertEquals("112", view.option.stopProfit);
		// 40 held plus one new, since the second candle replaces a candle rather than adding one.
		assertEquals(41, view.models.size());
		KLineModel newest = (KLineModel) view.models.get(0);
		assertEquals(NEWEST + 60000, newest.times);
		// The new close 106, the replaced close 105, then 99, 107 and 103 average to 104.
		assertEquals((106 + 105 + 99 + 107 + 103) / 5.0, newest.maValues[0], 1e-9);
		assertNotEquals(0, newest.ma60, 0);
		KLineModel overwritten = (KLineModel) view.models.get(1);
		assertEquals(105, overwritten.close, 0);
		// The replaced candle's averages use itself and older candles only. Closes
		// 105+99+107+103+111 give 105, and vols 150+110+120+130+140 give 130; the new candle's vol
		// of 50 is not among them.
		assertEquals((105 + 99 + 107 + 103 + 111) / 5.0, overwritten.maValues[0], 1e-9);
		assertEquals((150 + 110 + 120 + 130 + 140) / 5.0, overwritten.volMaValues[0], 1e-9);

		Bitmap image = image();
		// Only the right-hand strip, rightPadding wide, is counted.
		assertTrue(count(image, Color.parseColor("#4186c9"), image.getWidth() - view.rightPadding) > 100);
	}

	@Test
	public void hideShowAndClose() throws Exception {
		openWithCandles("");
		KLineView view = module._klineView;
		host.call("hide", "{}");
		assertEquals(View.GONE, view.getVisibility());
		host.call("show", "{}");
		assertEquals(View.VISIBLE, view.getVisibility());
		host.call("close", "{}");
		assertNull(view.getParent());
		assertEquals(0, view.models.size());
		// Every reply so far, including those from hide, show and close, must carry result ok.
		for (JSONObject reply : host.replies) {
			assertEquals("ok", reply.getString("result"));
		}
		// open after close puts the same view object back in the window.
		host.call("open", json("w", 300, "h", 240));
		assertNotNull(view.getParent());
	}

	@Test
	public void setPriceOnAnEmptyChartComputesTheIndicatorsAndDraws() throws Exception {
		assertEquals("true", host.call("open", json("w", 300, "h", 240)).toString());
		// On a chart with no candles, setPrice must still give every model its average arrays.
		host.call("setPrice", json("datas", candles(5, NEWEST)));
		for (Object model : module._klineView.models) {
			assertNotNull(((KLineModel) model).maValues);
			assertNotNull(((KLineModel) model).volMaValues);
		}
		assertTrue(count(image(), UP, 0) > 100);
	}

	@Test
	public void setPriceAppendsAnOlderCandleWithItsIndicators() throws Exception {
		openWithCandles("");
		// A single candle one minute older than the oldest held, which sits 39 minutes before
		// NEWEST.
		host.call("setPrice", json("datas", candles(1, NEWEST - 40 * 60000L)));
		KLineView view = module._klineView;
		KLineModel oldest = (KLineModel) view.models.get(40);
		assertEquals(NEWEST - 40 * 60000L, oldest.times);
		// With no older candle to average over, the test expects these averages to equal the
		// candle's own close.
		assertEquals(oldest.close, oldest.ma60, 0);
		assertEquals(oldest.close, oldest.maValues[2], 0);
		assertEquals(NEWEST - 39 * 60000L, ((KLineModel) view.models.get(39)).times);
	}
}
