/*
 * Builds the Intents that open screens from description items: song and album lists, timeline
 * grids, a warning screen and a web page. Each method creates the Intent through the injected
 * IntentFactory for a fixed activity class and fills it with string-keyed extras or a Bundle.
 * Nothing is started here; each Intent is returned for the caller to launch. The four
 * collaborators are final and set once by the constructor, so the singleton holds no state that
 * changes between calls.
 */
package com.bridato.syncdrive.android.ui.description.visitor.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.TimeLineDescriptionItem;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.WebPageActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ArtistViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.GridActivity;
import com.bridato.syncdrive.android.ui.gui.activities.SongsActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.BundleFactory;
import com.minonia.mockable.android.text.TextUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class IntentBuilder implements Constants {
    private final IntentFactory intentFactory;
    private final ApiConfigManager apiConfigManager;
    private final BundleFactory bundleFactory;
    private final TextUtils textUtils;

    @Inject
    public IntentBuilder(IntentFactory intentFactory, ApiConfigManager apiConfigManager,
                         BundleFactory bundleFactory, TextUtils textUtils) {
        this.intentFactory = intentFactory;
        this.apiConfigManager = apiConfigManager;
        this.bundleFactory = bundleFactory;
        this.textUtils = textUtils;
    }

    @NonNull
    public final Intent createSongsIntent(SongGroupsDescriptionItem songGroupsDescirptionItem, Activity activity, int itemGroupBy, String groupUid) {
        Intent intent = intentFactory.createIntentForClass(activity, SongsActivity.class);
        intent.putExtra("group_description_item_key", groupUid);
        intent.putExtra("number_of_elements", songGroupsDescirptionItem.getNumberOfElements());
        intent.putExtra("album_art_path", songGroupsDescirptionItem.getAlbumArtPath(apiConfigManager, true));
        intent.putExtra("use_pagination", false);
        intent.putExtra("adapter_view_mode", (byte) 0);
        switch (itemGroupBy) {
        case 2: // songs of one genre
            intent.putExtra("adapter_type",
                    "SONG_WITH_SPECIFIC_GENRE");
            intent.putExtra("genre_name", songGroupsDescirptionItem.getCollectionName());
            break;
        case 0: // songs of one album
            intent.putExtra("adapter_type",
                    "SONG_WITH_SPECIFIC_ALBUM");
            intent.putExtra("artist_name", songGroupsDescirptionItem.getAuthor());
            intent.putExtra("show_album_art_header_view", true);
            break;
        case 1: // albums of one artist
            // The intent is replaced by one aimed at ArtistViewPager, so the extras put above
            // (group key, element count, album art path, pagination and view mode) are not carried
            // over; only the extras added from here on reach that screen.
            intent = intentFactory.createIntentForClass(activity, ArtistViewPager.class);
            intent.putExtra("adapter_type",
                    "ALBUMS");
            intent.putExtra("artist_name", songGroupsDescirptionItem.getCollectionName());
            break;
        // Any value other than 0, 1 or 2, such as 3 or -1, is treated as a playlist.
        default:
            intent.putExtra("adapter_type",
                    "SONG_WITH_SPECIFIC_PLAYLIST");
            break;
        }
        // For playlists collection_name carries the group UID instead of the display name, while
        // name and playlist_name below always carry getCollectionName.
        if (songGroupsDescirptionItem.isPlaylists()) {
            intent.putExtra("collection_name", songGroupsDescirptionItem.getGroupUID());
        } else {
            intent.putExtra("collection_name", songGroupsDescirptionItem.getCollectionName());
        }
        intent.putExtra("name", songGroupsDescirptionItem.getCollectionName());
        intent.putExtra("playlist_name", songGroupsDescirptionItem.getCollectionName());
        return intent;
    }

    @NonNull
    public final Intent createGridIntent(Activity activity, TimeLineDescriptionItem timeLineDescriptionItem, String itemPath, String dateRange, String groupUid, String sortField) {
        Intent intentGallery = intentFactory.createIntentForClass(activity, GridActivity.class);
        intentGallery.putExtra("group_description_item_key", groupUid);
        String adapterType;
        int displayOptionsMenuResId;

        // Only the adapter type depends on the item type; PHOTOS and VIDEOS have their own types
        // and every other value falls to the gallery type. A null type would throw
        // NullPointerException at this enum switch.
        switch (timeLineDescriptionItem.getType()) {
        case PHOTOS:
            adapterType = "PICTURES_WITH_SPECIFIC_TIMELINE";
            displayOptionsMenuResId = R.menu.ab;
            break;
        case VIDEOS:
            adapterType = "MOVIES_WITH_SPECIFIC_TIMELINE";
            displayOptionsMenuResId = R.menu.ab;
            break;
        default:
            adapterType = "GALLERY_WITH_SPECIFIC_TIMELINE";
            displayOptionsMenuResId = R.menu.ab;
            break;
        }

        intentGallery.putExtra("adapter_type", adapterType);
        intentGallery.putExtra("name", itemPath);
        intentGallery.putExtra("DATE_RANGE", dateRange);
        intentGallery.putExtra("collection_name", timeLineDescriptionItem.getCollectionName());
        // Sort extras are added only for a non-empty sortField; with null or "" the grid gets
        // neither field nor direction, and when they are added the direction is always desc.
        if (!textUtils.isEmpty(sortField)) {
            intentGallery.putExtra("field", sortField);
            intentGallery.putExtra("direction", "desc");
        }
        intentGallery.putExtra("options_menu_res_id", displayOptionsMenuResId);
        intentGallery.putExtra("adapter_view_mode", (byte) 1);
        return intentGallery;
    }

    @NonNull
    public final Intent createWarningIntent(Activity activity) {
        Intent advisoryIntent;
        // The title and head string resource ids go into a Bundle that putExtras copies onto the
        // intent; StoryVistorUtil.showWarning builds a similar warning but puts a BODY key and
        // starts the activity itself.
        Bundle advisoryBundle = bundleFactory.createBundle();
        advisoryBundle.putInt("TITLE", R.string.ri);
        advisoryBundle.putInt("HEAD", R.string.tc);
        advisoryIntent = intentFactory.createIntentForClass(activity, WarningActivity.class);
        advisoryIntent.putExtras(advisoryBundle);
        return advisoryIntent;
    }

    @NonNull
    public final Intent createAppsUsingCloudIntent(Activity activity, Bundle bundle) {
        Intent intent;
        // Every extra comes from the caller's bundle as given; nothing is added here.
        intent = intentFactory.createIntentForClass(activity, WebPageActivity.class);
        intent.putExtras(bundle);
        return intent;
    }
}
