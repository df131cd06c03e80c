/*
 * Records each evaluateJavascript call in order before handing it to Robolectric's own shadow.
 * getScripts returns a copy taken under the same lock, so tests can poll it while scripts are
 * still being added.
 */
package com.elsadex.libs.spa;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every script a web view was given to evaluate (Robolectric keeps only the last one).
 */
@Implements(value = WebView.class)
public class PageCallsShadow extends ShadowWebView {
    private final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (scripts) {
            scripts.add(script);
        }
        super.evaluateJavascript(script, callback);
    }

    public List<String> getScripts() {
        synchronized (scripts) {
            return new ArrayList<>(scripts);
        }
    }
}
