/*
 * Constructs a Story from a type, its media items and a title. The method is static, so an
 * injected instance only gives access to it.
 */
package com.minonia.mockable.com.real.realtimes;

import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.Story;
import com.altarel.realtimes.StoryType;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StoryFactory {
    @Inject
    public StoryFactory() {
    }

    static public Story createStory(StoryType storyType, List<MediaItem> mediaItems, String title) {
        return new Story(storyType, mediaItems, title);
    }
}
