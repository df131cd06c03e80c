/*
 * Reads the platform WebView's default user-agent string and stores it on the session.
 */
package com.queue;

import android.content.Context;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

final class UserAgentLoader implements Runnable {
    final AdSession host;
    private final WeakReference contextRef;

    public UserAgentLoader(AdSession adSession, Context context) {
        host = adSession;
        contextRef = new WeakReference(context);
    }

    @Override
    public final void run() {
        try {
            // The context is held only weakly. Any exception here is swallowed and leaves
            // userAgent unchanged. The view is destroyed as soon as its settings have been read.
            WebView view = new WebView((Context) contextRef.get());
            String ua = view.getSettings().getUserAgentString();
            view.destroy();
            host.userAgent = ua;
        } catch (Exception e) {}
    }
}
