/*
 * Reads the metrics of the default display, using a WindowManager supplied by injection.
 */
package com.minonia.mockable.android.util;

import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DisplayUtil {
    private final WindowManager windowManager;

    @Inject
    public DisplayUtil(WindowManager windowManager) {
        this.windowManager = windowManager;
    }

    public final DisplayMetrics getDisplayMetrics() {
        Display defaultDisplay = windowManager.getDefaultDisplay();
        // getMetrics fills the object it is given, so each call builds and returns a new
        // DisplayMetrics and no instance is shared between callers.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(displayMetrics);
        return displayMetrics;
    }
}
