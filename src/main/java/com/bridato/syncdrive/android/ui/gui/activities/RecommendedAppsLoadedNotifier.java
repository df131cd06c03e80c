package com.bridato.syncdrive.android.ui.gui.activities;

/**
 * A single callback signalling that the recommended apps have finished loading.
 */
public interface RecommendedAppsLoadedNotifier {

    void onRecommendedAppsLoaded();
}
