/*
 * Runs as a thread's uncaught-exception handler that records a crash, tidies up, then passes the
 * failure on to the handler it wraps. uncaughtException prints the thread name and stack trace,
 * stores a crash flag in preferences unless the application state is STARTING, and may switch
 * mobile data back on through reflection. It then cancels all notifications and finally delegates
 * to the wrapped default handler. Every collaborator comes in through the constructor and is kept
 * in a final field.
 */
package com.bridato.syncdrive.android.model.datalayer.api.exceptions;

import android.content.Context;
import android.net.ConnectivityManager;

import com.bridato.syncdrive.android.model.R;
import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.util.PreferenceManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ApplicationUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final NotificationCreator notificationCreator;

    private final PreferencesEndPoint preferencesEndPoint;

    /**
     * Receives every exception after this handler has finished its own work; it is called as the
     * last step of uncaughtException.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;

    private final Context context;

    private final ApiConfigManager apiConfigManager;

    private final PreferenceManager preferenceManager;

    private final ConnectivityManager connectivityManager;

    /**
     * Handler for handling uncaughtException
     */
    public ApplicationUncaughtExceptionHandler(
            Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler,
            NotificationCreator notificationCreator, PreferencesEndPoint preferencesEndPoint,
            Context context, ApiConfigManager apiConfigManager,
            PreferenceManager preferenceManager, ConnectivityManager connectivityManager) {
        defaultHandler = defaultUncaughtExceptionHandler;
        this.notificationCreator = notificationCreator;
        this.preferencesEndPoint = preferencesEndPoint;
        this.apiConfigManager = apiConfigManager;
        this.context = context;
        this.preferenceManager = preferenceManager;
        this.connectivityManager = connectivityManager;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        // Only the console logging depends on both arguments being non-null; the crash flag, data
        // restore and notification cleanup below run either way.
        if (thread != null && exception != null) {
            System.out.println("ApplicationUncaughtExceptionHandler Exception in "
                    + thread.getName());
            exception.printStackTrace();
        }
        ApplicationState applicationState = apiConfigManager.getApplicationState();
        if (ApplicationState.STARTING != applicationState) {
            preferencesEndPoint.setBoolean("applicationCrashed", true);
        }
        // Restoring data needs both the stored disabled marker and the mct_data_restore_enabled
        // resource flag. setMobileDataEnabled is looked up on ConnectivityManager at run time.
        // Each reflection exception is printed and swallowed, so notification cleanup and
        // delegation still happen.
        if (preferenceManager.isMctDisabled()
                && context.getResources().getBoolean(R.bool.mct_data_restore_enabled)) {
            Method dataMtd;
            try {
                // re-enable mobile data through the hidden ConnectivityManager API
                dataMtd = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled",
                        boolean.class);
                dataMtd.setAccessible(true);
                if (preferenceManager.isMctDisabled()) {
                    dataMtd.invoke(connectivityManager, true);
                    // The marker is cleared only after invoke has returned without throwing.
                    preferenceManager.putString("mct_disabled_data", "false");
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        // Runs before delegation, so notifications are already cancelled when the wrapped handler
        // receives the exception.
        notificationCreator.cancelAll();
        defaultHandler.uncaughtException(thread, exception);
    }

}
