package com.garvevo.mobilesdk.publisher.bridge.js;

import org.json.JSONObject;

/**
 * Scripts the SDK runs in a rich-media ad to tell it what happened: its errors go to the ad's
 * MRAID error listeners.
 */
public final class JavaScriptLibrary {

    private JavaScriptLibrary() {
    }

    /**
     * A script that raises an error for the ad action, e.g. storePicture.
     */
    public static String buildErrorScript(String message, String action) {
        return "javascript:" + buildErrorEvent(message, action);
    }

    /**
     * The error event itself, for a view that injects it.
     */
    public static String buildErrorEvent(String message, String action) {
        return "window.mraid && mraid.fireErrorEvent(" + JSONObject.quote(message == null ? "" : message) + ", "
                + JSONObject.quote(action) + ");";
    }
}
