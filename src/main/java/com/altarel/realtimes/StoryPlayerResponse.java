package com.altarel.realtimes;

import android.content.Intent;

import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.StoryProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains the result info of a story player session: the stories saved,
 * the album stories created and the video items saved during playback.
 */
public class StoryPlayerResponse {
    /**
     * Each list stays null when its extra is absent; the getters then return empty lists.
     */
    private List<Story> savedStories;
    private List<Story> albumStories;
    private List<MediaItem> savedVideoItems;

    /**
     * data must be non-null, and each extra, if present, must be an ArrayList of proxies, or a
     * ClassCastException is thrown.
     */
    StoryPlayerResponse(Intent data) throws RealTimesException {
        ArrayList<StoryProxy> proxies = (ArrayList<StoryProxy>)data.getSerializableExtra("SavedStories");
        if (proxies != null) {
            savedStories = new ArrayList<Story>();
            for (StoryProxy proxy : proxies) {
                savedStories.add(Story.fromProxy(proxy));
            }
        }
        proxies = (ArrayList<StoryProxy>)data.getSerializableExtra("AlbumStories");
        if (proxies != null) {
            albumStories = new ArrayList<Story>();
            for (StoryProxy proxy : proxies) {
                albumStories.add(Story.fromProxy(proxy));
            }
        }
        ArrayList<MediaItemProxy> proxyItems = (ArrayList<MediaItemProxy>)data.getSerializableExtra("SavedVideos");
        if (proxyItems != null) {
            savedVideoItems = new ArrayList<MediaItem>();
            for (MediaItemProxy proxyItem: proxyItems) {
                savedVideoItems.add(MediaItem.fromProxy(proxyItem));
            }
        }
    }

    /**
     * Get list of stories that were saved during playback
     *
     * @return list of saved stories
     */
    public List<Story> getSavedStories() {
        // Each call returns a new list, so changing it never affects this response. The Story
        // objects inside are shared.
        return savedStories != null ? new ArrayList<Story>(savedStories) :
                                      new ArrayList<Story>(0);
    }

    /**
     * Get list of album stories created from the story which was played
     *
     * @return list of album stories created from played story
     */
    public List<Story> getCreatedAlbumStories() {
        return albumStories != null ? new ArrayList<Story>(albumStories) :
                                       new ArrayList<Story>(0);
    }

    /**
     * Get list of video media items saved during playback
     *
     * @return list of video media items
     */
    public List<MediaItem> getSavedStoryVideoItems() {

        return savedVideoItems != null ? new ArrayList<MediaItem>(savedVideoItems) :
                                         new ArrayList<MediaItem>(0);

    }
}
