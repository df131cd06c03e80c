package com.elsadex.libs.spa.handlers;

import android.util.Log;

/**
 * Abstract class which defines Fujifilm file upload handler
 */
public abstract class FujifilmFileUploadHandler {
    /**
     * A success callback with a string response
     * @param urlString response string
     * @param statusCode return callback status code
     */
    public void onSuccess(String urlString, final int statusCode) {
        // The default only logs a warning, so subclasses may override just the callbacks they
        // need.
        Log.w("fujifilm.spa.sdk", "onSuccess(String response, int statusCode) was not overridden, but callback was received");
    }
    /**
     * a failure callback with a string response containing the error
     * @param responseString return error string
     * @param statusCode return status code
     */
    public void onFailure(String responseString, int statusCode) {
        // Same here: an unhandled failure is logged, not thrown.
        Log.w("fujifilm.spa.sdk", "onFailure(String errorResponse, int statusCode) was not overridden, but callback was received");
    }
}
