package com.garvevo.mobilesdk.publisher.view.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

import com.garvevo.mobilesdk.publisher.view.BannerResizeBehavior;
import com.garvevo.mobilesdk.publisher.view.BannerResizeProperties;

/**
 * The web view a rich-media ad runs in; scripts reach the ad through it.
 */
public class RichMediaView extends WebView implements RichMediaViewCallback {
    private BannerResizeBehavior resizeBehavior;

    @SuppressLint("SetJavaScriptEnabled")
    public RichMediaView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }

    /** How the app wants resizes done; null leaves it to the ad. */
    public final void setResizeBehavior(BannerResizeBehavior behavior) {
        this.resizeBehavior = behavior;
    }

    /**
     * The app's choice for a resize the ad asks for: its behaviour if it set one, else the
     * resizer's type at once.
     */
    public final BannerResizeBehavior requestResizeBehavior(BannerResizeProperties properties) {
        return resizeBehavior != null ? resizeBehavior : new BannerResizeBehavior(properties.getResizeType(), 0);
    }

    public final void injectJavaScript(String script) {
        evaluateJavascript(script, null);
    }

    @Override
    public final void executeJavaScript(String script) {
        loadUrl(script.startsWith("javascript:") ? script : "javascript:" + script);
    }
}
