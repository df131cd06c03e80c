/*
 * Returns a new NotificationBuilder on each create call, wiring in the injected context, Build and
 * NotificationManager. These are injected into fields, so create works only after injection has
 * run.
 */
package com.minonia.mockable.android.app;

import android.app.NotificationManager;
import android.content.Context;

import com.minonia.mockable.android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NotificationBuilderFactory {
    @Inject
    Build build;
    @Inject
    Context context;
    @Inject
    NotificationManager notificationManager;

    @Inject
    NotificationBuilderFactory() {
    }

    public final NotificationBuilder create() {
        return new NotificationBuilder(context, build, notificationManager);
    }
}
