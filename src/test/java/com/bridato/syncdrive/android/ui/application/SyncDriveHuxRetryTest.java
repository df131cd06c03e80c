/*
 * Exercises the retry of a failed provisioning through the real application object. setUp writes
 * the app state setting and the hux_prefs flags that mark the failure, then removes the active
 * network. retryAlarmGoesOff sends HuxRetryAlarmReceiver its broadcast and drains the main looper.
 * retryAlarm picks the alarm aimed back at that receiver out of those scheduled. The first test
 * checks two offline waits, then fires the pending intent with the network back and looks for the
 * provisioning service start. The second test starts at ten attempts and expects no alarm.
 */
package com.bridato.syncdrive.android.ui.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.bridato.syncdrive.android.model.nab.SyncManagerService;
import com.bridato.syncdrive.android.model.util.HuxRetryAlarmReceiver;
import com.torsavio.android.sync.utils.ContentProviderUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The retry of a provisioning that failed from the setup wizard, through the app's own Application:
 * offline, HuxRetryAlarmReceiver asks SyncDrive (the HuxRetryHelper) for the next retry, which is an
 * exact alarm back to the receiver, later the more attempts failed; the alarm going off online asks
 * SyncManagerService to provision again. Past ten attempts no alarm is set.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncDriveHuxRetryTest {

    private SyncDrive app;
    private ConnectivityManager connectivity;
    private NetworkInfo online;

    @Before
    public void setUp() {
        app = (SyncDrive) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("com.brinotix.mediamanager.CLOUD_PERMISSION");
        // provisioning from the setup wizard failed, a retry is pending
        ContentProviderUtils.createOrUpdateSetting(app.getContentResolver(), "app.state", 3);
        hux().edit().putBoolean("provision_from_hybrid_hux", true).putInt("hybrid_hux_provisioning_error", 2).commit();
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved before it is cleared so the first test can restore it later.
        online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    private SharedPreferences hux() {
        return app.getSharedPreferences("hux_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Scans the scheduled alarms and returns the first whose saved intent names
     * HuxRetryAlarmReceiver. Intents without a component are skipped, and null means no retry is
     * scheduled.
     */
    private ShadowAlarmManager.ScheduledAlarm retryAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null
                    && HuxRetryAlarmReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    private void retryAlarmGoesOff() {
        // The intent is explicit, so only HuxRetryAlarmReceiver receives it. Idling the main
        // looper lets onReceive, and anything it posts, run before the test looks at the alarms.
        app.sendBroadcast(new Intent(app, HuxRetryAlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anOfflineRetryIsAnAlarmThatProvisionsAgainOnceOnline() throws Exception {
        retryAlarmGoesOff();

        ShadowAlarmManager.ScheduledAlarm alarm = retryAlarm();
        assertNotNull(alarm);
        // The wait is measured from now, after the alarm was set, so the first retry must fall
        // within (9, 10] minutes.
        long wait = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue(String.valueOf(wait), wait > 9 * 60000L && wait <= 10 * 60000L);

        // the second attempt, offline again, waits 30 minutes
        retryAlarmGoesOff();
        // The second offline attempt must fall within (29, 30] minutes.
        wait = retryAlarm().triggerAtTime - System.currentTimeMillis();
        assertTrue(String.valueOf(wait), wait > 29 * 60000L && wait <= 30 * 60000L);

        // the alarm goes off with the network back
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Sending the pending intent delivers the alarm's own intent, just as the alarm manager
        // would when it fires.
        retryAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Intent provision = shadowOf(app).getNextStartedService();
        // Started services are consumed in order until one carries the DO_PROVISION action; any
        // others started before it are skipped.
        while (provision != null && !"com.minonia.hh.DO_PROVISION".equals(provision.getAction())) {
            provision = shadowOf(app).getNextStartedService();
        }
        assertNotNull(provision);
        assertEquals(SyncManagerService.class.getName(), provision.getComponent().getClassName());
        // No count is written in setUp, so 3 means the two offline attempts plus this online one.
        // The error flag written in setUp must be gone.
        assertEquals(3, hux().getInt("reprovision_retry_count", 0));
        assertFalse(hux().contains("hybrid_hux_provisioning_error"));
    }

    @Test
    public void afterTenAttemptsNoAlarmIsSet() {
        // Starting the count at 10, one more attempt brings it to 11, and no alarm may be
        // scheduled.
        hux().edit().putInt("reprovision_retry_count", 10).commit();

        retryAlarmGoesOff();

        assertNull(retryAlarm());
        assertEquals(11, hux().getInt("reprovision_retry_count", 0));
    }
}
