package com.altarel.IMP.ui.application;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.scanner.MediaScanner;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.TagLogger;

import java.util.Date;
import java.util.Map;

/**
 * Controller class that tracks app status and scanner status.
 * <p>
 *     Monitors activity states and scan completions.
 * </p>
 * <p>
 *     Manages scans using MediaScanner API calls.
 * </p>
 */
public final class GalleryScanController implements NotificationObserver {

    /**
     * Created lazily under the class lock. destroyInstance unregisters observers before dropping
     * it.
     */
    private static GalleryScanController instance;

    // App states
    private boolean active;                         // True if app activity is visible
    private boolean inGallery;                      // True if user is in Gallery view

    // Scan / model states
    private boolean scanFinished;
    private boolean flashScanDone;                  // True if flash scan has completed


    public static synchronized GalleryScanController getInstance() {
        if (instance == null) {
            instance = new GalleryScanController();
        }
        return instance;
    }

    /**
     * The next getInstance builds a fresh controller with every flag false.
     */
    public static synchronized void destroyInstance() {
        if (instance != null) {
            instance.onDestroyActivity();
            instance = null;
        }
    }

    private GalleryScanController() {
    }


    // App Lifecycle

    public final void onCreateActivity() {
        // Registers for suspend, resume and scan notifications, then starts a flash scan tagged
        // "flash_scan_token". onScanCompleted recognizes its completion by that tag.
        // destroyInstance must run later so that the observers are removed.
        logEvent("onCreateActivity");
        // App lifecycle notifications
        active = true;
        NotificationCenter.getInstance().addObserver(this, "app.suspend.background.activity");
        NotificationCenter.getInstance().addObserver(this, "app.resume.background.activity");
        // Scanner notifications
        NotificationCenter.getInstance().addObserver(this, "scanner.did.scan");
        // Initiate flash scan
        MediaScanner.getInstance().requestFlashScan((Object) "flash_scan_token");
    }

    public final void onRestartActivity() {
        logEvent("onRestartActivity()");
        active = true;
        if (inGallery) {
            // Stores the return time in milliseconds since the epoch, only when the user was in
            // the gallery.
            AppConfig.putLong("most_recent_release_date_shown", new Date().getTime());
        }
        MediaScanner.getInstance().requestIncrementalScan(3, "incr_scan_token");
    }

    public final void onStopActivity() {
        logEvent("onStopActivity");
        active = false;
    }

    /**
     * Reached only through destroyInstance.
     */
    private synchronized void onDestroyActivity() {
        logEvent("onDestroyActivity");
        // App lifecycle notifications
        NotificationCenter.getInstance().removeObserver(this, "app.suspend.background.activity");
        NotificationCenter.getInstance().removeObserver(this, "app.resume.background.activity");
        // Scanner notifications
        NotificationCenter.getInstance().removeObserver(this, "scanner.did.scan");
        active = false;
    }

    // View State

    public final synchronized void onEnterGallery() {
        logEvent("onEnterGallery");
        inGallery = true;
    }

    public final synchronized void onExitGallery() {
        logEvent("onExitGallery");
        inGallery = false;
    }

    // Scan Completions

    private synchronized void onScanCompleted(Map<String, Object> params) {
        // Check for completed scan
        Object tagObj = params.get("scan.tag");
        // A missing or non-string tag becomes null and is only logged.
        String scanToken = (tagObj instanceof String ? (String)tagObj : null);
        logEvent("onScanCompleted(" + scanToken + ")");
        if (scanToken != null) {
            if (scanToken == "flash_scan_token") {
                flashScanDone = true;
            }
            if (scanToken == "full_scan_token") {
                scanFinished = true;
            }
            if (flashScanDone && !scanFinished) {
                // the flash scan took the newest items; the full scan brings in the rest
                MediaScanner.getInstance().requestFullScan((Object) "full_scan_token");
            }
        }

    }

    // Scanner Notifications

    private void onSuspendActivity() {
        logEvent("onSuspendActivity");
        MediaScanner.getInstance().suspend();
    }

    private void onResumeActivity() {
        logEvent("onResumeActivity");
        MediaScanner.getInstance().resume();
    }

    @Override
    public final void handleNotification(String name, Object observed, Object params) {
        if (name == "app.suspend.background.activity") {
            onSuspendActivity();
        } else if (name == "app.resume.background.activity") {
            onResumeActivity();
        } else if (name == "scanner.did.scan") {
            // Process scan change information for collection updates
            onScanCompleted((Map<String, Object>) observed);
        }
    }

    // Methods

    final void logEvent(String event) {
        // All controller events share the "RP-MediaScanner" tag.
        TagLogger.info("RP-MediaScanner", event);
    }

}
