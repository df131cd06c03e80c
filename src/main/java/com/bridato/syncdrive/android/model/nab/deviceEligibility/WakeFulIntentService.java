package com.bridato.syncdrive.android.model.nab.deviceEligibility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.bridato.syncdrive.android.model.application.InjectedIntentService;
import com.bridato.syncdrive.android.model.nab.utils.JsonStore;
import com.minonia.android.di.InjectedBroadcastReceiver;

import javax.inject.Inject;

/**
 * An intent service whose work runs under a wake lock taken when the work is sent and let go when
 * doWakefulWork returns, and whose alarms (set through an AlarmListener) send it new work.
 */
public abstract class WakeFulIntentService extends InjectedIntentService {

    /**
     * Sets the alarms of a service and, when one fires, sends its work.
     */
    public interface AlarmListener {

        void scheduleAlarms(AlarmManager alarmManager, PendingIntent pendingIntent, Context context, JsonStore jsonStore);

        void sendWakefulWork(Context context, JsonStore jsonStore);

        long getMaxAge();
    }

    static final String ACTION_ALARM = "com.bridato.syncdrive.android.model.nab.deviceEligibility.ALARM";
    static final String EXTRA_LISTENER = "alarm_listener";
    private static final String PREFERENCES = "WakefulIntentService";
    private static final String LAST_ALARM = "lastAlarm";

    private static PowerManager.WakeLock lockStatic;

    private static synchronized PowerManager.WakeLock getLock(Context context) {
        if (lockStatic == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            lockStatic = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PREFERENCES);
            lockStatic.setReferenceCounted(true);
        }
        return lockStatic;
    }

    public WakeFulIntentService(String name) {
        super(name);
        setIntentRedelivery(true);
    }

    protected abstract void doWakefulWork(Intent intent);

    public static void sendWakefulWorkStatic(Context context, Intent intent) {
        PowerManager.WakeLock lock = getLock(context.getApplicationContext());
        lock.acquire();
        try {
            context.startService(intent);
        } catch (RuntimeException e) {
            if (lock.isHeld()) {
                lock.release();
            }
            throw e;
        }
    }

    public void sendWakefulWork(Context context, Intent intent) {
        sendWakefulWorkStatic(context, intent);
    }

    /**
     * Has the listener set its alarms when asked to (force), when none was set yet, or when the
     * last one is older than the listener's maximum age.
     */
    public static void scheduleAlarms(AlarmListener listener, Context context, boolean force, JsonStore jsonStore) {
        long lastAlarm = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getLong(LAST_ALARM, 0L);
        long now = System.currentTimeMillis();
        if (0L == lastAlarm || force || (now > lastAlarm && now - lastAlarm > listener.getMaxAge())) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            listener.scheduleAlarms(alarmManager, alarmIntent(context, listener.getClass().getName()), context, jsonStore);
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putLong(LAST_ALARM, now).apply();
        }
    }

    public static void cancelAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent(context, AlarmListener.class.getName()));
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().remove(LAST_ALARM).apply();
    }

    /**
     * The same PendingIntent whatever the listener (its name rides in an extra), so that a cancel
     * finds the alarm that was set.
     */
    private static PendingIntent alarmIntent(Context context, String listenerName) {
        Intent intent = new Intent(context, AlarmReceiver.class).setAction(ACTION_ALARM)
                .putExtra(EXTRA_LISTENER, listenerName);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);
        } finally {
            PowerManager.WakeLock lock = getLock(getApplicationContext());
            if (lock.isHeld()) {
                lock.release();
            }
        }
    }

    /**
     * The alarm of a WakeFulIntentService: hands the firing on to the listener that set it.
     */
    public static class AlarmReceiver extends InjectedBroadcastReceiver {

        @Inject
        JsonStore jsonStore;

        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
            if (!ACTION_ALARM.equals(intent.getAction())) {
                return;
            }
            String listenerName = intent.getStringExtra(EXTRA_LISTENER);
            try {
                AlarmListener listener = (AlarmListener) Class.forName(listenerName).getDeclaredConstructor().newInstance();
                listener.sendWakefulWork(context, jsonStore);
            } catch (ReflectiveOperationException | ClassCastException | NullPointerException e) {
                android.util.Log.e(PREFERENCES, "no alarm listener " + listenerName, e);
            }
        }
    }
}
