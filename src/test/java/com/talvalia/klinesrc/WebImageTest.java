/*
 * Tests saveWebImage, which loads a URL in a hidden KLineWebView and answers with a capture of the
 * page. The test acts as the web engine: save finds the web view the call added to the window,
 * takes its WebViewClient from the shadow and calls the page callbacks itself. answerReady feeds
 * the page's script results back. Each call answers twice: status 0 when the page starts, then one
 * last reply with the PNG or an error msg. The hidden container must be gone by then.
 */
package com.talvalia.klinesrc;

import static com.talvalia.klinesrc.KLineModuleTest.json;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talvalia.klinesrc.example.KLineExample;

import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The test plays the web engine's part: it calls the client callbacks that a loading page brings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebImageTest.LoadedWebView.class)
public class WebImageTest {
	/**
	 * Nothing is fetched; the shadow only records the URL.
	 */
	static final String URL = "http://localhost/page.html";
	final KLineExample host = new KLineExample();
	KLineWebView web;
	WebViewClient client;

	/** A web view whose page has loaded whole, laid out at a real size. */
	@Implements(WebView.class)
	public static class LoadedWebView extends ShadowWebView {
		@RealObject
		WebView real;

		@Implementation
		protected int getProgress() {
			// Reports a fully loaded page.
			return 100;
		}

		@Implementation
		protected boolean setFrame(int left, int top, int right, int bottom) {
			// @Direct calls View's own setFrame past the shadow, so the web view takes the size
			// its layout gives it.
			return reflector(ViewFrame.class, real).setFrame(left, top, right, bottom);
		}
	}

	@ForType(View.class)
	interface ViewFrame {
		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}

	@Before
	public void start() {
		host.start();
	}

	void save(String params) throws Exception {
		host.replies.clear();
		host.call("saveWebImage", params);
		ViewGroup window = host.activity.findViewById(android.R.id.content);
		// The web view sits two layers down inside the last view added to the content frame.
		web = (KLineWebView) ((ViewGroup) ((ViewGroup) window.getChildAt(window.getChildCount() - 1)).getChildAt(0)).getChildAt(0);
		client = shadowOf(web).getWebViewClient();
		assertEquals(URL, shadowOf(web).getLastLoadedUrl());
		// The test starts the page itself; the first reply must then be status 0.
		client.onPageStarted(web, URL, null);
		assertEquals(0, host.replies.get(0).getInt("status"));
	}

	/** Runs the main thread's tasks until done holds: background threads post to it. */
	static void awaitMain(BooleanSupplier done) throws Exception {
		// Up to 100 rounds of 50 ms, about 5 s in all. It returns without failing, and the asserts
		// after it catch a wait that ran out.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			KLineExample.idle();
		}
	}

	void answerReady(String value) throws Exception {
		ValueCallback<String> callback = shadowOf(web).getLastEvaluatedJavascriptCallback();
		callback.onReceiveValue(value);
		// The wait ends when the module asks again with a new callback or sends its last reply.
		awaitMain(() -> shadowOf(web).getLastEvaluatedJavascriptCallback() != callback || host.replies.size() > 1);
	}

	/** A request for the page itself, or for another resource of it such as an image. */
	static WebResourceRequest request(boolean mainFrame) {
		return (WebResourceRequest) Proxy.newProxyInstance(WebImageTest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
				(proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : Uri.parse(URL));
	}

	void assertAnsweredOnce(String msg) {
		// The start reply plus exactly one answer.
		assertEquals(2, host.replies.size());
		assertEquals(msg, host.replies.get(1).optString("msg"));
		assertNull(web.contentView.getParent());
	}

	@Test
	public void saveWebImageAnswersStartedThenTheCapturedPage() throws Exception {
		save(json("url", URL, "w", 200, "h", 100));
		client.onPageFinished(web, URL);
		JSONObject reply = host.replies.get(1);
		assertEquals(1, reply.getInt("status"));
		// The second reply carries status 1 and the page as a PNG data URL, and the container is
		// removed.
		assertTrue(reply.getString("data").startsWith("data:image/png;base64,iVBOR"));
		assertNull(web.contentView.getParent());
	}

	@Test
	public void loadErrorsAnswerOnceAndRemoveTheHiddenContainer() throws Exception {
		save(json("url", URL, "timeout", 1));
		// A load error answers with its description; the later onPageFinished adds no second
		// reply.
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", URL);
		client.onPageFinished(web, URL);
		assertAnsweredOnce("host lookup");

		save(json("url", URL, "timeout", 1));
		// A main-frame HTTP error answers with its status code as text.
		client.onReceivedHttpError(web, request(true), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
		assertAnsweredOnce("404");

		save(json("url", URL, "timeout", 1));
		client.onReceivedSslError(web, new SslErrorHandler(),
				new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("a", "b", new Date(), new Date()), URL));
		assertAnsweredOnce("ssl error");
	}

	@Test
	public void errorsOfOtherResourcesLeaveThePageToBeCaptured() throws Exception {
		save(json("url", URL, "w", 200, "h", 100));
		// Errors from resources other than the page itself are ignored, and the page is still
		// captured.
		client.onReceivedHttpError(web, request(false), new WebResourceResponse("image/png", null, 404, "Not Found", null, null));
		client.onReceivedError(web, request(false), new WebResourceError() {
			public int getErrorCode() {
				return WebViewClient.ERROR_HOST_LOOKUP;
			}

			public CharSequence getDescription() {
				return "host lookup";
			}
		});
		client.onPageFinished(web, URL);
		assertEquals(1, host.replies.get(1).getInt("status"));
	}

	@Test
	public void aPageThatNeverFinishesTimesOut() throws Exception {
		save(json("url", URL, "timeout", 1));
		// With no page finish, the timeout answers timeout; a late finish then adds nothing.
		awaitMain(() -> host.replies.size() > 1);
		assertAnsweredOnce("timeout");
		client.onPageFinished(web, URL);
		assertEquals(2, host.replies.size());
	}

	@Test
	public void waitForReadyCapturesOnceThePageIsReady() throws Exception {
		save(json("url", URL, "w", 200, "h", 100, "waitForReady", true));
		client.onPageFinished(web, URL);
		// With waitForReady, the module asks the page for window.isReady after it finishes. An
		// answer of false gives no reply yet, and true gives the capture.
		assertEquals("window.isReady", shadowOf(web).getLastEvaluatedJavascript());
		answerReady("false");
		assertEquals(1, host.replies.size());
		answerReady("true");
		assertEquals(1, host.replies.get(1).getInt("status"));

		// A script string arrives JSON-encoded, quotes and all.
		save(json("url", URL, "w", 200, "h", 100, "waitForReady", true));
		client.onPageFinished(web, URL);
		// A quoted 1 also counts as ready.
		answerReady("\"1\"");
		assertEquals(1, host.replies.get(1).getInt("status"));
	}

	@Test
	public void waitForReadyRetriesUntilTheTimeout() throws Exception {
		save(json("url", URL, "waitForReady", true, "timeout", 2));
		client.onPageFinished(web, URL);
		// Each 0 means not ready, so the module asks again, until the timeout answers timeout.
		answerReady("0");
		answerReady("0");
		assertAnsweredOnce("timeout");
	}
}
