/*
 * Watches a KLineWebView's page load and reports the outcome through the module callback. Each
 * page start launches a timeout watchdog and reports status 0. A page at full progress is handed
 * to the module's check. Main-page errors, HTTP error statuses, SSL errors and the timeout share
 * the view's finished and failed flags. The first of these to find both flags clear sets failed,
 * sends a single error with a msg, and removes the content view from the current window.
 */
package com.talvalia.klinesrc;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

final class WebPageClient extends WebViewClient {
    final KLineModule module;
    final UZModuleContext callback;
    final KLineWebView webView;
    private boolean waitForReady;
    /**
     * The watchdog multiplies this by 1000, so a value of 15 gives a 15000 ms sleep.
     */
    final int timeoutSeconds;

    WebPageClient(KLineModule module, boolean waitForReady,
                  UZModuleContext callback,
                  int timeoutSeconds, KLineWebView webView) {
        this.module = module;
        this.waitForReady = waitForReady;
        this.callback = callback;
        this.timeoutSeconds = timeoutSeconds;
        this.webView = webView;
    }

    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        (new Thread(new TimeoutWatchdog(this))).start();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", 0);
            // Status 0 is sent with false as the last argument, while every error report in this
            // class passes true.
            callback.success(jsonObject, false);
        } catch (Exception e) {
        }
    }

    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Only a page at progress 100 is passed on, along with waitForReady, to the module's
        // checkWebResult.
        if (view.getProgress() == 100)
            module.checkWebResult(waitForReady, view, callback);
    }


    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // Once the view is marked finished or failed, later errors are ignored so the callback is
        // not answered twice.
        if (!((KLineWebView)view).finished && !((KLineWebView)view).failed) {
            ((KLineWebView)view).failed = true;
            // The description text from the WebView becomes the msg of the error report.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("msg", description);
                callback.error(null, jsonObject, true);
                // If put or the callback throws, the empty catch skips this removal, so failed
                // stays set while the view remains in place.
                module.removeViewFromCurWindow(((KLineWebView)view).contentView);
            } catch (Exception e) {
            };
        }
    }


    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Same handling as the older overload, for the request-based error callback. For the main
        // page the base method has already reported through the older overload, and an error of
        // another resource, such as an image, leaves the page alone.
        if (request.isForMainFrame() && !((KLineWebView)view).finished && !((KLineWebView)view).failed) {
            ((KLineWebView)view).failed = true;
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("msg", error.getDescription());
                callback.error(null, jsonObject, true);
                module.removeViewFromCurWindow(((KLineWebView)view).contentView);
            } catch (Exception e) {
            }
        }
    }

    public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        super.onReceivedHttpError(view, request, response);
        // Only an error status of the main page fails it; one of an image or favicon does not.
        if (request.isForMainFrame() && !((KLineWebView)view).finished && !((KLineWebView)view).failed) {
            ((KLineWebView)view).failed = true;
            JSONObject jsonObject = new JSONObject();
            try {
                // The status code is turned into text, so a 404 page is reported with msg "404".
                jsonObject.put("msg", response.getStatusCode() + "");
                callback.error(null, jsonObject, true);
                module.removeViewFromCurWindow(((KLineWebView)view).contentView);
            } catch (Exception e) {
            }
        }
    }

    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // By default the base WebViewClient method cancels the load, and the failure is then
        // reported with msg "ssl error".
        super.onReceivedSslError(view, handler, error);
        if (!((KLineWebView)view).finished && !((KLineWebView)view).failed) {
            ((KLineWebView)view).failed = true;
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("msg", "ssl error");
                callback.error(null, jsonObject, true);
                module.removeViewFromCurWindow(((KLineWebView)view).contentView);
            } catch (Exception e) {
            }
        }
    }
}
