package com.altarel.IMP.realtimes;

import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.TagLogger;

import java.io.File;
import java.util.List;

/**
 * Helper class that resolves the media items used in formulating timeline
 * segments
 */
public class MediaItemResolver {

	/**
	 * Queried whenever we need to create a MediaItem from a Global Persistent ID
	 * 
	 * @param gpid
	 *            the global persistent ID
	 * @param audioType
	 *            the Theme.AudioAssetType which tells us what kind of asset to look for
	 * 
	 * @return MediaItem resolved for that gpid
	 */
	public static MediaItem resolveMediaItem(String gpid, Theme.AudioAssetType audioType) {
		// A missing type is logged and treated as a featured track, so resolution falls through to
		// the featured-device library query.
		if (audioType == null) {
			TagLogger.warn("RP-RealTimes", "Warning! Resolving media item from GPID without audio asset type");
			audioType = Theme.AudioAssetType.ASSET_TYPE_FEATURED_TRACK;
		}

		MediaItem item;
		// Bundled and narration items are built without any query and are never null. Featured and
		// any other type query the library and give null when nothing matches.
		switch (audioType) {
		case ASSET_TYPE_BUNDLED_TRACK:
			item = buildBundledItem(gpid);
			break;
		case ASSET_TYPE_FEATURED_TRACK:
			item = findFeaturedItem(gpid);
			break;
		case ASSET_TYPE_NARRATION:
			item = buildNarrationItem(gpid);
			break;
		default: 
			item = findLibraryItem(gpid);
			break;
		}

		TagLogger.debug("RP-RealTimes", "getMediaItem for GPID=" + gpid + " audioAssetType=" + audioType + " resolved to mediaItem =" + item);
		
		return item;
	}

	// MARK: Narrations
	
    public static MediaItem createNarration(RealTimesGroup event) {
        File path = ConfigManager2.getConfig().getVoiceNarrationsDirectory(true);

        String fn;
        // With external naming, the name comes from the event start time, so start 1000 gives
        // "event_1000.vnr" on every call for that event. Otherwise the sanitized album ID and the
        // current time are used, so "a:b/c" gives "album_a_b_c_<now>.vnr".
        if (ConfigManager2.getConfig().usesExternalNarrationFileNaming()) {
            fn = "event_" + event.getStartDate().getTime() + ".vnr";
        }
        else {
            fn = "album_" + sanitizeFileName(event.getPersistentID()) + "_" + System.currentTimeMillis() + ".vnr";
        }
        MediaItem item = new MediaItem();
        // The ID is the prefix plus the file name, which narrationFile later strips to reach the
        // same file.
        item.setGlobalPersistentID("rtaudio://Narration/" + fn);
        item.setAssetUrl(com.altarel.util.URL.fromFile(new File(path, fn)));
        item.setTitle(AppContext.getInstance().getResources().getString(R.string.narration));
        return item;
    }

    public static boolean narrationExists(String gpid)
    {
        return narrationFile(gpid).exists();
    }

    public static void deleteNarration(String gpid)
    {
        File narration = narrationFile(gpid);
        // A narration file that does not exist is left as is, with no error raised.
        narration.delete();
    }

    private static File narrationFile(String gpid)
    {
        File path = ConfigManager2.getConfig().getVoiceNarrationsDirectory(true);
        // Every occurrence of the prefix is removed; an ID without it is used whole as the file
        // name.
        String fn = gpid.replace("rtaudio://Narration/", "");
        return new File(path, fn);
    }

    private static MediaItem buildNarrationItem(String gpid) {
        MediaItem item = new MediaItem();
        item.setGlobalPersistentID(gpid);
        // The URL names the file whether or not it exists; narrationExists is the check for that.
        item.setAssetUrl(com.altarel.util.URL.fromFile(narrationFile(gpid)));
        item.setTitle(AppContext.getInstance().getResources().getString(R.string.narration));
        return item;
    }

    // MARK: - Theme tracks

    private static MediaItem buildBundledItem(String gpid) {
        MediaItem item = new MediaItem();
        item.setGlobalPersistentID(gpid);
        // For bundled tracks the asset URL is the ID string itself.
        item.setAssetUrl(new com.altarel.util.URL(gpid));

        List<String> featuredTrackGpids = Theme.getFeaturedTrackGpids();
        List<String> bundledTrackGpids = Theme.getBundledTrackGpids();
        List<String> localTrackGpids = Theme.getLocalTrackGpids();
        // The three Theme lists are read as parallel arrays up to the featured list's size, so the
        // bundled and local lists must be at least that long. Index i gives the title from the
        // featured list and the artist from the local list. If no entry matches, title and artist
        // stay unset.
        int count = featuredTrackGpids.size();
        for (int i = 0; i < count; ++i) {
            String trackGpid = bundledTrackGpids.get(i);
            if (gpid.equals(trackGpid)) {
                String local = localTrackGpids.get(i);
                String featured = featuredTrackGpids.get(i);
                item.setTitle(featured);
                item.setArtist(local);
                break;
            }
        }
        return item;
    }

    // MARK: - Query results
    private static MediaItem findLibraryItem(String gpid) {
        MediaQuery query = MediaQuery.forPersistentId(gpid);
        List<MediaItem> list = MediaLibrary.getInstance().executeBlockingQuery(query);
        
        MediaItem mediaItem = null;
        // Only the first match is used; a null or empty result yields null.
        if (list != null && list.size() > 0) {
            mediaItem = list.get(0);
        }
        return mediaItem;
    }

    private static MediaItem findFeaturedItem(String gpid) {
        // Unlike findLibraryItem, this query is restricted to the identifier of the device
        // returned by getDeviceOfKind16384.
        MediaQuery query = MediaQuery.forGlobalAndDeviceId(gpid,
                DeviceManager.getInstance().getDeviceOfKind16384().getIdentifier());
        List<MediaItem> list = MediaLibrary.getInstance().executeBlockingQuery(query);

        MediaItem mediaItem = null;
        if (list != null && list.size() > 0) {
            mediaItem = list.get(0);
        }
        return mediaItem;
    }

    // MARK: - Utilities

    private static String sanitizeFileName(String input) {
        // Only ':' and '/' become '_'; all other characters pass through unchanged.
        return input.replace(':', '_').replace('/', '_');
    }
}
