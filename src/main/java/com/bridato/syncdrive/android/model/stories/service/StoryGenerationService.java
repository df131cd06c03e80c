/*
 * Runs story generation when an intent arrives and announces completion by broadcast.
 * onHandleIntent logs the intent's action and type, then hands a listener to the injected
 * StoriesGenerator. When the generator calls onGenerationFinished, an intent with action
 * INTENT_ACTION_STORY_COMPLETION is broadcast, with this service as the context. A StoryException
 * is logged as a warning and its stack trace printed, and the method then returns normally.
 */
package com.bridato.syncdrive.android.model.stories.service;

import android.content.Intent;

import com.bridato.syncdrive.android.model.application.InjectedIntentService;
import com.bridato.syncdrive.android.model.schedulers.IntentsBuilder;
import com.bridato.syncdrive.android.model.stories.StoriesGenerator;
import com.bridato.syncdrive.android.model.stories.exception.StoryException;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.ContextWrapperUtil;
import com.minonia.mockable.android.content.IntentFactory;

import javax.inject.Inject;

public class StoryGenerationService extends InjectedIntentService {

    private final static String logTag = StoryGenerationService.class.getSimpleName();

    @Inject
    Log mLog;

    @Inject
    IntentsBuilder intentsBuilder;

    @Inject
    ContextWrapperUtil contextWrapperUtil;

    @Inject
    StoriesGenerator storiesGenerator;

    public StoryGenerationService() {
        super("StoryGenerationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mLog.debug(logTag, "Story Generation about to start.");
        mLog.debug(logTag, "The intent action  is " + intent.getAction());
        mLog.debug(logTag, "The intent type is " + intent.getType());
        try {
            storiesGenerator.generateStories(new StoriesGenerator.StoryListener() {
                @Override
                public void onGenerationFinished() {
                    // Receivers must match this exact action string to learn that generation
                    // finished. The broadcast is sent only from this callback, not directly from
                    // onHandleIntent.
                    Intent storyGeneratedIntent = IntentFactory.createIntentWithAction("INTENT_ACTION_STORY_COMPLETION");
                    ContextWrapperUtil.broadcast(StoryGenerationService.this, storyGeneratedIntent);
                }
            });
        } catch (StoryException e) {
            mLog.warn(logTag, "There is a problem in Story Generation ->" + e.getMessage());
            e.printStackTrace();
        }
    }
}
