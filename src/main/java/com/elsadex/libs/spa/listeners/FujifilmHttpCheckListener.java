package com.elsadex.libs.spa.listeners;

// Listener for HTTP connection checks
public interface FujifilmHttpCheckListener {
    /**
     * Call back function
     *
     * @param result true or false for the result
     */
    void onCheckResult(boolean result);
}
