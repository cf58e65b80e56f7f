/*
 * Sleeps on its own thread for the client's timeout in seconds, then posts a TimeoutNotifier to
 * AppDelegate's handler.
 */
package com.talvalia.klinesrc;

final class TimeoutWatchdog implements Runnable {
  final  WebPageClient owner;

    TimeoutWatchdog(WebPageClient owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            Thread.sleep(this.owner.timeoutSeconds * 1000);
            AppDelegate.handler.post(new TimeoutNotifier(this));
        } catch (Exception e) {
        }
    }
}
