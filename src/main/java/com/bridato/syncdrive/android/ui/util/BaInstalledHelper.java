package com.bridato.syncdrive.android.ui.util;

import com.bridato.syncdrive.android.model.nab.utils.NabUtil;

import javax.inject.Inject;

/**
 * Tells the main menu whether the device's backup assistant client is installed (the check is
 * NabUtil's).
 */
public class BaInstalledHelper {

    private final NabUtil nabUtil;

    @Inject
    public BaInstalledHelper(NabUtil nabUtil) {
        this.nabUtil = nabUtil;
    }

    public boolean isInstalled() {
        return nabUtil.checkPackagesIfBaClientInstalled();
    }
}
