/*
 * Decides on each check whether to show a story notification or to schedule another random stories
 * alarm. It reads the stored story id and story count from StoryPreferences, looks the story up in
 * StoryStore and keeps the result in currentStory. The notification needs both a story that was
 * found and a count above zero; otherwise the alarm is scheduled.
 */
package com.bridato.syncdrive.android.model.util.sync;

import com.bridato.syncdrive.android.model.gui.description.dto.StoryDescriptionItem;
import com.bridato.syncdrive.android.model.stories.dataStore.StoryStore;
import com.bridato.syncdrive.android.model.stories.utils.StoryPreferences;
import com.bridato.syncdrive.android.model.util.StoriesNotificationHandler;
import com.bridato.syncdrive.android.model.util.alarms.AlarmSchedulerUtil;
import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StoriesNotificationUtil {

	final private StoriesNotificationHandler notificationHandler;
	final private AlarmSchedulerUtil alarmSchedulerUtil;
	final private StoryPreferences storyPreferences;
	final private StoryStore storyStore;
	final private Log log;

	/**
	 * Overwritten on every checkForNewStories call with the lookup result, which may be null.
	 */
	private StoryDescriptionItem currentStory;

	@Inject
	public StoriesNotificationUtil(final Log log, AlarmSchedulerUtil alarmSchedulerUtil, StoryStore storyStore, StoryPreferences storyPreferences, StoriesNotificationHandler notificationHandler) {
		this.log = log;
		this.storyStore = storyStore;
		this.alarmSchedulerUtil = alarmSchedulerUtil;
		this.storyPreferences = storyPreferences;
		this.notificationHandler = notificationHandler;
	}

	public final void checkForNewStories() {
		String storyPath = storyPreferences.getString("story_preference", "STORIES_NOTIFICATION_ID");
		// The count defaults to 0 when unset, which sends the call to the alarm branch.
		int storySize = storyPreferences.getInt("story_preference", "STORIES_NOTIFICATION_SIZE", 0);
		currentStory = storyStore.getStoryDescriptionById(storyPath);

		log.verboseFormat("StoriesNotificationUtil", "checkIfNewStoriesAvailableForPastWeek : storySize : %d", storySize);

		if(currentStory != null && storySize > 0) {
			notificationHandler.showStoryNotification(currentStory, storySize);
		} else {
			alarmSchedulerUtil.scheduleRandomStoriesAlarm();
		}
	}
}
