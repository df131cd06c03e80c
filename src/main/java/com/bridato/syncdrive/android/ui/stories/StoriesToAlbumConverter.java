/*
 * Turns stories into playlists. For each story with a valid title, it maps every media item
 * identifier to a DescriptionItem, collects their repository paths into an Intent and hands that
 * Intent to a new-album helper created for the activity. A stored preference flag records whether
 * a first album has already been made; its current value travels with each request, and the flag
 * is set afterwards. Stories whose titles fail validation produce no album; a warning is shown on
 * the activity instead.
 */
package com.bridato.syncdrive.android.ui.stories;

import android.app.Activity;
import android.content.Intent;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.stories.converter.StoryToDescriptionItemConverter;
import com.bridato.syncdrive.android.model.stories.utils.StoryPreferences;
import com.bridato.syncdrive.android.ui.description.visitor.util.StoryVistorUtil;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment;
import com.bridato.syncdrive.android.ui.util.NewAlbumHelperFactory;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.Story;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.IntentFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class converts one or more story from RealTimes SDK into playlist.
 */
@Singleton
public class StoriesToAlbumConverter {

    private static final String logTag = StoriesToAlbumConverter.class.getSimpleName();

    private final StoryToDescriptionItemConverter storyToDescriptionItemConverter;

    private final Log log;

    private final StoryVistorUtil storyVistorUtil;

    private final NewAlbumHelperFactory newAlbumHelperFactory;

    private final IntentFactory intentFactory;

    private final StoryPreferences storyPreferences;

    @Inject
    public StoriesToAlbumConverter(Log log,
            StoryToDescriptionItemConverter storyToDescriptionItemConverter, NewAlbumHelperFactory newAlbumHelperFactory,
            IntentFactory intentFactory, StoryVistorUtil storyVistorUtil, StoryPreferences storyPreferences) {
        this.log = log;
        this.storyToDescriptionItemConverter = storyToDescriptionItemConverter;
        this.newAlbumHelperFactory = newAlbumHelperFactory;
        this.intentFactory = intentFactory;
        this.storyVistorUtil = storyVistorUtil;
        this.storyPreferences = storyPreferences;
    }

    /**
     * Stories are handled in list order, and each story whose title passes validation yields one
     * createAlbum call with toast display on and the fixed source label. With two valid stories on
     * a fresh install, the first is sent with the flag false, the flag is then stored as true, and
     * the second reads and sends true.
     */
    public final void createAlbumsFromStories(List<Story> stories, Activity activity,
            AbstractDataFragment<DescriptionItem> fragment) {
        log.verboseFormat(logTag, "Creating album from a story");
        List<DescriptionItem> descItemList;
        boolean isFistAlbumCreated;
        for (Story story : stories) {
            if (storyVistorUtil.isValidText(story.getTitle())) {
                // Read for every story rather than once before the loop, so a flag set after an
                // earlier story in the same list is seen by later ones.
                isFistAlbumCreated = storyPreferences.getBoolean("story_preference", "FIRST_RT_ALBUM_CREATED");

                log.verboseFormat(logTag, "converting story to DescriptionItems");
                descItemList = new ArrayList<>();
                List<MediaItem> mediaItems = story.getMediaItems();
                // A null or empty media list still leads to an album request, just with an empty
                // path array.
                if (mediaItems != null && !mediaItems.isEmpty()) {
                    for (MediaItem mediaItem : mediaItems) {
                        descItemList.add(
                                storyToDescriptionItemConverter.getDescriptionItemByMediaId(mediaItem.getIdentifier()));
                    }
                }

                createAlbum(descItemList, story.getTitle(), activity, isFistAlbumCreated, true, fragment,
                        "RealTimes");
                // Written only after createAlbum returns, so if album creation throws, the flag
                // stays unset for the next attempt.
                if (!isFistAlbumCreated) {
                    storyPreferences.putBoolean("story_preference", "FIRST_RT_ALBUM_CREATED", true);
                }
            } else {
                storyVistorUtil.showWarning(activity);
            }
        }
    }

    /**
     * Copies each item's repository path into a String array at the same index, then puts the
     * name, paths, toast flag, first-album flag and source label into the Intent under fixed extra
     * keys. A helper made for the activity on every call receives the Intent, the fixed media type
     * string and the fragment. An empty list gives a zero-length path array.
     */
    public final void createAlbum(List<DescriptionItem> descriptionItemList, String albumName, Activity activity,
            boolean isFistAlbumCreated, boolean isToShowToast, AbstractDataFragment<DescriptionItem> fragment,
            String createdFrom) {
        String repoPath;
        String descElement[] = new String[descriptionItemList.size()];
        for (int i = 0; i < descriptionItemList.size(); i++) {
            repoPath = descriptionItemList.get(i).getSingleDescriptionItemRepoPath();
            log.verboseFormat(logTag, "The repo path for DescItem is " + repoPath);
            descElement[i] = repoPath;
        }
        Intent i = IntentFactory.createIntent();
        i.putExtra("playlist_name", albumName);
        i.putExtra("repos_path", descElement);
        i.putExtra("is_to_show_toast", isToShowToast);
        i.putExtra("is_first_album_created", isFistAlbumCreated);
        i.putExtra("AlbumCreatedFrom", createdFrom);
        newAlbumHelperFactory.create(activity).createPlaylistFromIntent(i, "image-video", fragment);
    }

}
