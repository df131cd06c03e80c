package com.bridato.syncdrive.android.model.stories.dataStore;

import android.net.Uri;

import com.minonia.mockable.android.net.UriUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StoriesContract {

    private final UriUtils uriUtils;

    @Inject
    public StoriesContract(UriUtils uriUtils) {
        this.uriUtils = uriUtils;
    }


    /**
     * URI holder for the stories table, which the provider matches to code 1000.
     */
    @Singleton
    public static class StoryUri implements StoryColumns {

        private final StoriesContract contract;

        @Inject
        public StoryUri(StoriesContract contract) {
            this.contract = contract;
        }

        public final Uri getStoryUri() {
            return UriUtils.parseUri("content://com.example.smartalbumcontentprovider").buildUpon()
                    .appendPath("stories")
                    .build();
        }
    }



    @Singleton
    public static class MediaItemUri implements MediaItemColumns {

        private final StoriesContract contract;

        @Inject
        public MediaItemUri(StoriesContract contract) {
            this.contract = contract;
        }

        /**
         * Gives the mediaItems path, which the provider matches to code 2000.
         */
        public final Uri getMediaItemUri() {
            return UriUtils.parseUri("content://com.example.smartalbumcontentprovider").buildUpon()
                    .appendPath("mediaItems")
                    .build();
        }
    }

    /**
     * The theme URI points at the customization table, which the provider matches to code 3000.
     */
    @Singleton
    public static class ThemeUri implements ThemeColumns {

        private final StoriesContract contract;

        @Inject
        public ThemeUri(StoriesContract contract) {
            this.contract = contract;
        }

        public final Uri getThemeUri() {
            return UriUtils.parseUri("content://com.example.smartalbumcontentprovider").buildUpon()
                    .appendPath("customization")
                    .build();
        }
    }

    @Singleton
    public static class SceneUri implements SceneColumns {

        private final StoriesContract contract;

        @Inject
        public SceneUri(StoriesContract contract) {
            this.contract = contract;
        }

        public final Uri getSceneUri() {
            return UriUtils.parseUri("content://com.example.smartalbumcontentprovider").buildUpon()
                    .appendPath("scenes")
                    .build();
        }
    }

    /**
     * The four column interfaces declare no members, and each URI class implements the one for its
     * table.
     */
    public interface StoryColumns {

    }

    public interface MediaItemColumns {

    }

    public interface ThemeColumns {

    }

    public interface SceneColumns {

    }

}
