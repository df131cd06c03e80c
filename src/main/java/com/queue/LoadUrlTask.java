/*
 * Deferred tracking call for a URL with no payload, a zero amount, and the host's tag as read at
 * run time.
 */
package com.queue;

final class LoadUrlTask implements Runnable {
    final AdCore host;
    private final String url;

    LoadUrlTask(AdCore adCore, String targetUrl) {
        host = adCore;
        url = targetUrl;
    }

    @Override
    public final void run() {
        host.track(url, null, 0.0, host.currentTag(), null, null, null);
    }
}
