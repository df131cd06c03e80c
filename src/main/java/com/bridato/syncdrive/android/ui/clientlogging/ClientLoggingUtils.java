/*
 * Starts a timed diagnostic mode. Callers give either a duration in hours or an absolute epoch
 * time, and both paths reach one private routine. That routine starts file logging, flags the
 * diagnostic as unexpired, saves the end time in the GeneralPref preferences and sets an RTC alarm
 * that broadcasts to DiagnosticTimeOutReceiver at that moment.
 */
package com.bridato.syncdrive.android.ui.clientlogging;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.receiver.DiagnosticTimeOutReceiver;
import com.minonia.android.util.Log;

import java.util.Calendar;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ClientLoggingUtils {

    private static final String TAG = ClientLoggingUtils.class.getSimpleName();

    @Inject
    protected Log mLog;

    public final void setExpiryStatus(Context context, boolean expiryStatus) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("GeneralPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Only a false status also removes in_debug_mode; true leaves that key untouched.
        if (!expiryStatus) {
            editor.remove("in_debug_mode");
        }
        editor.putBoolean("diagnostic_expiry_status", expiryStatus);
        editor.apply();
        mLog.d(TAG, "updated expiry status");
    }

    private void scheduleDiagnosticTimeout(Context context, final long diagnosticTime) {
        Intent timeOutIntent = new Intent(context, DiagnosticTimeOutReceiver.class);

        ((SyncDrive) context.getApplicationContext()).startFileLogging();
        setExpiryStatus(context, true);

        SharedPreferences sharedPreferences = context.getSharedPreferences("GeneralPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("diagnostic_expiry_time_value", diagnosticTime);
        editor.apply();

        mLog.d(TAG, "updated expiry time");
        // Request code 0 with no flags gives an equal PendingIntent on every call, so
        // AlarmManager.set replaces any earlier diagnostic alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, timeOutIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake a sleeping device.
        alarmManager.set(AlarmManager.RTC, diagnosticTime, pendingIntent);
        mLog.d(TAG, "alarm set for ::" + diagnosticTime);
    }

    public final void setExpiryInHours(Context context, int hours) {
        // The 60L widens the arithmetic to long; for example, 2 hours adds 7,200,000 ms to the
        // current wall-clock time.
        long diagnosticTime = Calendar.getInstance().getTimeInMillis() + hours * 60L * 60 * 1000;
        scheduleDiagnosticTimeout(context, diagnosticTime);
    }

    public final void setExpiryTime(Context context, long diagnosticTime) {
        scheduleDiagnosticTimeout(context, diagnosticTime);
    }

}
