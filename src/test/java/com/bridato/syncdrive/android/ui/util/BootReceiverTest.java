package com.bridato.syncdrive.android.ui.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The boot broadcast, as the system sends it to the manifest's BootReceiver under the app: the
 * eligibility check is asked again for a rebooted device; flashbacks due while the phone was off
 * are made at once, a later flashback time gets its alarm back; another broadcast does nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    private static List<String> startedServices(Application app) {
        List<String> started = new ArrayList<>();
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            started.add(i.getComponent().getShortClassName() + " " + i.getAction());
        }
        return started;
    }

    @Test
    public void bootAsksEligibilityAndBringsFlashbacksBack() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences nab = app.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        startedServices(app);

        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_TICK));
        assertTrue(startedServices(app).isEmpty());

        // flashbacks were due while the phone was off: made at once
        nab.edit().putLong("save_flash_back_alarm_time", System.currentTimeMillis() - 60000L).commit();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<String> started = startedServices(app);
        assertTrue(started.toString(), started.stream().anyMatch(s -> s.endsWith("EligibilityCheckService device_rebooted")));
        assertTrue(started.toString(), started.stream().anyMatch(s -> s.contains("FlashBack")));
        assertFalse(nab.getBoolean("IS_FLASHBACK_ALARM_REGISTER", true));

        // a flashback time still to come: its alarm is set again
        long later = System.currentTimeMillis() + 3600000L;
        nab.edit().putLong("save_flash_back_alarm_time", later).commit();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        assertTrue(nab.getBoolean("IS_FLASHBACK_ALARM_REGISTER", false));
        boolean flashbackAlarm = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            flashbackAlarm |= alarm.triggerAtTime == later;
        }
        assertTrue(flashbackAlarm);
    }
}
