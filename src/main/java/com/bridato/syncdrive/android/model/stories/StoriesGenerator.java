/*
 * Runs the story SDK over the vault media and reconciles its output with the stored stories.
 * generateStories wires the injected MediaItemProvider and a MyStoryConsumer into the
 * StoryBuilder, which fills a shared map keyed by story identifier. Once createStories returns,
 * stories with fewer than five hero items are dropped. Surviving stories already in the store are
 * saved again, and new ones are inserted and may trigger a notification. Stored ids missing from
 * the surviving set are deleted. The listener is told only after all store calls finish; a
 * StoryException from the store ends the run before that.
 */
package com.bridato.syncdrive.android.model.stories;

import com.bridato.syncdrive.android.model.stories.dataStore.StoryStore;
import com.bridato.syncdrive.android.model.stories.exception.StoryException;
import com.bridato.syncdrive.android.model.stories.utils.StoryPreferences;
import com.bridato.syncdrive.android.model.util.StoriesNotificationHandler;
import com.altarel.realtimes.MediaItemProvider;
import com.altarel.realtimes.Story;
import com.altarel.realtimes.StoryBuilder;
import com.altarel.realtimes.StoryConsumer;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StoriesGenerator {

	private static final String LOG_TAG = StoriesGenerator.class
			.getSimpleName();
	private final MediaItemProvider mediaItemProvider;
	private final StoryBuilder storyBuilder;
	private final StoryStore storyStore;
	private final Log log;
	private final StoriesNotificationHandler notificationHandler;
    private final Analytics analytics;
	/**
	 * Minimum handed to the StoryBuilder; filterValidStories applies the same number, written as a
	 * literal, to hero items.
	 */
	private final int MIN_MEDIA_ITEM_PER_STORY = 5;
	/**
	 * Upper bound passed to autoSelectHeroItems for each created story.
	 */
	private final int MAX_HERO_ITEM_COUNT = 50;

	private final StoryPreferences storyPreferences;

	@Inject
	public StoriesGenerator(MediaItemProvider mediaItemProvider,
			StoryBuilder storyBuilder, StoryStore storyStore, Log log,
			StoriesNotificationHandler notificationHandler, Analytics analytics,
			StoryPreferences storyPreferences) {
		this.mediaItemProvider = mediaItemProvider;
		this.storyBuilder = storyBuilder;
		this.storyStore = storyStore;
		this.log = log;
		this.notificationHandler = notificationHandler;
        this.analytics = analytics;
		this.storyPreferences = storyPreferences;
	}

	public final void generateStories(final StoryListener listener) throws StoryException {
		final Map<String, Story> generatedStories = new HashMap<String, Story>();
		storyBuilder.setMediaItemProvider(mediaItemProvider);
		storyBuilder.setMinMediaItemsPerStory(MIN_MEDIA_ITEM_PER_STORY);

		// The consumer writes into generatedStories, which is read right after createStories
		// returns, so only stories delivered by then are counted.
		storyBuilder.setStoryConsumer(new MyStoryConsumer(generatedStories));

		storyBuilder.createStories();

		log.verboseFormat(LOG_TAG, "Stories Genered by Real SDK->"
				+ generatedStories.size(), new Object[] {});

		final Map<String, Story> validGeneratedStories = filterValidStories(generatedStories);

		log.verboseFormat(LOG_TAG,
				"Number of Stories that passed the validation are ->"
						+ validGeneratedStories.size(), new Object[] {});

		// Ids are read before any insert, so saveAndNotifyStories and deleteRemovedStories compare
		// against the same pre-run state.
		final List<String> persistedStories = storyStore.getStoryIds();

		saveAndNotifyStories(validGeneratedStories, persistedStories);

		// Runs after saving, against the validated set. A stored story that the SDK produced again
		// but that failed the hero check is therefore deleted.
		deleteRemovedStories(validGeneratedStories, persistedStories);

        listener.onGenerationFinished();
	}

	/**
	 * Keeps only stories with at least five hero items; a null or empty input gives an empty map,
	 * never null.
	 */
	private static Map<String, Story> filterValidStories(
			Map<String, Story> generatedStories) {

		Map<String, Story> validGeneratedStories = new HashMap<String, Story>();

		if ((generatedStories == null) || (generatedStories.isEmpty())) {
			return validGeneratedStories;
		}

		for (Map.Entry<String, Story> singleStory : generatedStories.entrySet()) {
			Story story = singleStory.getValue();
			if ((story.getHeroItems() != null)
					&& (story.getHeroItems().size() >= 5)) {
				validGeneratedStories.put(singleStory.getKey(), story);
			}
		}

		return validGeneratedStories;
	}

	/**
	 * Splits stories by whether the id is already stored: new stories are inserted, known ones
	 * saved again, and analytics reports only the new count. New stories are sorted by start date
	 * and the last one, with the latest start, is the one notified. The running count in
	 * preferences grows by the number of new stories, so a stored 3 plus 2 new gives 5. The
	 * notification is shown only while FIRST_STORY_NOTIFICATION reads false.
	 */
	private void saveAndNotifyStories(Map<String, Story> validGeneratedStories,
			List<String> persistedStories) throws StoryException {
		List<Story> latestStories = new ArrayList<Story>();
		List<Story> staleStories = new ArrayList<Story>();

		for (Map.Entry<String, Story> singleStory : validGeneratedStories
				.entrySet()) {
			if (!persistedStories.contains(singleStory.getKey())) {
				latestStories.add(singleStory.getValue());
			} else {
				staleStories.add(singleStory.getValue());
			}
		}

		Map<String, String> storyDetails = new HashMap<String, String>();
        storyDetails.put("Method", "Real Networks SDK");
        storyDetails.put("Number of Stories", String.valueOf(latestStories.size()));
        analytics.trackEventWithParams("Story Generated", storyDetails);

		storyStore.insertStories(latestStories);
		storyStore.saveStories(staleStories);

		if ((latestStories != null) && (!latestStories.isEmpty())) {
			Collections.sort(latestStories, new StoryComparator());
			Story story = latestStories.get(latestStories.size() - 1);
			int storiesNotificationSize = latestStories.size();
			String storyId = story.getIdentifier();

			int createdPreviousSize = storyPreferences.getInt("story_preference",
					"STORIES_NOTIFICATION_SIZE", 0);
			storyPreferences.putString("story_preference",
					"STORIES_NOTIFICATION_ID", storyId);

			storyPreferences.putInt("story_preference",
					"STORIES_NOTIFICATION_SIZE",
					(createdPreviousSize + storiesNotificationSize));

			if (!storyPreferences
					.getBoolean("story_preference", "FIRST_STORY_NOTIFICATION")) {
				notificationHandler.handleStory(story, storiesNotificationSize);
			}
		}
	}

	/**
	 * Orders by start date ascending and places stories without a start date before those with
	 * one; two missing dates compare equal.
	 */
	static class StoryComparator implements Comparator<Story> {

		@Override
		public int compare(Story s1, Story s2) {
			if ((s1.getStartDate() != null) && (s2.getStartDate() != null)) {
				return s1.getStartDate().compareTo(s2.getStartDate());
			}
			if (s1.getStartDate() != null) {
				return 1;
			}
			if (s2.getStartDate() != null) {
				return -1;
			}
			return 0;
		}

	}

	/**
	 * needToInsert holds the validated stories, and any stored id not among its keys is deleted.
	 * The store is not called when there is nothing to delete.
	 */
	private void deleteRemovedStories(Map<String, Story> needToInsert,
			List<String> storedStories) throws StoryException {

		List<String> needToDelete = new ArrayList<String>();

		Set<String> needToInsertKeys = needToInsert.keySet();

		for (String singleStory : storedStories) {
			if (!needToInsertKeys.contains(singleStory)) {
				needToDelete.add(singleStory);
			}
		}
		if (!needToDelete.isEmpty()) {
			storyStore.deleteStories(needToDelete);
		}
	}

	class MyStoryConsumer implements StoryConsumer {

		private final Map<String, Story> createdStories;

		MyStoryConsumer(final Map<String, Story> createdStories) {
			this.createdStories = createdStories;
		}

		@Override
		public void onStoryCreationStarted(final StoryBuilder builder) {
			log.verboseFormat(LOG_TAG, "Story creating started",
					new Object[] {});
		}

		/**
		 * Hero items are selected before the story is put in the map. If that or anything else
		 * here throws, the exception is logged and the story is left out.
		 */
		@Override
		public void onStoryCreated(final StoryBuilder builder, final Story story) {
			try {
				log.verboseFormat(LOG_TAG,
						"Story has been created with Story Id"
								+ story.getIdentifier(), new Object[] {});
				story.autoSelectHeroItems(MAX_HERO_ITEM_COUNT);
				createdStories.put(story.getIdentifier(), story);
			} catch (Exception e) {
				log.verboseWithThrowable(
						LOG_TAG,
						"Error from Real Sdk while generating stories...", e,
						new Object[] {});
			}

		}

		@Override
		public void onStoryCreationCompleted(final StoryBuilder builder) {
			log.verboseFormat(LOG_TAG, "Story creation has been completed",
					new Object[] {});

		}
	}
	public interface StoryListener {
		void onGenerationFinished();
	}
}
