/*
 * Persists story results into StoryStore and then hands the stories to StoryUploader.
 * handleResponse does both on a new thread from the injected factory. handleStory stores a single
 * story on the caller's thread and also renames it. Storing a story means saving its title and
 * theme first, then reconciling its saved scenes against the story's selected scenes by media item
 * identifier.
 */
package com.bridato.syncdrive.android.model.stories.responseHandler;

import com.bridato.syncdrive.android.model.stories.dataStore.StoryStore;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.Scene;
import com.altarel.realtimes.Story;
import com.altarel.realtimes.Theme;
import com.minonia.android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StoryPlayerResponseHandler {
    private final Log log;
    private final StoryStore storyStore;
    private final ThreadFactory threadFactory;
    private final StoryUploader storyUploader;

    @Inject
    public StoryPlayerResponseHandler(Log log, StoryStore storyStore, StoryUploader storyUploader,
            ThreadFactory threadFactory) {
        this.log = log;
        this.storyStore = storyStore;
        this.storyUploader = storyUploader;
        this.threadFactory = threadFactory;
    }

    /**
     * Create a new thread to handle the stories
     */
    public final void handleResponse(final List<Story> stories, final boolean handle, final boolean actionUpload){
        // The work runs off the calling thread, and the method returns once the thread is started;
        // the upload runs whether or not the stories were stored.
        final Thread thread = threadFactory.newThread(new Runnable() {
            @Override
            public void run() {
                if (actionUpload) {
                    // handle is passed as updateStories' actionUpload flag, so scenes and themes
                    // are stored only when both actionUpload and handle are true.
                    updateStories(stories, handle);
                }
                storyUploader.uploadStories(stories);
            }
        });
                thread.start();
        }

    /**
     * Update the scene for each story
     */
    final void updateStories(List<Story> stories, boolean actionUpload) {
        if(actionUpload){
            for (final Story story : stories) {
                saveTheme(story);
                updateScenes(story);
            }
        }
    }

    private void updateScenes(Story story) {
        log.verboseFormat("StoryResponseHandler", "Updating the Scenes for a story");
        final String id = story.getIdentifier();

        List<Scene> newScenes = story.getSelectedScenes();
        // getScenes must return a non-null list; an empty one means nothing is stored yet, so
        // every selected scene is written with updateScene.
        List<Scene> oldScenes = storyStore.getScenes(id);
        List<String> selectedIdsFromDb = new ArrayList<String>();


        if (oldScenes.size() <= 0){
            for (final Scene scene : newScenes) {
                storyStore.updateScene(id, scene);
            }
        } else {
            for (final Scene selectedScene : newScenes) {
                final MediaItem selectedItem = selectedScene.getMediaItem();
                selectedIdsFromDb.add(selectedItem.getIdentifier());
            }

            // Example: stored scenes hold media A and B, and the selected scenes hold B and C. B
            // is passed to insertScene, A goes to deleteScene, and addMissingScenes then writes C.
            for (final Scene scene : oldScenes) {
                final MediaItem item = scene.getMediaItem();

                if (selectedIdsFromDb.contains(item.getIdentifier())) {
                    storyStore.insertScene(id, scene);
                } else {
                    storyStore.deleteScene(id, scene);
                }
            }

            addMissingScenes(newScenes, id);
        }

    }

    private void saveTheme(Story story){
        log.verboseFormat("StoryResponseHandler", "Saving a theme for a story");
        final String id = story.getIdentifier();
        final String title = story.getTitle();
        final Theme theme = story.getTheme();
        storyStore.setStoryTheme(id, title, theme);
    }

    public final void handleStory(final Story story) {
        saveTheme(story);
        updateScenes(story);

        log.verboseFormat("StoryResponseHandler", "Saving a theme for a story");
        final String id = story.getIdentifier();
        final String title = story.getTitle();

        // Only a non-empty title triggers a rename; saveTheme above has already stored the title.
        if (!story.getTitle().isEmpty()) {
            storyStore.renameStory(id, title);
        }
    }

    private void addMissingScenes(final List<Scene> newScenes, final String storyId){
        // Re-reads the stored scenes rather than reusing the caller's list, then writes each
        // selected scene whose media identifier is absent from that fresh list.
        List<Scene> oldScenes = storyStore.getScenes(storyId);
        List<String> selectedIdsFromDb = new ArrayList<String>();
        for (final Scene selectedScene : oldScenes){
            final MediaItem selectedItem = selectedScene.getMediaItem();
            selectedIdsFromDb.add(selectedItem.getIdentifier());
        }
        for (final Scene scene : newScenes){
            final MediaItem selectedItem = scene.getMediaItem();
            if (!selectedIdsFromDb.contains(selectedItem.getIdentifier())) {
                storyStore.updateScene(storyId, scene);
            }
        }
    }
}
