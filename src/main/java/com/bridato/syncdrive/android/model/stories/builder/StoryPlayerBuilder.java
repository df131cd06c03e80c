/*
 * Turns description items or a stored story's media keys into a player story and builds the option
 * map for the story player. buildStory looks file rows up by checksum, while buildStoredStory gets
 * keys from storyStore and looks rows up by repository, parent path and name through
 * queryMediaItem. Both turn the first matching row into a media item and pass the list to
 * createStory, which picks the story type from the event type. The database field is written by
 * both build methods and read by queryMediaItem, so the lookup depends on a build method running
 * first.
 */
package com.bridato.syncdrive.android.model.stories.builder;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.stories.MediaItemBuilder;
import com.bridato.syncdrive.android.model.stories.converter.StoryToDescriptionItemConverter;
import com.bridato.syncdrive.android.model.stories.dataStore.StoryStore;
import com.bridato.syncdrive.android.model.stories.dto.MediaItems;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.sync.dv.provider.VaultDatabase;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.Scene;
import com.altarel.realtimes.Story;
import com.altarel.realtimes.StoryType;
import com.minonia.android.util.Log;
import com.minonia.mockable.com.real.realtimes.StoryFactory;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StoryPlayerBuilder {

    private static final String logTag = StoryPlayerBuilder.class.getSimpleName();

    private final Log log;

    private final VaultDatabase vaultDatabase;

    /**
     * Assigned the vault's readable database at the start of each build method and read by
     * queryMediaItem. Because the class is a singleton, this value is shared across calls.
     */
    private SQLiteDatabase database;

    private final AuthenticationStorage authenticationStorage;

    private final DataStorage dataStorage;

    private final NabUtil nabUtil;

    private final StoryFactory storyFactory;

    private final StoryStore storyStore;

    private final MediaItemBuilder mediaItemBuilder;

    private StoryToDescriptionItemConverter converter;

    @Inject
    public StoryPlayerBuilder(Log log, VaultDatabase vaultDatabase, NabUtil nabUtil,
            DataStorage dataStorage, StoryFactory storyFactory, MediaItemBuilder mediaItemBuilder,
            StoryStore storyStore, StoryToDescriptionItemConverter converter, AuthenticationStorage authenticationStorage) {
        this.log = log;
        this.vaultDatabase = vaultDatabase;
        this.nabUtil = nabUtil;
        this.dataStorage = dataStorage;
        this.storyFactory = storyFactory;
        this.mediaItemBuilder = mediaItemBuilder;
        this.storyStore = storyStore;
        this.converter = converter;
        this.authenticationStorage = authenticationStorage;
    }

    /**
     * Builds a story from the items that resolve by checksum and returns null when none resolve.
     * Items with a null checksum or no matching row are skipped, so the story may hold fewer items
     * than were passed in.
     */
    public final Story buildStory(List<DescriptionItem> items, String theme, int eventType) {
        Story story = null;
        log.debug(logTag, "Constructing a story to Play with Real Networks");
        database = vaultDatabase.getReadableDatabase();
        List<MediaItem> mediaItems = new ArrayList<>();
        // Zeroes the skipped count so that getMediaItemCount reports only the items skipped during
        // this call.
        mediaItemBuilder.resetSkippedCount();
        for (DescriptionItem item : items) {
            MediaItem mediaItem = null;
            Cursor curItem = null;
            String checkSum = item.getChecksum();
            if (checkSum != null) {
                // Reads rows of the file table whose checksum equals the item's. If several rows
                // share a checksum, only the first row returned is used.
                curItem = database.query("file", MediaItemBuilder.mediaColumns, "checksum=?", new String[]{checkSum}, null, null, null);
            }
            // A null cursor means no query ran. Both branches close a non-null cursor.
            if (curItem != null && curItem.getCount() > 0) {
                curItem.moveToFirst();
                mediaItem = mediaItemBuilder.buildMediaItem(curItem, false, true);
                curItem.close();
            } else if (curItem != null) {
                curItem.close();
            }
            if (mediaItem != null) {
                mediaItems.add(mediaItem);
            }
        }
        story = createStory(theme, eventType, mediaItems);
        return story;
    }


    /**
     * Returns the media item builder's skipped count, not the number of items built. buildStory
     * resets the count first, but buildStoredStory does not, so after buildStoredStory the value
     * also includes earlier skips.
     */
    public final int getMediaItemCount(){
         return mediaItemBuilder.getSkippedCount();
    }

    /**
     * Rebuilds a saved story from its uuid, taking media keys, theme and scenes from storyStore.
     * Keys that fail to decode or match no row are dropped. If none resolve, the result is null
     * and no theme or scenes are applied.
     */
    public final Story buildStoredStory(String uuid, int eventType, String theme) {
        Story story = null;
        log.debug(logTag, "Constructing a story to Play with Real Networks");
        database = vaultDatabase.getReadableDatabase();
        List<MediaItems> items = storyStore.getMediaItems(uuid);
        List<MediaItem> mediaItems = new ArrayList<>();
        if (!items.isEmpty()) {
            for (MediaItems item : items) {
                MediaItem mediaItem = null;
                Cursor curItem = queryMediaItem(item);
                if (curItem != null && curItem.getCount() > 0) {
                    curItem.moveToFirst();
                    mediaItem = mediaItemBuilder.buildMediaItem(curItem, false, true);
                    curItem.close();
                } else if (curItem != null) {
                    curItem.close();
                }
                if (mediaItem != null) {
                    mediaItems.add(mediaItem);
                }
            }
        }
        story = createStory(theme, eventType, mediaItems);
        if (story != null) {
            // The stored theme replaces the theme argument that createStory passed to the factory.
            story.setTheme(storyStore.getTheme(uuid));
            List<Scene> scenes = storyStore.getScenes(uuid);
            // An empty scene list leaves the factory's scene selection as it was.
            if (!scenes.isEmpty()) {
                story.setSelectedScenes(scenes);
            }
        }
        return story;
    }

    /**
     * Returns null for an empty list without calling the factory. Event type 0 maps to AD_HOC, 1
     * to HOME_EVENT, 2 to AWAY_EVENT and 3 to TRIP_EVENT; any other value leaves the type null.
     */
    @Nullable
    private Story createStory(String theme, int eventType, List<MediaItem> mediaItems) {
        Story story = null;
        if (!mediaItems.isEmpty()) {
            StoryType storyType = null;
            if (1 == eventType) {
                storyType = StoryType.HOME_EVENT;
            } else if (2 == eventType) {
                storyType = StoryType.AWAY_EVENT;
            } else if (3 == eventType) {
                storyType = StoryType.TRIP_EVENT;
            } else if (eventType == 0) {
                storyType = StoryType.AD_HOC;
            }
            story = StoryFactory.createStory(storyType, mediaItems, theme);
            // Hero items are auto-selected from all items for every type except AD_HOC, including
            // a null type. For example, 5 media items give autoSelectHeroItems(5).
            if (StoryType.AD_HOC != storyType) {
                story.autoSelectHeroItems(mediaItems.size());
            }
        }
        return story;
    }

    /**
     * Splits the item's name into the three key parts through the converter and queries the file
     * table. An UnsupportedEncodingException yields a null cursor, which buildStoredStory treats
     * as no match.
     */
    private Cursor queryMediaItem(MediaItems item) {
        Cursor cursor = null;
        String mediaId = item.getName();
        String[] args = null;
        try {
            args = converter.encodeKeyParts(mediaId);
            cursor = database.query("file", MediaItemBuilder.mediaColumns, "repository=? and parentPath=? and name=?", args, null, null, null);
        } catch (UnsupportedEncodingException e) {
            //Nothing to do here,cursor is returned null
        }

        return cursor;
    }

    /**
     * Creates two directories under the storage root's DCIM folder and returns the player options.
     * With root /sdcard the paths are /sdcard/DCIM/realtimes and
     * /sdcard/DCIM/CarrierSavedNoMediaFile.
     */
    @NonNull
    public final Map<String, Object> getStoryOptions(boolean runStoryInAutoPlayMode) {
        final File mediaPath = new File(dataStorage.getRootPath() + "/" + Environment.DIRECTORY_DCIM + "/realtimes");
        // The result of mkdirs is ignored, so an existing directory is kept and a failed path
        // still goes into the map. Passing false as ownerOnly applies write and read to all users,
        // not just the owner.
        mediaPath.mkdirs();
        mediaPath.setWritable(true, false);
        mediaPath.setReadable(true, false);
        mediaPath.setExecutable(true);

        final File noMediaPath = new File(dataStorage.getRootPath() + "/" + Environment.DIRECTORY_DCIM + "/CarrierSavedNoMediaFile");
        noMediaPath.mkdirs();
        noMediaPath.setWritable(true, false);
        noMediaPath.setReadable(true, false);
        noMediaPath.setExecutable(true);

        // The subscriber number, account id and email are fetched again on each call. The
        // directories go in as File objects, and the autoplay flag follows the argument.
        Map<String, Object> options = new HashMap<>();
        options.put("option_subscriber_id", nabUtil.getProvisionedMDN());
        options.put("option_account_persistent_id", authenticationStorage.getDvUserUid());
        options.put("option_saved_videos_directory", mediaPath);
        options.put("option_story_media_directory", noMediaPath);
        options.put("option_generate_thumbnail", true);
        options.put("option_subscriber_email", nabUtil.getEmailAddress());
        options.put("option_story_auto_play_mode", runStoryInAutoPlayMode);
        return options;
    }
}
