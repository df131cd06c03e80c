package com.garvevo.mobilesdk.publisher.view;

/**
 * What a banner tells the app: the ad is suspended (its landing page is open) or resumes, the user
 * leaves the app for the landing page, an ad loaded and shows, or no ad could be loaded; and, as an
 * OpenLandingPageListener, whether the app opens a landing page itself.
 */
public abstract class GarvevoBannerViewCallback implements OpenLandingPageListener {

    @Override
    public boolean shouldInterceptLandingPageOpening(String url, NonModalLandingPageHandlerCallback landingPageCallback) {
        return false;
    }

    public void onAdSuspend() {
    }

    public void onAdResume() {
    }

    public void onAdLeave() {
    }

    public void onAdSuccess() {
    }

    public void onAdFailure() {
    }
}
