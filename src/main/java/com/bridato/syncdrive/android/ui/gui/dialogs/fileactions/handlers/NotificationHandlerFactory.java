/*
 * Builds one NotificationHandler per FileAction for the injection framework. Each dependency is
 * held as a Provider and resolved only in create, so each handler gets whatever the providers
 * return at that moment, together with the action it reports on.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers;

import android.content.Context;

import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.handlers.ProgressHandler;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.NotificationFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Makes the NotificationHandler of one file action (DownloadFileAction.execute asks for one).
 */
public final class NotificationHandlerFactory {

    private final Provider<Log> logProvider;

    private final Provider<Context> contextProvider;

    private final Provider<NotificationFactory> notificationFactoryProvider;

    private final Provider<NotificationUtils> notificationUtilsProvider;

    private final Provider<WarningFactory> warningFactoryProvider;

    @Inject
    public NotificationHandlerFactory(Provider<Log> logProvider, Provider<Context> contextProvider,
            Provider<NotificationFactory> notificationFactoryProvider,
            Provider<NotificationUtils> notificationUtilsProvider,
            Provider<WarningFactory> warningFactoryProvider) {
        this.logProvider = logProvider;
        this.contextProvider = contextProvider;
        this.notificationFactoryProvider = notificationFactoryProvider;
        this.notificationUtilsProvider = notificationUtilsProvider;
        this.warningFactoryProvider = warningFactoryProvider;
    }

    /**
     * Typed as ProgressHandler, so callers see only that interface. The action is stored in the
     * handler but is read only by its start log line, and every handler made here posts under the
     * same static id 2.
     */
    public ProgressHandler create(FileAction action) {
        return new NotificationHandler(logProvider.get(), contextProvider.get(),
                notificationFactoryProvider.get(), notificationUtilsProvider.get(),
                warningFactoryProvider.get(), action);
    }
}
