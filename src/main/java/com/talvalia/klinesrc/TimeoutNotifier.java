/*
 * Posted through AppDelegate's handler when the watchdog's wait ends. If the page has neither
 * finished nor failed, it marks both flags, reports a "timeout" error to the callback and removes
 * the content view.
 */
package com.talvalia.klinesrc;

import org.json.JSONObject;

final class TimeoutNotifier implements Runnable {
    private TimeoutWatchdog task;

    TimeoutNotifier(TimeoutWatchdog task) {
        this.task = task;
    }

    public final void run() {
        if ((!this.task.owner.webView.finished) && (!this.task.owner.webView.failed)) {
            this.task.owner.webView.finished = true;
            this.task.owner.webView.failed = true;
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("msg", "timeout");
                this.task.owner.callback.error(null, jsonObject, true);
                this.task.owner.module.removeViewFromCurWindow(this.task.owner.webView.contentView);
            } catch (Exception e) {
            }
        }
    }
}
