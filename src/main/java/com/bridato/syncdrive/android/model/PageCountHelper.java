/*
 * Chooses how many items one page of a list query should hold. An explicit size on the query wins;
 * otherwise the query's item-type string is mapped to one of the page sizes held by the injected
 * ApiConfigManager, with the default size covering a null query, a null type or an unknown type.
 * The returned number is a per-page item count, not a number of pages.
 */
package com.bridato.syncdrive.android.model;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance; its only state is the injected config manager, so concurrent calls just
 * read configuration.
 */
@Singleton
public class PageCountHelper {
    private final ApiConfigManager configManager;

    @Inject
    public PageCountHelper(ApiConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * Resolves in a fixed order: null query, then a positive explicit page size, then a null type,
     * then the type groups movie, picture, gallery, music, then document, recent, all, and finally
     * the default. Whatever the config manager returns is passed on unchecked, including zero or a
     * negative value.
     */
    public final int pageCountFor(ListQueryDto listQueryDto){
        int size;
        if (listQueryDto == null) {
            size = this.configManager.getDefaultPageSize();
        } else if (listQueryDto.getPageSize() > 0) {
            size = listQueryDto.getPageSize();
        } else if (listQueryDto.getTypeOfItem() == null) {
            size = this.configManager.getDefaultPageSize();
        } else {
            int flag = 0;
            // Matching is exact and case-sensitive with equals, so "movie" or "Movie " match no
            // group and end at the default size.
            if (listQueryDto.getTypeOfItem().equals("MOVIE")
                    || listQueryDto.getTypeOfItem().equals("COLLECTIONS")
                    || listQueryDto.getTypeOfItem().equals("MOVIES_WITH_SPECIFIC_COLLECTION")
                    || listQueryDto.getTypeOfItem().equals("VIDEO_WITH_SPECIFIC_PLAYLIST_SELECTED")) {
                flag = 1;
            }
            if (flag != 0) {
                size = this.configManager.getMoviePageSize();
            } else {
                flag = 0;
                if (listQueryDto.getTypeOfItem().equals("PICTURE")
                        || listQueryDto.getTypeOfItem().equals("PICTURE_ITEM")
                        || listQueryDto.getTypeOfItem().equals("PICTURE_ALBUMS")
                        || listQueryDto.getTypeOfItem().equals("PICTURES_WITH_SPECIFIC_ALBUM")
                        || listQueryDto.getTypeOfItem().equals("PICTURE_ITEM_FROM_PLAYLIST")
                        || listQueryDto.getTypeOfItem().equals("PICTURE_WITH_SPECIFIC_ALBUM_SELECTED")) {
                    flag = 1;
                }
                if (flag != 0) {
                    size = this.configManager.getPicturePageSize();
                } else {
                    flag = 0;
                    // Gallery types share the picture page size rather than having a setting of
                    // their own.
                    if (listQueryDto.getTypeOfItem().equals("GALLERY")
                            || listQueryDto.getTypeOfItem().equals("GALLERY_ALBUMS")
                            || listQueryDto.getTypeOfItem().equals("GALLERY_WITH_SPECIFIC_ALBUM")) {
                        flag = 1;
                    }
                    if (flag != 0) {
                        size = this.configManager.getPicturePageSize();
                    } else {
                        // Each following check can only raise the flag to 1, never reset it, so
                        // their order does not matter; any one of these eleven types, such as
                        // "SONG" or "ARTISTS", selects the music page size.
                        flag = listQueryDto.getTypeOfItem().equals("SONG") ? 1 : 0;
                        if (listQueryDto.getTypeOfItem().equals("SONG_WITH_SPECIFIC_ALBUM")) {
                            flag = 1;
                        }
                        if (listQueryDto.getTypeOfItem().equals("SONG_WITH_SPECIFIC_ARTIST")) {
                            flag = 1;
                        }
                        if (listQueryDto.getTypeOfItem().equals("SONG_WITH_SPECIFIC_GENRE")) {
                            flag = 1;
                        }
                        if (listQueryDto.getTypeOfItem().equals("SONG_WITH_SPECIFIC_PLAYLIST")) {
                            flag = 1;
                        }
                        if (listQueryDto.getTypeOfItem().equals("ALBUMS")) {
                            flag = 1;
                        }
                        if (listQueryDto.getTypeOfItem().equals("ARTISTS")) {
                            flag = 1;
                        }
                        if (listQueryDto.getTypeOfItem().equals("GENRES")) {
                            flag = 1;
                        }
                        if (listQueryDto.getTypeOfItem().equals("PLAYLISTS")) {
                            flag = 1;
                        }
                        if (listQueryDto.getTypeOfItem().equals("PLAY_NOW_ITEM")) {
                            flag = 1;
                        }
                        if (listQueryDto.getTypeOfItem().equals("SONG_WITH_SPECIFIC_PLAYLIST_SELECTED")) {
                            flag = 1;
                        }
                        if (flag != 0) {
                            size = this.configManager.getMusicPageSize();
                        } else {
                            if (listQueryDto.getTypeOfItem().equals("DOCUMENT")) {
                                size = this.configManager.getDocumentPageSize();
                            } else if (listQueryDto.getTypeOfItem().equals("RECENT")) {
                                size = this.configManager.getRecentPageSize();
                            } else if (listQueryDto.getTypeOfItem().equals("ALL")) {
                                size = this.configManager.getAllPageSize();
                            } else {
                                // Reached by any type string that no check above names, e.g.
                                // "FOO".
                                size = this.configManager.getDefaultPageSize();
                            }
                        }
                    }
                }
            }
        }
        return size;
    }
}
