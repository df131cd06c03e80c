package com.garvevo.mobilesdk.publisher.view;

/**
 * Asked before a banner's landing page opens: returning true means the app opens it itself.
 */
public interface OpenLandingPageListener {

    /**
     * Lets the app tell the banner that the landing page it opened itself was closed.
     */
    interface NonModalLandingPageHandlerCallback {
        void onLandingPageClosed();
    }

    boolean shouldInterceptLandingPageOpening(String url, NonModalLandingPageHandlerCallback landingPageCallback);
}
