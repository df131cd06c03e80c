package com.altarel.IMP.device;

import android.content.Context;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.viewcontroller.AccountLoginHelper;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.util.Map;

/**
 * The partner account device (type 128, "VZ_DEVICE"): the carrier's media the player is handed
 * carries "vzw" URLs that wrap the carrier's own URL, and the account is signed in with the
 * subscriber the SDK caller names. The carrier's sign-in service cannot be reached from here, so
 * a sign-in is refused and the device stays signed out.
 */
public class VerizonDevice extends Device {

    public static final String IDENTIFIER = "VZ_DEVICE";
    private static final String SCHEME = "vzw";
    private static final String PARAM = "u";

    public VerizonDevice(Context context) {
        super(context, 128, IDENTIFIER, "Verizon", 1);
    }

    /** vzw://vz/?u=<the carrier's URL>; null stays null. */
    public static URL buildVerizonUrl(URL url) {
        if (url == null || SCHEME.equals(url.getScheme())) {
            return url;
        }
        return new URL(SCHEME, "vz", -1, "/", PARAM, url.getSpec());
    }

    /** The carrier's URL a vzw URL wraps; any other URL is returned as it is. */
    public static URL unwrapUrl(URL url) {
        if (url == null || !SCHEME.equals(url.getScheme())) {
            return url;
        }
        String inner = url.getQueryParam(PARAM);
        return inner != null ? new URL(inner) : url;
    }

    /**
     * Signs the subscriber in to the carrier account. The carrier's sign-in service is not
     * available, so the callback hears of a failed sign-in (result 1) and the device stays
     * signed out.
     */
    public void loginWithVerizon(String subscriberId, String accountId, AccountLoginHelper.LoginCallback callback) {
        TagLogger.warn("RP-Verizon", "carrier sign-in not available for subscriber " + subscriberId);
        if (callback != null) {
            callback.onLoginResult(this, "carrier sign-in not available", false, 1);
        }
    }

    @Override
    public void fetchDetails(Map<String, Object> options, ErrorCallback callback) {
        if (callback != null) {
            callback.onFinished(this, getUser() == null ? new DeviceException(1, "Verizon", "not signed in") : null);
        }
    }

    @Override
    public boolean supportsItem(MediaItem item) {
        return IDENTIFIER.equals(item.getDeviceID());
    }

    @Override
    public boolean supportsEntity(MediaEntity entity) {
        return IDENTIFIER.equals(entity.getDeviceID());
    }

    @Override
    public boolean canTransferEntity(MediaEntity entity) {
        return false;
    }

    @Override
    protected boolean canTransferPhoto(MediaItem image) {
        return false;
    }

    @Override
    protected boolean canTransferAudio(MediaItem audio) {
        return false;
    }

    @Override
    protected boolean canTransferVideo(MediaItem video) {
        return false;
    }
}
