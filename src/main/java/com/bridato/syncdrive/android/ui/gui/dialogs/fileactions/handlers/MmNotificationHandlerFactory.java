/*
 * Builds MmNotificationHandler instances for the injection framework, which calls the @Inject
 * constructor with one Provider per dependency. The providers are kept and resolved only inside
 * create, so the log, context, notification factory and notification utilities are looked up each
 * time a handler is made.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers;

import android.content.Context;

import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.NotificationFactory;
import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Makes the restore's MmNotificationHandler (RestoreTaskListenerImpl takes one).
 */
public final class MmNotificationHandlerFactory {

    private final Provider<Log> logProvider;

    private final Provider<Context> contextProvider;

    private final Provider<NotificationFactory> notificationFactoryProvider;

    private final Provider<NotificationUtils> notificationUtilsProvider;

    @Inject
    public MmNotificationHandlerFactory(Provider<Log> logProvider, Provider<Context> contextProvider,
            Provider<NotificationFactory> notificationFactoryProvider,
            Provider<NotificationUtils> notificationUtilsProvider) {
        this.logProvider = logProvider;
        this.contextProvider = contextProvider;
        this.notificationFactoryProvider = notificationFactoryProvider;
        this.notificationUtilsProvider = notificationUtilsProvider;
    }

    /**
     * Each handler made here has its own notification and service flag, but NOTIFICATION_ID and
     * foregroundNotification are static, so all handlers share them.
     */
    public MmNotificationHandler create() {
        return new MmNotificationHandler(logProvider.get(), contextProvider.get(),
                notificationFactoryProvider.get(), notificationUtilsProvider.get());
    }
}
