/*
 * Translates an Android view id into the PermissionController action it stands for; the class is a
 * static utility, and its private constructor keeps it from being instantiated.
 */
package com.bridato.syncdrive.android.ui.gui;

import com.bridato.syncdrive.android.model.gui.description.dto.PermissionController;
import com.bridato.syncdrive.android.ui.R;

/**
 * Helper used to map Android view id's to {@link PermissionController.PermissionAction} instances.
 */
public final class PermissionHelper {

    private PermissionHelper() {

    }

    /**
     * Compares the id against six R.id constants in turn and returns the first match. An id that
     * matches none, for example 0, yields UNKNOWN rather than null, so callers need no null check.
     */
    public static PermissionController.PermissionAction actionForId(int itemId) {
        if (R.id.by == itemId) {
            return PermissionController.PermissionAction.DELETE;
        } else if (R.id.bB == itemId) {
            return PermissionController.PermissionAction.INFO;
        } else if (R.id.bC == itemId) {
            return PermissionController.PermissionAction.OPEN;
        } else if (R.id.bD == itemId) {
            return PermissionController.PermissionAction.PLAY;
        } else if (R.id.bz == itemId) {
            return PermissionController.PermissionAction.DOWNLOAD;
        } else if (R.id.bM == itemId) {
            return PermissionController.PermissionAction.SHARE;
        }
        return PermissionController.PermissionAction.UNKNOWN;
    }
}
