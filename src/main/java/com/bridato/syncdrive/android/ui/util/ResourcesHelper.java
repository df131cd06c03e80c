/*
 * Thin wrapper over android Resources. getDimensionPixels rounds the float dimension to the
 * nearest int, so 10.5 becomes 11 and 10.4 becomes 10.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.res.Resources;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ResourcesHelper {

    private final Resources resources;

    @Inject
    public ResourcesHelper(Resources resources) {
        this.resources = resources;
    }

    public final int getDimensionPixels(int id) {
        return Math.round(resources.getDimension(id));
    }

    public final CharSequence getText(int id) {
        return resources.getText(id);
    }

}
