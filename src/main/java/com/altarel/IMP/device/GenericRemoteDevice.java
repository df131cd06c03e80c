package com.altarel.IMP.device;

import android.content.Context;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

import java.util.HashMap;

/**
 * The media a partner app hands the player by URL (its own http(s) server): the items carry
 * "gendev" URLs that wrap the partner's URL, and belong to this device ("GENERIC_REMOTE_DEV").
 * It is always connected; nothing is transferred to it.
 */
public class GenericRemoteDevice extends Device {

    public static final String IDENTIFIER = "GENERIC_REMOTE_DEV";
    private static final String SCHEME = "gendev";
    private static final String PARAM = "u";

    public GenericRemoteDevice(Context context) {
        super(context, 256, IDENTIFIER, "Remote media", 1);
    }

    /** gendev://remote/?u=<the partner's URL>; null stays null. */
    public static URL buildGenericUrl(URL url) {
        if (url == null || SCHEME.equals(url.getScheme())) {
            return url;
        }
        return new URL(SCHEME, "remote", -1, "/", PARAM, url.getSpec());
    }

    /** The partner's URL a gendev URL wraps; any other URL is returned as it is. */
    public static URL unwrapUrl(URL url) {
        if (url == null || !SCHEME.equals(url.getScheme())) {
            return url;
        }
        String inner = url.getQueryParam(PARAM);
        return inner != null ? new URL(inner) : url;
    }

    public void start(HashMap<String, Object> options, ErrorCallback callback) {
        if (getState() != 3) {
            setState(3);
        }
        if (callback != null) {
            callback.onFinished(this, null);
        }
    }

    @Override
    protected void onExtraChanged(Object extra, String key) {
        if (key.equals("dev.prop.enabled") && extra == Boolean.TRUE
                && getExtra("dev.prop.autoconnect") == Boolean.TRUE) {
            start(null, null);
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
