/*
 * Builds the Intents that start two generation services and the PendingIntents that fire four
 * broadcast receivers, each aimed at an explicit component class in the injected context. The
 * service methods return a plain Intent that the caller starts itself. The broadcast methods wrap
 * their Intent in a broadcast PendingIntent that can be handed to an alarm, such as one set
 * through AlarmScheduler.
 */
package com.bridato.syncdrive.android.model.schedulers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.bridato.syncdrive.android.model.flashbacks.FlashBacksGenerationService;
import com.bridato.syncdrive.android.model.stories.service.StoryGenerationService;
import com.bridato.syncdrive.android.model.util.FlashBackReGenerateBroadCast;
import com.bridato.syncdrive.android.model.util.StorageFullNotificationBroadcast;
import com.bridato.syncdrive.android.model.util.StorageUpgradeNotificationBroadCast;
import com.bridato.syncdrive.android.model.util.StoriesNotificationBroadCast;
import com.minonia.mockable.android.app.PendingIntentFactory;
import com.minonia.mockable.android.content.IntentFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class IntentsBuilder {
    private final Context context;
    private final PendingIntentFactory pendingIntentFactory;
    /**
     * All four broadcast PendingIntents use this same request code and pass flags of 0, so the
     * only thing that tells them apart is the receiver class in their Intent.
     */
    private final int requestCode = 234324243;
    private final IntentFactory intentFactory;

    @Inject
    public IntentsBuilder(Context context, PendingIntentFactory pendingIntentFactory, IntentFactory
            intentFactory) {
        this.context = context;
        this.pendingIntentFactory = pendingIntentFactory;
        this.intentFactory = intentFactory;
    }

    /**
     * Returns the Intent without starting it; the caller decides whether and when the service
     * runs.
     */
    public final Intent createFlashBacksServiceIntent() {
        return IntentFactory.createIntentForClass(context, FlashBacksGenerationService.class);
    }

    /**
     * Each broadcast builder creates a fresh Intent on every call, so repeated calls describe the
     * same target class, request code and flags.
     */
    public final PendingIntent createFlashBackReGenerateBroadcast() {
        Intent storiesIntent = IntentFactory.createIntentForClass(context,
                FlashBackReGenerateBroadCast.class);
        return PendingIntentFactory.createBroadcastIntent(context, requestCode, storiesIntent, 0);
    }

    public final Intent createStoryServiceIntent() {
        return IntentFactory.createIntentForClass(context, StoryGenerationService.class);
    }

    public final PendingIntent createStoriesNotificationBroadcast() {
        Intent storiesIntent = IntentFactory.createIntentForClass(context,
                StoriesNotificationBroadCast.class);
        return PendingIntentFactory.createBroadcastIntent(context, requestCode, storiesIntent, 0);
    }

    public final PendingIntent createStorageUpgradeNotificationBroadcast() {
        Intent storiesIntent = IntentFactory.createIntentForClass(context,
                StorageUpgradeNotificationBroadCast.class);
        return PendingIntentFactory.createBroadcastIntent(context, requestCode, storiesIntent, 0);
    }

    public final PendingIntent createStorageFullNotificationBroadcast() {
        Intent storiesIntent = IntentFactory.createIntentForClass(context,
                StorageFullNotificationBroadcast.class);
        return PendingIntentFactory.createBroadcastIntent(context, requestCode, storiesIntent, 0);
    }
}
