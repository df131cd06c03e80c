package com.garvevo.mobilesdk.publisher.view;

/**
 * What a banner tells the app: a() the ad is suspended (its landing page is open), b() it resumes,
 * c() the user leaves the app for the landing page, d() an ad loaded and shows, e() no ad could be
 * loaded; and, as an OpenLandingPageListener, whether the app opens a landing page itself.
 */
public abstract class GarvevoBannerViewCallback implements OpenLandingPageListener {

    @Override
    public boolean a(String url, NonModalLandingPageHandlerCallback landingPageCallback) {
        return false;
    }

    public void a() {
    }

    public void b() {
    }

    public void c() {
    }

    public void d() {
    }

    public void e() {
    }
}
