/*
 * Receives a broadcast and, after timing checks against stored preferences, starts the flashbacks
 * service intent if flashbacks are enabled in the API configuration. Before starting it, the
 * IS_FLASHBACK_ALARM_REGISTER flag in the NAB preferences is set to false. If the application
 * context is not an Injector, the receiver returns before super.onReceive runs and before any
 * injected field is used.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.content.Intent;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.schedulers.IntentsBuilder;
import com.minonia.android.di.InjectedBroadcastReceiver;
import com.minonia.android.di.Injector;
import com.minonia.android.util.Log;

import javax.inject.Inject;

public class FlashBackReGenerateBroadCast extends InjectedBroadcastReceiver {

    private static final String TAG = FlashBackReGenerateBroadCast.class.getSimpleName();

    @Inject
    PreferenceManager preferenceManager;

    @Inject
    IntentsBuilder intentsBuilder;

    @Inject
    ApiConfigManager apiConfigManager;

    @Inject
    NabUtil nabUtils;

    @Inject
    Log log;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!(context.getApplicationContext() instanceof Injector)) {
            return;
        }
        super.onReceive(context, intent);
        long time = System.currentTimeMillis();
        long registeredAlarmTime = 0;
        registeredAlarmTime = preferenceManager.getSaveFlashBackAlarmTime();
        // With no saved alarm time (0), a broadcast that carries an action is ignored. A broadcast
        // with a null action still goes on.
        if (registeredAlarmTime == 0 && intent.getAction() != null) {
            return;
        }
        // While the saved alarm is still in the future, the receiver goes on only if the week
        // start is at or after now. For example, an alarm at now plus one hour with a week start
        // yesterday returns here.
        if (registeredAlarmTime > time) {
            if (preferenceManager.getFlashBackWeekStart() < time) {
                return;
            }
        }
        if (apiConfigManager.isFlashBackEnabled()) {
            nabUtils.getNabPreferences().edit().putBoolean("IS_FLASHBACK_ALARM_REGISTER", false).apply();
            Intent intentService = intentsBuilder.createFlashBacksServiceIntent();
            // Any exception from startService is logged at verbose level and not rethrown, so the
            // preference flag stays false even if the service did not start.
            try {
                context.startService(intentService);
            } catch (Exception e) {
                log.verboseFormat(TAG, "Exception at startService(FlashBacksGenerationService.class)");
            }
        }
    }
}
