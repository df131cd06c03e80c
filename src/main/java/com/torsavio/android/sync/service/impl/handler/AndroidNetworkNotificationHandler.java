/*
 * Tracks a pending sync retry in session state and decides on each event whether to schedule,
 * cancel or fire it. The NeedRetry flag gates the work. While it is set, a sync event schedules a
 * ten-minute retry alarm, and a network broadcast walks the comma-separated list of pending
 * accounts. For each account, performRetryAction weighs the last sync time against current
 * connectivity, then either broadcasts a retry request and cancels the alarm or reschedules it.
 * start must run first, because it supplies the alarm manager and the Android context.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.torsavio.android.alarm.AlarmEvent;
import com.torsavio.android.alarm.AlarmManager;
import com.torsavio.android.handler.AbstractHandler;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.minonia.mockable.android.os.Build;

import javax.inject.Inject;

public class AndroidNetworkNotificationHandler extends AbstractHandler {
    private static final String LOG_TAG = AndroidNetworkNotificationHandler.class.getSimpleName();
    private static final boolean IS_DELAYED_RETRY_ENABLED = true;
    /** 2 minutes and 10 minutes, in milliseconds. */
    private static final int RETRY_INTERVAL_TIME = 120000;
    private static final int RETRY_ALARM_TIME = 600000;
    private AlarmManager fAlarmManager;
    private Context fAndroidContext;
    @Inject
    Build mBuild;

    public AndroidNetworkNotificationHandler() {
        super(null);
    }

    @Override
    public void handleEventInternal(Event event, ServiceReference serviceRef) throws Exception {
        // Every other case, including every init event, clears NeedRetry, so an init always
        // discards a pending retry.
        if ((getSession().getBoolean("NeedRetry", false)) && (!"sp/action/init".equals(event.getName()))) {
            if ("sp/action/sync".equals(event.getName()))
                if ((event.getParent() != null) && (event.getParent().getAttribute("RETRY_AFTER_TIME") != null))
                    this.log.warn(LOG_TAG, "devuser: handleEventInternal : retry after time is set");
                else
                    registerAlarm(RETRY_ALARM_TIME, System.currentTimeMillis(), (String)event.getAttribute("accountName"));
            if ("sp/broadcast/network".equals(event.getName()))
                performRetry();
        }
        else {
            getSession().putBoolean("NeedRetry", false);
        }
    }

    private void performRetry() {
        // Without NetworkLostNeedRetry, a network broadcast does nothing even while NeedRetry is
        // set.
        if (getSession().getBoolean("NetworkLostNeedRetry", false)) {
            String retryAccountNamesList = getSession().getString("retryPendingAccountName", "none");
            if ((retryAccountNamesList != null) && (!retryAccountNamesList.equals("none"))) {
                // The list is split before any retry runs, so every name is handled even though
                // requestClientRetry resets the stored list to "none" after the first one.
                for (String accountName : retryAccountNamesList.split(","))
                    performRetryAction(accountName);
            }
        }
    }

    private void performRetryAction(String accountName) {
        boolean lastSyncInPast = isLastSyncInPast(RETRY_INTERVAL_TIME);
        boolean networkIsOn = isNetworkIsOn();
        this.log.debug(LOG_TAG, "AndroidNetworkNotificationHandler|RETRY: performRetryAction syncDelayDone lastSyncInPast is %b, networkIsOn is  ", new Object[] { Boolean.valueOf(lastSyncInPast), Boolean.valueOf(networkIsOn) });
        // Example with now = 1,000,000 ms: a last sync at 850,000 counts as past, since 880,000 >
        // 850,000. With the network on, the retry is broadcast and the alarm cancelled; with no
        // network, a new alarm goes to 1,600,000. A last sync at 900,000 is too recent, so the
        // alarm goes to 1,020,000, two minutes after it.
        if ((networkIsOn) && (lastSyncInPast)) {
            requestClientRetry(accountName);
            // A zero delay takes the cancel branch of registerAlarm.
            registerAlarm(0L, 0L, accountName);
        }
        else if (lastSyncInPast) {
            registerAlarm(RETRY_ALARM_TIME, System.currentTimeMillis(), accountName);
        }
        else
            registerAlarm(RETRY_INTERVAL_TIME, getSession().getLong("SyncHandler/lastSyncTime", Long.valueOf(System.currentTimeMillis())).longValue(), accountName);
    }

    private void requestClientRetry(String accountName) {
        Intent intent = new Intent("com.torsavio.android.sync.notifications.ACTION_RETRY_PENDING");
        intent.putExtra("retryEnabled", true);
        intent.putExtra("retryPendingAccountName", accountName);
        this.log.verboseFormat(LOG_TAG, "AndroidNetworkNotificationHandler|RETRY: network is available, broadcasting Intent " + intent);

        ((Context)this.bundleContext.getService(Context.class.getName())).sendBroadcast(intent, "com.minonia.android.sync.permission.RECEIVE_NOTIFICATIONS");

        // Clearing these keys ends the retry cycle until NeedRetry is set again.
        getSession().putBoolean("NeedRetry", false);
        getSession().remove("RetryHandler/registeredAlarmTime");
        getSession().putString("retryPendingAccountName", "none");
    }

    /**
     * Does nothing until start has supplied the alarm manager. A positive delay schedules the
     * alarm at currentTime plus the delay, and skips the remove-and-add when that time equals the
     * stored one. A zero or negative delay removes the account's alarm and the stored time.
     */
    private void registerAlarm(long retryAfterTime, long currentTime, String accountName) {
        if (this.fAlarmManager != null)
            if (0L < retryAfterTime) {
                long newAlarmTime = currentTime + retryAfterTime;
                if (newAlarmTime != registeredAlarmTime()) {
                    this.fAlarmManager.removeAlarm(accountName);

                    getSession().putLong("RetryHandler/registeredAlarmTime", newAlarmTime);

                    this.fAlarmManager.addAlarm(accountName, new AlarmEvent(newAlarmTime, 0L, accountName));
                }
            } else {
                getSession().remove("RetryHandler/registeredAlarmTime");
                this.fAlarmManager.removeAlarm(accountName);
            }
    }

    private long registeredAlarmTime()
    {
        return getSession().getLong("RetryHandler/registeredAlarmTime", Long.valueOf(0L)).longValue();
    }

    private boolean isLastSyncInPast(long timeInPast)
    {
        return isLastSyncInPast(timeInPast, getSession().getLong("SyncHandler/lastSyncTime", Long.valueOf(0L)).longValue());
    }

    private boolean isLastSyncInPast(long timeInPast, long lastSyncTime) {
        // Example: with now = 1,000,000 and timeInPast = 120,000, a last sync at 870,000 gives
        // true and one at 900,000 gives false. With the default of 0 for a missing last sync, any
        // real clock gives true.
        return System.currentTimeMillis() - timeInPast > lastSyncTime;
    }

    @SuppressLint({"NewApi"})
    public boolean isNetworkIsOn()
    {
        boolean isNetworkOn = false;

        // fAndroidContext is set in start, so calling this earlier throws NullPointerException.
        TelephonyManager tm = (TelephonyManager)this.fAndroidContext.getSystemService(Context.TELEPHONY_SERVICE);
        int dataState = tm.getDataState();
        // A mobile data state of DATA_CONNECTED alone counts as on. Otherwise a connected Wi-Fi network is
        // required.
        if (TelephonyManager.DATA_CONNECTED == dataState) {
            isNetworkOn = true;
        }
        else
        {
            ConnectivityManager cm = (ConnectivityManager)this.fAndroidContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Look for a connected Wi-Fi network
            NetworkInfo wifiInfo = null;
            // From Android M on, every network is scanned for a connected Wi-Fi one; older
            // releases ask for the Wi-Fi network type directly.
            if (android.os.Build.VERSION_CODES.M <= Build.getSdkInt()) {
                for (Network n : cm.getAllNetworks()) {
                    NetworkInfo info = cm.getNetworkInfo(n);
                    if ((info != null) && (info.isConnected()) && (ConnectivityManager.TYPE_WIFI == info.getType())) {
                        wifiInfo = info;
                        break;
                    }
                }
            }
            else {
                wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            }
            isNetworkOn = (wifiInfo != null) && (wifiInfo.isConnected());
        }

        return isNetworkOn;
    }

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        this.fAlarmManager = ((AlarmManager)this.bundleContext.getService(AlarmManager.class.getName()));
        this.fAndroidContext = ((Context)this.bundleContext.getService(Context.class.getName()));
    }
}
