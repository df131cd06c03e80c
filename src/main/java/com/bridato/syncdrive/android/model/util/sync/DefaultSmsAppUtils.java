/*
 * Decides once, and caches, whether the app needs to be the default SMS app. It counts as needed
 * when a debug property forces it, or when a reflective AppOpsManager.setMode call for this app's
 * uid and package fails. The checked flag makes later calls return the cached answer without
 * repeating the work.
 */
package com.bridato.syncdrive.android.model.util.sync;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;

import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.minonia.android.util.Log;

import java.lang.reflect.Method;

import javax.inject.Inject;
import javax.inject.Singleton;

@SuppressLint("InlinedApi")
@Singleton
public class DefaultSmsAppUtils {
    private final Context context;

    private final Log log;

    private final DebugProperties debugProperties;

    private boolean checked;

    /**
     * Stays false below KitKat and whenever the reflective call succeeds.
     */
    private boolean needsDefaultSmsApp;

    @Inject
    public DefaultSmsAppUtils(Context context, Log log, DebugProperties debugProperties) {
        this.context = context;
        this.log = log;
        this.debugProperties = debugProperties;
    }

    public final boolean isNeedsDefaultSmsApp() {
        if (!checked) {
            if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
                if (debugProperties.getBoolean("force.need.to.be.default.sms.app", false)) {
                    log.error("DefaultSmsAppUtils", "Forcing need to be default SMS app!");
                    this.needsDefaultSmsApp = true;
                } else {
                    try {
                        AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                        //noinspection JavaReflectionMemberAccess
                        Method m = manager.getClass().getMethod("setMode", int.class, int.class, String.class, int.class);
                        //FIXME: figure out a better way to do this when AppOpsManager.OP_WRITE_SMS or AppOpsManager.MODE_ALLOWED is publicly visible.
                        m.invoke(manager, 15, context.getApplicationInfo().uid, context.getPackageName(), 0);
                        log.verboseFormat("DefaultSmsAppUtils", "Successfully called AppOpsManager.setMode");
                    } catch (Exception e) {
                        log.verboseWithThrowable("DefaultSmsAppUtils", "Failed to call AppOpsManager.setMode", e);
                        this.needsDefaultSmsApp = true;
                    }
                }
            }
            // Set even when the SDK check fails, so the version and debug checks run only on the
            // first call.
            checked = true;
        }
        return this.needsDefaultSmsApp;

    }
}
