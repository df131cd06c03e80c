package com.bridato.syncdrive.android.ui.util;

import android.app.Activity;
import android.app.AlertDialog;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class provides methods for the creation of an AlertDialog.Builder object.
 */
@Singleton
public class AlertDialogBuilderFactory {

    @Inject
    public AlertDialogBuilderFactory() {
        // Empty constructor used by injection.
    }

    /**
     * Static, so callers do not need the injected instance; the theme resource id goes straight to
     * the builder.
     */
    public static AlertDialog.Builder createDialogBuilder(Activity host, int themeResId) {
        return new AlertDialog.Builder(host, themeResId);
    }

    /**
     * Same as above, but builds the support-library dialog.
     */
    public static android.support.v7.app.AlertDialog.Builder createAppCompatDialogBuilder(Activity host, int themeResId) {
        return new android.support.v7.app.AlertDialog.Builder(host, themeResId);
    }

}
