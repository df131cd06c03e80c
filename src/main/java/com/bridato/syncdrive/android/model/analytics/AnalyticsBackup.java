/*
 * Tracks which backup kinds have started and sends at most one "Backup Complete" analytics event
 * per started kind. markBackupPending sets a per-kind flag. sendBackupComplete sends the given
 * status only when that kind's flag is set, then clears the flag. reportCancelledBackups sends a
 * "Cancelled" event for each flag still set and records a cancellation marker in the NAB
 * preferences. Home screen backup icon clicks are reported separately, with a button state derived
 * from the icon color.
 */
package com.bridato.syncdrive.android.model.analytics;

import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.analytics.AnalyticsConstants;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AnalyticsBackup implements Constants, AnalyticsConstants {

    /**
     * Set for contacts by markBackupPending. Cleared as soon as a completion or cancellation event
     * for contacts is sent, so a later report without a new mark sends nothing.
     */
    boolean contactsPending;

    boolean mediaPending;

    boolean messagesPending;

    private final Analytics analytics;

    private final NabUtil nabUtil;

    @Inject
    public AnalyticsBackup(final Analytics analytics, final NabUtil nabUtil) {
        this.analytics = analytics;
        this.nabUtil = nabUtil;
    }

    // backupType: 0 = media, 1 = messages, 2 = contacts
    public final void sendBackupComplete(final String status, final int backupType) {
        final Map<String, String> eventParams = new ArrayMap<String, String>();
        eventParams.put("Status", status);
        switch (backupType) {
            case 0:
                if (mediaPending) {
                    eventParams.put("Backup Type", "Media");
                    analytics.trackEventWithParams("Backup Complete", eventParams);
                    mediaPending = false;
                }
                break;
            case 2:
                if (contactsPending) {
                    eventParams.put("Backup Type", "Contacts");
                    analytics.trackEventWithParams("Backup Complete", eventParams);
                    contactsPending = false;
                }
                break;
            case 1:
                if (messagesPending) {
                    eventParams.put("Backup Type", "Messages");
                    analytics.trackEventWithParams("Backup Complete", eventParams);
                    messagesPending = false;
                }
                break;
        }
    }

    /**
     * Turns every still-pending backup into a "Cancelled" completion event and clears its flag.
     */
    public final void reportCancelledBackups() {
        final SharedPreferences nabPrefs = nabUtil.getNabPreferences();
        boolean cancelledNeeded = nabPrefs.getBoolean("BACKUP_CANCELLED_NEEDED", false);
        // The marker is written only when contacts or media are pending, not messages alone, and
        // only if it is not already true.
        if ((contactsPending || mediaPending) && !cancelledNeeded) {
            SharedPreferences.Editor editor = nabUtil.getNabPreferences().edit();
            editor.putBoolean("BACKUP_CANCELLED_NEEDED", true);
            editor.apply();
        }
        // Each pending kind gets its own event, so with contacts and media both pending two events
        // are sent.
        if (contactsPending) {
            final Map<String, String> eventParams = new ArrayMap<String, String>(2);
            eventParams.put("Status", "Cancelled");
            eventParams.put("Backup Type", "Contacts");
            analytics.trackEventWithParams("Backup Complete", eventParams);
            contactsPending = false;
        }
        if (mediaPending) {
            final Map<String, String> eventParams = new ArrayMap<String, String>(2);
            eventParams.put("Status", "Cancelled");
            eventParams.put("Backup Type", "Media");
            analytics.trackEventWithParams("Backup Complete", eventParams);
            mediaPending = false;
        }
        if (messagesPending) {
            final Map<String, String> eventParams = new ArrayMap<String, String>(2);
            eventParams.put("Status", "Cancelled");
            eventParams.put("Backup Type", "Messages");
            analytics.trackEventWithParams("Backup Complete", eventParams);
            messagesPending = false;
        }
    }

    /**
     * Maps iconColor to a button state: 0 gives Waiting, 1 In Progress, 2 Complete, 3 Failed, and
     * any other value Waiting. For 2 and 3 a pending device or NAAS exception downgrades the state
     * to Waiting. For example, iconColor 3 with isPendingNaasException true reports "Waiting".
     */
    public final void reportHomeScreenIconClick(int iconColor, boolean isPendingDeviceException, boolean isPendingNaasException) {
        final Map<String, String> eventParams = new ArrayMap<String, String>();
        eventParams.put("Page", "Home Screen");
        switch (iconColor) {
            case 0:
                putValue(eventParams, "Button State", "Waiting");
                break;
            case 1:
                putValue(eventParams, "Button State", "In Progress");
                break;
            case 2:
                 if (!isPendingDeviceException) {
                      putValue(eventParams, "Button State", "Complete");
               } else {
                      putValue(eventParams, "Button State", "Waiting");
              }
                break;
            case 3:
                if (!isPendingNaasException) {
                      putValue(eventParams, "Button State", "Failed");
                } else {
                      putValue(eventParams, "Button State", "Waiting");
               }
               break;
           default:
                 putValue(eventParams, "Button State", "Waiting");
                 break;
         }
        analytics.trackEventWithParams("Home Screen Backup Icon Clicked", eventParams);
    }

    private static void putValue(Map<String, String> eventParams, String key, String value) {
        eventParams.put(key, value);
    }

    /**
     * Marks nothing when resumeAll is true. An unknown backupType is ignored.
     */
    public final void markBackupPending(final boolean resumeAll, final int backupType) {
        if (!resumeAll) {
            switch (backupType) {
                case 0:
                    mediaPending = true;
                    break;
                case 2:
                    contactsPending = true;
                    break;
                case 1:
                    messagesPending = true;
                    break;
            }
        }
    }

}
