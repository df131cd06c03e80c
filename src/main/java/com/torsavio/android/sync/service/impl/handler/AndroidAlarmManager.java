/*
 * Connects the scheduling logic of ScheduleAlarmManager to the Android alarm service and to the
 * framework's event bus. start takes the Android Context and logger from the bundle context. An
 * init event then hands over the settings storage and calls init(). The base class drives
 * registerAlarmOnDevice and unregisterAlarmOnDevice, which share one broadcast PendingIntent slot.
 * An incoming alarm broadcast event calls notifyAlarm(), and its onAlarm callback re-posts the
 * alarm as a notification event when contacts sync is enabled.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.torsavio.android.alarm.ScheduleAlarmManager;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.android.sync.utils.SyncServiceConstants;
import com.torsavio.android.wsg.Params;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.event.EventHandler;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.minonia.android.util.Log;

import java.util.Date;
import java.util.Hashtable;

public class AndroidAlarmManager extends ScheduleAlarmManager implements SyncServiceConstants, Params, BundleActivator, EventHandler {
    private static final String LOG_TAG = AndroidAlarmManager.class.getSimpleName();

    Log log;
    private Context androidContext;
    private BundleContext fContext;

    @Override
    public void start(BundleContext fContext) throws Exception {
        this.fContext = fContext;
        // Both services are looked up once here. Until start runs they stay null, and the device
        // alarm methods do nothing.
        this.androidContext = ((Context)fContext.getService(Context.class.getName()));
        this.log = ((Log)fContext.getService(Log.class.getName()));
    }

    @Override
    protected void unregisterAlarmOnDevice() {
        if (this.androidContext != null) {
            Intent intent = new Intent("com.minonia.android.sync.service.impl.handler.ALARM_RECEIVED");
            // PendingIntent matching compares the Intent's action and ignores its extras, so this
            // request-code-0 broadcast matches the one made in registerAlarmOnDevice, whatever
            // account name that one carries.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this.androidContext, 0, intent, 0);
            AlarmManager alarmManager = (AlarmManager)this.androidContext.getSystemService(Context.ALARM_SERVICE);

            alarmManager.cancel(pendingIntent);

            this.log.verboseFormat(LOG_TAG, "AndroidAlarmManager|SCHEDULE: Alarm unregistered! for ");
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    protected void registerAlarmOnDevice(Date targetTime, String accountName) {
        if (this.androidContext != null) {
            Intent intent = new Intent("com.minonia.android.sync.service.impl.handler.ALARM_RECEIVED");
            intent.putExtra("accountName", accountName);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses the single PendingIntent and replaces
            // its extras, so only one alarm is ever pending: registering for a second account
            // replaces the first one's time and account name.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this.androidContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager)this.androidContext.getSystemService(Context.ALARM_SERVICE);

            // RTC_WAKEUP reads targetTime as wall-clock milliseconds and wakes the device when the
            // alarm fires.
            alarmManager.set(AlarmManager.RTC_WAKEUP, targetTime.getTime(), pendingIntent);
        }
    }

    public void stop(BundleContext fContext) throws Exception {
    }

    @Override
    public void handleEvent(Event event, ServiceReference serviceRef) {
        // Only these two event names are acted on; any other name just gets the parent set below.
        if ("sp/broadcast/alarm".equals(event.getName())) {
            this.log.verboseFormat(LOG_TAG, "AndroidAlarmManager|SCHEDULE: pending alarm action received");
            notifyAlarm();
        }
        else if ("sp/action/init".equals(event.getName())) {
            // The storage is fetched from the bundle context on every init event, not at start.
            setSettingStorage((SettingsStorage)this.fContext.getService(SettingsStorage.class.getName()));

            init();
        }

        // Every event passing through here, matched or not, gets a fresh parent with the same
        // name, no source, no attributes and the value 0.
        event.setParent(new Event(event.getName(), null, null, Integer.valueOf(0)));
    }

    @Override
    protected void onAlarm(boolean bool, String alarmId, String accountName) {
        // When contacts sync is disabled, the alarm is dropped with no log entry and no event.
        if (ContentProviderUtils.isContactsSyncEnabled(this.androidContext)) {
            this.log.verboseFormat(LOG_TAG, "AndroidAlarmManager|SCHEDULE: Alarm occured, id = %s", alarmId);
            // Hashtable rejects null values, so a null alarmId or accountName throws
            // NullPointerException before anything is posted.
            Hashtable<String, Object> attrs = new Hashtable();
            attrs.put("alarmId", alarmId);
            attrs.put("accountName", accountName);
            this.fContext.postEvent(new Event("sp/broadcast/alarmNotification", null, attrs, null));
        }
    }
}
