/*
 * Entry point for the in-app rating and analytics component. It passes session, client and user
 * ids to the shared GlobalInfo, event names to AppEventManager, and settings to ConfigManager.
 * Rating-feedback uploads and a one-time removal of the task-queue file run on threads from the
 * injected ThreadFactory. A failed upload is kept in the config and resent on the next trackEvent
 * call. Most config changes read the current config, modify it, stamp the update time and write it
 * back.
 */
package com.bridato.syncdrive.android.model.appenrich;

import android.content.Context;

import com.bridato.syncdrive.android.model.appenrich.appevent.AppEventManager;
import com.bridato.syncdrive.android.model.appenrich.config.ConfigManager;
import com.bridato.syncdrive.android.model.appenrich.http.AppenrichHttpClient;
import com.bridato.syncdrive.android.model.appenrich.info.DeviceInfo;
import com.bridato.syncdrive.android.model.appenrich.utils.DateUtils;
import com.minonia.android.util.Log;

import java.io.File;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class Appenrich {

	private final AppenrichActivityLifecycleManager activityLifecycleManager;
    private final ConfigManager configManager;
    private final AppEventManager appEventManager;
    private final GlobalInfo globalInfo;
    private final DeviceInfo deviceInfo;
    private final Log log;
	private final Provider<AppenrichHttpClient> httpClientProvider;
    private final ThreadFactory threadFactory;

	@Inject
	public Appenrich(
			GlobalInfo globalInfo,
			AppenrichActivityLifecycleManager activityLifecycleManager,
			AppEventManager appEventManager,
			ConfigManager configManager,
			DeviceInfo deviceInfo,
			Log log,
			Provider<AppenrichHttpClient> httpClientProvider,
			ThreadFactory threadFactory) {
        this.globalInfo = globalInfo;
        this.activityLifecycleManager = activityLifecycleManager;
        this.configManager = configManager;
        this.appEventManager = appEventManager;
        this.deviceInfo = deviceInfo;
        this.log = log;
		this.httpClientProvider = httpClientProvider;
        this.threadFactory = threadFactory;
    }

    /**
     * On a new thread, removes the sync_task_queue file from the app files directory unless the
     * config flag says that was already done, then sets that flag with a fresh update time.
     */
    public final void deleteTaskQueueFile(final Context context) {
        threadFactory.newThread(new Runnable() {

            @Override
            public void run() {
                log.debug("AppEnrich", "Checking if task queue file is deleted from device");
                if (!configManager.getConfig().isTaskQueueFileDeleted()) {
                    log.debug("AppEnrich", "Checking if task queue file exists on device");
                    File taskQueueFile = new File(context.getFilesDir(), "sync_task_queue");
                    if (taskQueueFile.exists()) {
                        log.debug("AppEnrich", "File found on device, removing...");
                        taskQueueFile.delete();
                    } else {
                        log.debug("AppEnrich", "File not found on device");
                    }

                    // The flag is set whether or not the file existed or delete() returned true,
                    // so later calls only log and return.
                    configManager.setConfig(configManager.getConfig().setTaskQueueFileDeleted(true).setLastUpdateTime(DateUtils.currentTime()));
                } else {
                    log.debug("AppEnrich", "Task queue file already deleted from device");
                }
            }
        }).start();
    }

    public final void setSessionId(String sessionId) {
        globalInfo.setSessionId(sessionId);
    }

    public final void setRatingLogic(String ratingLogic) {
        configManager.setConfig(configManager.getConfig().setRatingLogic(ratingLogic).setLastUpdateTime(DateUtils.currentTime()));
    }

    /**
     * A second call with the same id changes nothing. A null argument throws NullPointerException
     * at equals, while a null stored id counts as different.
     */
    public final void updateSessionId(String userId) {
        String oldUserId = globalInfo.getUserId();

        // A different user resets the re-authentication flag
        boolean isNewLogin = !userId.equals(oldUserId);
        if (isNewLogin) {
            configManager.setReAuthRequired(false);
            globalInfo.setUserId(userId);
        }
    }

    public final void setClientId(String clientId) {
        globalInfo.setClientId(clientId);
    }

    /**
     * Any feedback left over from a failed upload is resent before the event is recorded, so event
     * tracking also acts as the retry trigger.
     */
    public final void trackEvent(String eventType) {
        retryPendingFeedback();
    	appEventManager.recordEvent(eventType);
    }

	/**
	 * The caller gets no result because the upload runs on its own thread. A false reply or any
	 * exception stores the comment in the config as the message to resend, and
	 * retryPendingFeedback picks it up on the next trackEvent.
	 */
	public final void uploadRatingFeedback(final String comment) {
        threadFactory.newThread(new Runnable() {

			@Override
			public void run() {
				log.debug("AppEnrich", "Performing RatingFeedback upload...");
				log.debug("AppEnrich", "comment: " + comment);
				try {
					boolean result = httpClientProvider.get()
                            .sendFeedback(comment, DateUtils.currentTime());

					if (result) {
						log.debug("AppEnrich", "RatingFeedback uploaded to server");
					} else {
                        configManager.setConfig(configManager.getConfig().setFeedbackMessageToResend(comment).setLastUpdateTime(DateUtils.currentTime()));
						log.debug("AppEnrich", "Failed to post feedback");
					}
				} catch (Exception e) {
                    configManager.setConfig(configManager.getConfig().setFeedbackMessageToResend(comment).setLastUpdateTime(DateUtils.currentTime()));

					log.verboseWithThrowable("AppEnrich", "Post feedback exception", e);
				}
			}

        }).start();
    }

    /**
     * Forwards the raw arguments straight to refreshCounts, bypassing trackEvent, so no feedback
     * retry happens here.
     */
    public final void trackAppEvents(String...args) {
        appEventManager.refreshCounts(args);
    }

    public final void setDeviceInfoEnabled(boolean enabled) {
        deviceInfo.uploadDeviceInfo(enabled);
    }

    /**
     * Clears the pending message before re-uploading it, so a second trackEvent during the upload
     * finds nothing and starts no duplicate. If this upload fails too, uploadRatingFeedback stores
     * the message again. synchronized makes the read-and-clear atomic against other calls of this
     * method.
     */
    private synchronized void retryPendingFeedback() {
        String feedbackText = configManager.getConfig().getFeedbackMessageToResend();
        // Text that is whitespace only counts as nothing pending and stays in the config.
        if (feedbackText != null && !feedbackText.trim().isEmpty()) {

            log.debug("AppEnrich", "Found feedback for send retry");
            configManager.setConfig(configManager.getConfig().removeFeedbackMessageToResend().setLastUpdateTime(DateUtils.currentTime()));

            uploadRatingFeedback(feedbackText);
        }
    }

    /**
     * Only action codes 4 and 8 map to events, NEW_ALBUM and ADD_PICTURE_TO_ALBUM; any other code
     * is ignored. Both go through trackEvent, so they also trigger the feedback retry.
     */
    public final void trackAlbumAction(int action) {
        switch (action) {
            case 4:
                trackEvent("NEW_ALBUM");
                break;
            case 8:
                trackEvent("ADD_PICTURE_TO_ALBUM");
                break;
            default:
                break;
        }
    }
}
