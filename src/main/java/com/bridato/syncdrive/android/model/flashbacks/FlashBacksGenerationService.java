/*
 * IntentService that runs one flashback generation for each received intent on its worker thread.
 * When the generator calls back through the listener, it broadcasts an
 * INTENT_ACTION_FLASHBACK_COMPLETION intent with this service as the context.
 */
package com.bridato.syncdrive.android.model.flashbacks;

import android.content.Intent;

import com.bridato.syncdrive.android.model.application.InjectedIntentService;
import com.bridato.syncdrive.android.model.schedulers.IntentsBuilder;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.ContextWrapperUtil;
import com.minonia.mockable.android.content.IntentFactory;

import javax.inject.Inject;

public class FlashBacksGenerationService extends InjectedIntentService {
    private static final String TAG = FlashBacksGenerationService.class.getSimpleName();
    @Inject
    FlashBacksGenerator flashbacksGenerator;
    @Inject
    Log mLog;
    @Inject
    IntentsBuilder intentsBuilder;
    @Inject
    ContextWrapperUtil contextWrapperUtil;

    public FlashBacksGenerationService() {
        // The name passed to IntentService names its worker thread.
        super("FlashBacksGenerationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time, in arrival order, on the worker thread. The action
        // and type are only logged and do not change what is generated.
        mLog.verboseFormat(TAG, "Flash Back Generation starting");
        mLog.verboseFormat(TAG, "The intent action is " + intent.getAction());
        mLog.verboseFormat(TAG, "The intent type is " + intent.getType());
        flashbacksGenerator.generate(new FlashBacksGenerator.FlashBackListener() {
            @Override
            public final void onFlashBackGenerated() {
                    // broadcast that flashbacks are completed
                Intent flashbacksIntent = IntentFactory.createIntentWithAction("INTENT_ACTION_FLASHBACK_COMPLETION");
                // The callback runs inside generate on the same worker thread, so this broadcast
                // goes out before onHandleIntent returns.
                ContextWrapperUtil.broadcast(FlashBacksGenerationService.this, flashbacksIntent);
            }
        });
    }
}
