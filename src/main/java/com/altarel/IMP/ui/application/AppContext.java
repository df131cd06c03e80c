/*
 * Keeps one shared object that holds the Application and the activity currently set by
 * setActivity. Context-style calls are forwarded to the Application, and UI work is posted to the
 * activity. runOnActivity wraps each task in an ActivityBoundRunnable that remembers the activity
 * at posting time. When the task later runs on the UI thread, it is skipped if setActivity has
 * replaced that activity in the meantime. closeActivity sets a closing flag and setActivity clears
 * it, and isUnavailable reads that flag together with the activity's own finishing and destroyed
 * state. Permission queries go to an optional PermissionRequestManager; when none is set they
 * answer false or do nothing.
 */
package com.altarel.IMP.ui.application;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.altarel.IMP.ui.viewcontroller.PlaceholderImages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Application context that holds references to an Application instance, and the currently active Activity instance.
 * <p>
 *     Provides utility functions for posting runnables to be executed on the main application thread, as well
 *     as detecting changes between when a runnable is posted and when it is subsequently executed in the context of the activity.
 * </p>
 */
public class AppContext {

    /**
     * Created lazily by getInstance and then shared by every caller in the process.
     */
    private static AppContext instance;

    /**
     * The Application-forwarding methods below use this field directly, so setApplication must run
     * before any of them.
     */
    private volatile Application application;           // The Application instance.
    /**
     * Volatile so that getActivity and getFragmentManager, which take no lock, see the latest
     * value stored by setActivity.
     */
    private volatile FragmentActivity activity;         // The single active Activity instance.
    /**
     * Set by closeActivity and cleared by setActivity. While it is set, isUnavailable reports true
     * even before the activity itself reports isFinishing.
     */
    private volatile boolean closing;
    /**
     * May stay null. Every permission method reads it once into a local, so a concurrent
     * setPermissionManager cannot swap it between the null check and the call.
     */
    private volatile PermissionRequestManager permissionManager;


    /**
     * The first call creates the instance and every later call returns that same object.
     */
    public static AppContext getInstance() {
        if (instance == null) {
            instance = new AppContext();
        }
        return instance;
    }

    /**
     * The field is assigned first because loading the placeholder images reads resources through
     * getResources, which uses this field.
     */
    public void setApplication(Application application) {
        this.application = application;
        PlaceholderImages.loadPlaceholderImages(getResources());
    }

    /**
     * Does nothing when no activity is set. The lock pairs with setActivity, so the activity bound
     * to the runnable is the one stored at the moment of posting.
     */
    public final synchronized void runOnActivity(Runnable runnable) {
        if (activity != null)
            activity.runOnUiThread(new ActivityBoundRunnable(runnable, activity));
    }

    /**
     * The flag is set before finish so that isUnavailable turns true at once. finish is skipped
     * when the activity is already finishing.
     */
    public final synchronized void closeActivity() {
        closing = true;
        if (activity != null) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * Returns null when no activity is set, so callers must check the result.
     */
    public final FragmentManager getFragmentManager() {
        return (activity != null ? activity.getSupportFragmentManager() : null);
    }

    /**
     * Uses the given Context's main looper and does not depend on the stored activity. Returns
     * false without running the runnable when either the context or its looper is null.
     */
    public static boolean postToMainLooper(Context context, Runnable runnable) {
        if (context != null) {
            Looper looper = context.getMainLooper();
            if (looper != null) {
                new Handler(looper).post(runnable);
                return true;
            }
        }
        return false;
    }

    public final Activity getActivity() {
        return activity;
    }

    /**
     * True when there is no activity, when closeActivity has been called since the last
     * setActivity, or when the activity is finishing or destroyed.
     */
    public final synchronized boolean isUnavailable() {
        return activity == null || closing
                || activity.isFinishing() || activity.isDestroyed();

    }

    /**
     * Resets closing so that a newly set activity counts as available again. Passing null makes
     * runOnActivity a no-op and isUnavailable true.
     */
    public final synchronized void setActivity(FragmentActivity activity) {
        this.closing = false;
        this.activity = activity;
    }

    public final synchronized void setPermissionManager(PermissionRequestManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public final boolean isPermissionMissing(String permission) {
        PermissionRequestManager manager = permissionManager;
        // With no manager set, a permission is reported as not missing.
        return (manager != null ? manager.isPermissionMissing(permission) : false);
    }

    public final boolean shouldShowRationale(String permission) {
        PermissionRequestManager manager = permissionManager;
        return (manager != null ? manager.shouldShowRationale(permission) : false);
    }

    public final boolean isPermissionRequested(String permission) {
        PermissionRequestManager manager = permissionManager;
        return (manager != null ? manager.wasRequested(permission) : false);
    }

    /**
     * With no manager set, the request is dropped and the callback is never invoked.
     */
    public void requestPermission(String permission, PermissionRequestManager.PermissionCallback callback) {
        PermissionRequestManager manager = permissionManager;
        if (manager != null) {
            manager.requestPermission(permission, callback);
        }
    }

    public Resources getResources() {
        return application.getResources();
    }

    public Context getApplicationContext() {
        return application.getApplicationContext();
    }

    public Context getBaseContext() {
        return application.getBaseContext();
    }

    public String getString(int resId) {
        return application.getString(resId);
    }

    public ContentResolver getContentResolver() {
        return application.getContentResolver();
    }

    public Object getSystemService(String name) {
        return application.getSystemService(name);
    }

    public ApplicationInfo getApplicationInfo() {
        return application.getApplicationInfo();
    }

    public PackageManager getPackageManager() {
        return application.getPackageManager();
    }

    public String getPackageName() {
        return application.getPackageName();
    }

    public void sendBroadcast(Intent intent) {
        application.sendBroadcast(intent);
    }

    public void startActivity(Intent activityIntent) {
        application.startActivity(activityIntent);
    }

    public String getFormattedString(int resourceId, Object... args) {
        return application.getString(resourceId, args);
    }

    public File getFileStreamPath(String fileName) {
        return application.getFileStreamPath(fileName);
    }

    public FileOutputStream openFileOutput(String fileName, int mode) throws FileNotFoundException {
        return application.openFileOutput(fileName, mode);
    }

    public FileInputStream openFileInput(String fileName) throws FileNotFoundException {
        return application.openFileInput(fileName);
    }

    public File getFilesDir() {
        return application.getFilesDir();
    }

    public AssetManager getAssets() {
        return application.getAssets();
    }

    /**
     * Runnable to be executed in the main application thread,
     * handling cases where the activity changes from when the runnable was posted,
     * to when it is subsequently executed.
     */
    private final class ActivityBoundRunnable implements Runnable {

        /**
         * The task to run, and the activity that was current when it was posted.
         */
        private Runnable target;
        private Activity from;

        public ActivityBoundRunnable(Runnable target, Activity from) {
            this.target = target;
            this.from = from;
        }

        @Override
        public final void run() {
            // The comparison is made under the AppContext lock so it cannot interleave with
            // setActivity. The task itself runs outside the lock.
            synchronized (AppContext.this) {
                if (activity != from) {
                    return;
                }
            }
            // Exceptions from the task are printed and swallowed, so they do not escape into the
            // UI thread's message loop.
            try {
                target.run();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

}
