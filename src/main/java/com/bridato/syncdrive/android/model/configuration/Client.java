/*
 * Builds, once per injection scope, a device type from the is_tablet resource and a user-agent
 * string made of the manufacturer, a slash and the first non-empty of model, device and product.
 * It also keeps a session id that callers can replace at any time.
 */
package com.bridato.syncdrive.android.model.configuration;

import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.R;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Client {
    private final String deviceType;
    private final String userAgent;
    /**
     * Null until setSessionId is called; nothing else in this class sets it.
     */
    private String sessionId;

    @Inject
    public Client(Resources resources) {
        deviceType = resources.getBoolean(R.bool.is_tablet) ? "TABLET" : "HANDSET";
        // Example: manufacturer "maker" and model "m1" give "maker/m1". If model and device are
        // both empty, the product is appended even when it is empty too.
        StringBuilder builder = new StringBuilder().append(Build.MANUFACTURER).append("/");
        if (!TextUtils.isEmpty(Build.MODEL)) {
            builder.append(Build.MODEL);
        } else if (!TextUtils.isEmpty(Build.DEVICE)) {
            builder.append(Build.DEVICE);
        } else {
            builder.append(Build.PRODUCT);
        }
        userAgent = builder.toString();
    }

    public final String getDeviceType() {
        return deviceType;
    }

    public final String getUserAgent() {
        return userAgent;
    }

    public final String getSessionId() {
        return sessionId;
    }

    public final void setSessionId(String id) {
        sessionId = id;
    }
}
