package com.pelvatix.smartview.service;

import android.os.Build;
import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * What the controllers tell a TV about the media and about this device.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * The MIME type that the URL's file extension names (the query and fragment aside), or null
     * when the extension is unknown.
     */
    public static String getMimeType(String url) {
        String path = url;
        int end = path.length();
        for (char mark : new char[]{'?', '#'}) {
            int at = path.indexOf(mark);
            if (at >= 0 && at < end) {
                end = at;
            }
        }
        path = path.substring(0, end);
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase(Locale.US));
    }

    /**
     * This device's name as a TV lists its visitors: maker and model.
     */
    public static String getDeviceName() {
        String model = Build.MODEL == null ? "" : Build.MODEL;
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        return model.toLowerCase(Locale.US).startsWith(maker.toLowerCase(Locale.US)) ? model : (maker + " " + model).trim();
    }
}
