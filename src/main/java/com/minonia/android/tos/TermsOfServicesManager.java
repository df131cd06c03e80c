/*
 * Declares terms-of-service state: whether the terms are accepted, whether an update is pending,
 * whether the banner has been seen, and listeners to notify about changes.
 */
package com.minonia.android.tos;

public interface TermsOfServicesManager {

    public static interface TermsOfServicesUpdateListener {
        void onTermsOfServicesUpdate();
    }

    boolean isTOSAccepted();

    void addTermsOfServicesUpdateListener(TermsOfServicesUpdateListener listener);

    void removeTermsOfServicesUpdateListener(TermsOfServicesUpdateListener listener);

    void acceptTOSUpdate();

    void mandatoryAcceptTOS();

    boolean isTosBannerViewed();

    void tosBannerDisplayed();

    boolean hasTOSUpdate();

}
