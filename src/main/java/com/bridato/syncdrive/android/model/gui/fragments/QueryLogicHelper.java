/*
 * Decides how list screens treat a query's string item type, and builds the query objects that
 * load those lists. Most members are predicates that test a type against fixed sets of names. They
 * compare with the constant first, so a null type tests false rather than throwing.
 * buildListQuery, buildTimelineQuery and the song-group builders choose a query class;
 * applySorting, applyDefaultSorting and setSummaryField then fill in its sort and summary field.
 * Two static filter flags are shared state: remapQueryType writes them and buildListQuery reads
 * them. toItemTypeName and groupItemFromIntent translate between album-style types and an intent's
 * item type.
 */
package com.bridato.syncdrive.android.model.gui.fragments;

import android.content.Intent;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.RangeInfoDto;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GalleryAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GroupDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.TimeLineDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.VideoCollectionsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.PathListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.SearchQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ShareResourcesQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.SongGroupsQueryDto;
import com.bridato.syncdrive.android.model.timeline.DateHelper;
import com.minonia.android.util.Log;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Instance methods need the injected Log and DateHelper. The static members, including the two
 * filter flags, can be used without an instance, and all callers share the flags whichever
 * instance they hold.
 */
@Singleton
public class QueryLogicHelper {
    /**
     * Filter flags that buildListQuery copies onto the three specific-timeline query types. Both
     * start false and change only inside remapQueryType. Being static, a value set by one remap
     * stays in force for every later build until another month-gallery remap changes it.
     */
    private static boolean savedStoriesFilter = false;
    private static boolean videosFilter = false;

    /**
     * Used for verbose traces of the summary field, the date range and mixed selections, and for
     * error entries when resolveQueryType meets a null query or an unsupported type.
     */
    private final Log log;
    /**
     * Builds the date-range filter string from the selected timeline collections in
     * buildTimelineQuery; no other method here uses it.
     */
    private final DateHelper dateHelper;

    @Inject
    public QueryLogicHelper(Log log, DateHelper dateHelper) {
        this.log = log;
        this.dateHelper = dateHelper;
    }

    /**
     * Returns a new query restarted at item 1, carrying q's type, sorting, collection, album,
     * artist, title, genre and repo names, its end item and its page size. Only a SearchQueryDto
     * keeps its class, through its copy constructor; the plain ListQueryDto made first is then
     * dropped. Any other subclass, such as PathListQueryDto or ShareResourcesQueryDto, comes back
     * as a plain ListQueryDto. Fields not set here, such as range info, date range or summary
     * field, are not copied by these lines. A null q throws NullPointerException at getTypeOfItem.
     */
    public static ListQueryDto copyListQuery(ListQueryDto q) {
        ListQueryDto rVal = new ListQueryDto();
        if(q instanceof SearchQueryDto) {
            SearchQueryDto sq = new SearchQueryDto((SearchQueryDto)q);
            rVal = sq;
        }
        rVal.setTypeOfItem(q.getTypeOfItem());
        rVal.setSorting(q.getSorting());
        rVal.setCollectionName(q.getCollectionName());
        rVal.setAlbumName(q.getAlbumName());
        rVal.setArtistName(q.getArtistName());
        rVal.setTitle(q.getTitle());
        // Paging restarts while the end item is kept, so a source showing items 41 to 60 yields a
        // copy asking for items 1 to 60.
        rVal.setStartItem(1);
        rVal.setEndItem(q.getEndItem());
        rVal.setGenreName(q.getGenreName());
        rVal.setRepoName(q.getRepoName());
        rVal.setPageSize(q.getPageSize());
        return rVal;
    }

    /**
     * Chooses the query class by the first test that holds. A non-null searchName gives a
     * SearchQueryDto, which also receives rootPath and timelineType. Otherwise a non-null rootPath
     * gives a PathListQueryDto. Otherwise a share-resource type, the same set isShareResourceType
     * accepts, gives a ShareResourcesQueryDto. Anything else gives a plain ListQueryDto. The type
     * drives these choices but is not stored on the result, so callers must set it, for example
     * through applySorting. The sorting argument matters only for specific-timeline types, and
     * sortingType only for month timelines.
     */
    public final ListQueryDto buildListQuery(int sortingType, String type, String sorting, String searchName, String rootPath,
            String timelineType, String shareUid, String server, String shareLocation, String subFolderLink, String mediaServer, String dvServer) {
        ListQueryDto rVal;
        if (searchName != null) {
            rVal = new SearchQueryDto(new QueryDto(), searchName, rootPath, timelineType);
            if (isSongSpecificType(type)) {
                type = "SONG";
            }
        } else if (rootPath != null){
            rVal = new PathListQueryDto(rootPath);
        } else if (isSpecificShareByMeType(type)
                || isSpecificShareWithMeType(type)
                || "FILES_WITH_SPECIFIC_FOLDER_SHARE_BY_ME".equals(type)
                || "FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME".equals(type)) {
            // The six share arguments are stored only on this branch; every other query class
            // ignores them.
            rVal = new ShareResourcesQueryDto();
            ShareResourcesQueryDto shareResourcesQueryDto = (ShareResourcesQueryDto)rVal;
            shareResourcesQueryDto.setShareUid(shareUid);
            shareResourcesQueryDto.setServer(server);
            shareResourcesQueryDto.setShareLocation(shareLocation);
            shareResourcesQueryDto.setMediaServer(mediaServer);
            shareResourcesQueryDto.setSubFolderLink(subFolderLink);
            shareResourcesQueryDto.setDvServer(dvServer);
        } else {
            rVal = new ListQueryDto();
        }

        // Month timelines get range info built from three fixed strings, plus a summary field that
        // setSummaryField picks from sortingType. For example, sortingType 0 gives timelineDate
        // and sortingType 1 gives versionCreated.
        if(isMonthTimelineType(type)){
            RangeInfoDto ri = new RangeInfoDto("+1MONTH", "NOW/YEAR-2100YEARS", "NOW/MONTH+3000YEARS");
            rVal.setRangeInfo(ri);
            setSummaryField(type, rVal, sortingType);
        } else if("PICTURES_WITH_SPECIFIC_TIMELINE".equals(type) || "MOVIES_WITH_SPECIFIC_TIMELINE".equals(type) || "GALLERY_WITH_SPECIFIC_TIMELINE".equals(type)){
            rVal.setSavedStoriesFilter(savedStoriesFilter);
            rVal.setVideosFilter(videosFilter);
            rVal.setSummaryField(sorting);
        }
        return rVal;
    }

    private static boolean isMonthTimelineType(String type) {
        return "MONTH_TIMELINE_IMAGES".equals(type) || "MONTH_TIMELINE_VIDEOS".equals(type) || "MONTH_TIMELINE_GALLERY".equals(type);
    }

    /**
     * True for any type that one of the listed tests accepts: the union of the media, music, share
     * and document groups plus the named extras. For a null type the result rests on
     * isShareSelectedType alone, since every other test compares with a constant first.
     */
    public final boolean isSupportedQueryType(String type) {
        return isPictureType(type)
                || isGalleryType(type)
                || isVideoType(type)
                || isSongType(type)
                || isMusicCategoryType(type)
                || isShareSelectedType(type)
                || isPictureVideoShareByMe(type)
                || isShareByMeType(type)
                || isShareWithMeType(type)
                || isSpecificShareWithMeType(type)
                || isSpecificShareByMeType(type)
                || "PLAYLISTS".equals(type)
                || "DOCUMENT".equals(type)
                || "DOCUMENT_FAVORITES".equals(type)
                ||"ALL".equals(type)
                || "SONG_WITH_SPECIFIC_PLAYLIST".equals(type)
                || "CONTACTS_SHRE_WITH_ME".equals(type)
                || "GROUPS_SHRE_WITH_ME".equals(type)
                || "FILES_WITH_SPECIFIC_FOLDER_SHARE_BY_ME".equals(type)
                || "FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME".equals(type)
                || "SONG_WITH_SPECIFIC_PLAYLIST_SELECTED".equals(type)
                || "GALLERY_STORIES".equals(type)
                || "TYPE_STORY_WITH_SPECIFIC_SCENES".equals(type)
                ||"TYPE_STORY_WITH_SPECIFIC_SAVED_STORIES".equals(type);
    }

    /**
     * Public form of isMonthTimelineType; isTimelineType and supportsQueryDelete give the same
     * answer statically.
     */
    public final boolean isMonthTimelineQuery(String type){
        return isMonthTimelineType(type);
    }

    /**
     * The three types that buildListQuery gives the static filter flags, and that
     * buildTimelineQuery produces, one per timeline kind.
     */
    public static boolean isSpecificTimelineQuery(String type) {
        return "PICTURES_WITH_SPECIFIC_TIMELINE".equals(type) || "MOVIES_WITH_SPECIFIC_TIMELINE".equals(type) || "GALLERY_WITH_SPECIFIC_TIMELINE".equals(type);
    }

    /**
     * Video lists: the month and specific video timelines, all movies, favorites, the collection
     * list, one collection and the selected-playlist picker.
     */
    public static boolean isVideoType(String type) {
        return "MONTH_TIMELINE_VIDEOS".equals(type)
                || "MOVIES_WITH_SPECIFIC_TIMELINE".equals(type)
                || "MOVIE".equals(type)
                || "VIDEO_FAVORITES".equals(type)
                || "COLLECTIONS".equals(type)
                || "MOVIES_WITH_SPECIFIC_COLLECTION".equals(type)
                || "VIDEO_WITH_SPECIFIC_PLAYLIST_SELECTED".equals(type);
    }

    /**
     * Picture lists, including picture albums and the album picker. PICTURE also passes
     * isGalleryType, so code that checks gallery before picture treats plain picture lists as
     * gallery.
     */
    public static boolean isPictureType(String type) {
        return "MONTH_TIMELINE_IMAGES".equals(type)
                || "PICTURES_WITH_SPECIFIC_TIMELINE".equals(type)
                || "PICTURE".equals(type)
                || "PICTURE_FAVORITES".equals(type)
                || "PICTURES_WITH_SPECIFIC_ALBUM".equals(type)
                || "PICTURE_ALBUMS".equals(type)
                || "PICTURE_WITH_SPECIFIC_ALBUM_SELECTED".equals(type);
    }

    /**
     * The gallery album list and one gallery album; isGalleryType accepts both as well.
     */
    public static boolean isGalleryAlbumType(String type) {
        return "GALLERY_WITH_SPECIFIC_ALBUM".equals(type)
                || "GALLERY_ALBUMS".equals(type);
    }

    /**
     * Gallery lists of mixed pictures and videos. This set also holds GALLERY_FLASHBACKS and
     * PICTURE, but not GALLERY_STORIES.
     */
    public static boolean isGalleryType(String type) {
        return "MONTH_TIMELINE_GALLERY".equals(type)
                || "GALLERY_WITH_SPECIFIC_TIMELINE".equals(type)
                || "GALLERY".equals(type)
                || "GALLERY_FAVORITES".equals(type)
                || "GALLERY_WITH_SPECIFIC_ALBUM".equals(type)
                || "GALLERY_FLASHBACKS".equals(type)
                || "GALLERY_ALBUMS".equals(type)
                ||"PICTURE".equals(type);
    }

    public static boolean isSavedStoriesType(String type) {
        return "TYPE_STORY_WITH_SPECIFIC_SAVED_STORIES".equals(type);
    }

    /**
     * Favorites of each media kind. isFavoritesCategory tests the FAVORITES category itself, and
     * hasFavoritesHeader joins both.
     */
    public static boolean isFavoritesType(String type) {
        return "PICTURE_FAVORITES".equals(type)
            || "VIDEO_FAVORITES".equals(type)
            || "GALLERY_FAVORITES".equals(type)
            || "DOCUMENT_FAVORITES".equals(type)
            || "SONG_FAVORITES".equals(type);
    }

    /**
     * Takes the whole query because ALBUMS counts only when an artist name is set, meaning the
     * albums of one artist; a plain ALBUMS list does not count. Song lists of one album, artist,
     * genre or playlist, ALBUM_WITH_SPECIFIC_ARTIST and ALL also count. A null dto throws
     * NullPointerException.
     */
    public static boolean isSongAlbumDto(ListQueryDto dto) {
        String type = dto.getTypeOfItem();
        return "SONG_WITH_SPECIFIC_ALBUM".equals(type)
                || "SONG_WITH_SPECIFIC_ARTIST".equals(type)
                || "SONG_WITH_SPECIFIC_GENRE".equals(type)
                || "SONG_WITH_SPECIFIC_PLAYLIST".equals(type)
                || "ALBUM_WITH_SPECIFIC_ARTIST".equals(type)
                || "ALL".equals(type)
                ||("ALBUMS".equals(type) && dto.getArtistName() != null);
    }

    public static boolean isDocumentType(String type) {
        return "DOCUMENT".equals(type);
    }

    public static boolean isDocumentOrFavoritesType(String type) {
        return "DOCUMENT".equals(type)
            || "DOCUMENT_FAVORITES".equals(type);
    }

    public static boolean isPictureAlbumsSelected(boolean selection, String type) {
        return selection && "PICTURE_ALBUMS".equals(type);
    }

    public static boolean isGalleryAlbumsSelected(boolean selection, String type) {
        return selection && "GALLERY_ALBUMS".equals(type);
    }

    /**
     * Needs selection true and one of the five plain media types; favorites, albums and timelines
     * do not count. isAlbumPicker and consumesBackPress give this same answer.
     */
    public static boolean isMediaSelected(boolean selection, String type) {
        return selection && ("PICTURE".equals(type)
                || "MOVIE".equals(type)
                || "GALLERY".equals(type)
                || "SONG".equals(type)
                || "DOCUMENT".equals(type));
    }

    public static boolean isCollectionsSelected(boolean selection, String type) {
        return selection && "COLLECTIONS".equals(type);
    }

    public static boolean isSongType(String type) {
        return "SONG".equals(type)
                || "SONG_FAVORITES".equals(type)
                || "SONG_WITH_SPECIFIC_ALBUM".equals(type)
                || "SONG_WITH_SPECIFIC_ARTIST".equals(type)
                || "SONG_WITH_SPECIFIC_GENRE".equals(type);
    }

    /**
     * The three song group lists. isSongCategoryType adds SONG and the songs of one playlist but
     * not PLAYLISTS; isSongGroupType adds PLAYLISTS and SONG_GROUP.
     */
    public static boolean isMusicCategoryType(String type) {
        return "ALBUMS".equals(type)
                || "ARTISTS".equals(type)
                || "GENRES".equals(type);
    }

    public static boolean isSongCategoryType(String type) {
        return "ARTISTS".equals(type)
                || "ALBUMS".equals(type)
                || "SONG".equals(type)
                || "GENRES".equals(type)
                || "SONG_WITH_SPECIFIC_PLAYLIST".equals(type);
    }

    public static boolean isShareSelectedType(String type) {
        return QueryDto.isShareSelectedRelatedQuery(type);
    }

    public static boolean isPictureVideoShareByMe(String type) {
        return "PICTURE_SHARE_BY_ME".equals(type) || "VIDEO_SHARE_BY_ME".equals(type);
    }

    /**
     * Song lists narrowed to one album, artist, genre or playlist, plus
     * ALBUM_WITH_SPECIFIC_ARTIST. isSongType contains neither ALBUM_WITH_SPECIFIC_ARTIST nor
     * SONG_WITH_SPECIFIC_PLAYLIST.
     */
    public static boolean isSongSpecificType(String type){
        return "SONG_WITH_SPECIFIC_ALBUM".equals(type)
                || "ALBUM_WITH_SPECIFIC_ARTIST".equals(type)
                || "SONG_WITH_SPECIFIC_ARTIST".equals(type)
                || "SONG_WITH_SPECIFIC_GENRE".equals(type)
                || "SONG_WITH_SPECIFIC_PLAYLIST".equals(type);
    }

    /**
     * Lists whose rows are songs: the five names of isSongType plus the songs of one playlist.
     */
    public static boolean isSongListType(String type) {
        return "SONG".equals(type)
                || "SONG_WITH_SPECIFIC_ARTIST".equals(type)
                || "SONG_WITH_SPECIFIC_ALBUM".equals(type)
                || "SONG_WITH_SPECIFIC_GENRE".equals(type)
                || "SONG_WITH_SPECIFIC_PLAYLIST".equals(type)
                || "SONG_FAVORITES".equals(type);
    }

    public static boolean isSongPlaylistType(String type) {
        return "SONG_WITH_SPECIFIC_PLAYLIST".equals(type);
    }

    public static boolean isPlaylistsSelected(boolean selection, String type) {
        return selection && "PLAYLISTS".equals(type);
    }

    public static boolean isPlaylistsType(String type) {
        return "PLAYLISTS".equals(type);
    }

    public static boolean isMovieType(String type) {
        return "MOVIE".equals(type);
    }

    public static boolean isFavoritesCategory(String type) {
        return "FAVORITES".equals(type);
    }

    public static boolean isContactsType(String type) {
        return "CONTACTS".equals(type);
    }

    public static boolean isGalleryOrSongFavorites(String type) {
        return "GALLERY_FAVORITES".equals(type) || "SONG_FAVORITES".equals(type);
    }

    public static boolean isGalleryAlbumsOrPlaylists(String type) {
        return "GALLERY_ALBUMS".equals(type) || "PLAYLISTS".equals(type);
    }

    /**
     * Sums getNumberOfElements over the list, giving 0 for an empty list; for example, groups of 3
     * and 5 elements give 8. A null list throws, and a sum beyond Integer.MAX_VALUE wraps to a
     * negative number. totalElements computes the same sum.
     */
    public static int countElements(List<DescriptionItem> itemList) {
        int total = 0;
        for(DescriptionItem dlItem : itemList) {
            total += dlItem.getNumberOfElements();
        }
        return total;
    }

    public static int totalElements(List<DescriptionItem> itemsList) {
        int rVal = 0;
        for(DescriptionItem item : itemsList){
            rVal += item.getNumberOfElements();
        }
        return rVal;
    }

    /**
     * Turns a selection of timeline entries into one query for their items. The list must be
     * non-empty and its first item a TimeLineDescriptionItem, or get or the cast throws. That
     * item's timeline kind decides the type: PHOTOS gives PICTURES_WITH_SPECIFIC_TIMELINE, VIDEOS
     * gives MOVIES_WITH_SPECIFIC_TIMELINE, and any other kind gives
     * GALLERY_WITH_SPECIFIC_TIMELINE. A null kind throws in the switch. Later items only
     * contribute collection names, so they need only be DescriptionItems.
     */
    public final ListQueryDto buildTimelineQuery(ListQueryDto queryDto, List<DescriptionItem> itemsList) {
        String type;
        TimeLineDescriptionItem item = (TimeLineDescriptionItem) itemsList.get(0);
        final TimeLineDescriptionItem.TimelineType timelineType = item.getType();
        switch (timelineType) {
            case PHOTOS:
                type = "PICTURES_WITH_SPECIFIC_TIMELINE";
                break;
            case VIDEOS:
                type = "MOVIES_WITH_SPECIFIC_TIMELINE";
                break;
            default:
                type = "GALLERY_WITH_SPECIFIC_TIMELINE";
                break;
        }
        TimeLineDescriptionItem rItem = (TimeLineDescriptionItem) itemsList.get(0);
        // A fresh query is used, so only the summary field is carried over from queryDto; its
        // paging, filters and search terms are not.
        ListQueryDto query = new ListQueryDto();       
        final String collectionName = rItem.getCollectionName();
        String summaryFilter = queryDto.getSummaryField();
        query.setSummaryField(summaryFilter);
        // The summary field doubles as the sort field, descending. When it is empty, applySorting
        // ignores the order and falls back to its per-type default, which is timelineDate
        // descending for all three timeline types here.
        applySorting(query, type, summaryFilter, "desc");
        // The query's collection name comes from the first item only, while the date range below
        // covers every item's collection name. For example, two selected months give a two-name
        // list.
        query.setCollectionName(collectionName);
        ArrayList<String> collectionNameList = new ArrayList<String>();
        for(int i = 0; i < itemsList.size(); i++){
            collectionNameList.add(itemsList.get(i).getCollectionName());
        }
        // DateHelper combines the names, the summary field and the first item's timeline kind into
        // the date-range string, which is traced before being set on the query.
        String dateRange = dateHelper.buildSearchQuery(collectionNameList, query.getSummaryField(), timelineType);
        log.verboseFormat("FragmentQueryLogicHelper", dateRange);
        query.setDateRange(dateRange);
        return query;
    }

    /**
     * Sorts by name ascending from item 1. Items that are not SongGroupsDescriptionItems are
     * skipped. Each match adds its collection name as a group name and overwrites the type, so the
     * last match's type wins. With no match, the query has no group names and no type set here.
     */
    public static ListQueryDto buildSongGroupsQuery(List<DescriptionItem> selection) {
        SongGroupsQueryDto query = new SongGroupsQueryDto();
        SortInfoDto sort = new SortInfoDto();
        sort.setField("name");
        sort.setSortType("asc");
        query.setSorting(sort);
        query.setStartItem(1);
        for(DescriptionItem di : selection) {
            if(di instanceof SongGroupsDescriptionItem) {
                SongGroupsDescriptionItem sdi = (SongGroupsDescriptionItem)di;
                query.addSongGroupName(sdi.getCollectionName());
                query.setTypeOfItem(sdi.getTypeOfItem());
            }
        }
        return query;
    }

    /**
     * Uses the same sort and start as buildSongGroupsQuery, but takes the group names from the
     * array in order and the type and artist from rootQuery. A null array or rootQuery throws
     * NullPointerException; an empty array adds no names.
     */
    public static ListQueryDto buildSongGroupsQueryFromNames(String []names, QueryDto rootQuery) {
        SongGroupsQueryDto query = new SongGroupsQueryDto();
        SortInfoDto sort = new SortInfoDto();
        sort.setField("name");
        sort.setSortType("asc");
        query.setSorting(sort);
        query.setStartItem(1);
        for (String name : names) {
            query.addSongGroupName(name);
        }
        query.setTypeOfItem(rootQuery.getTypeOfItem());
        query.setArtistName(rootQuery.getArtistName());
        return query;
    }

    /**
     * Maps a sort choice index from 0 to 4 to a fresh SortInfoDto that replaces the query's
     * sorting; any other index leaves the current sorting untouched. timelineSortOrder maps back
     * from the field and order of cases 0 and 1.
     */
    public final void applyDefaultSorting(int sortingType, ListQueryDto query) {
        switch (sortingType) {
            // descending; media types sort by timelineDate
            case 0: {
                SortInfoDto sortInfo = new SortInfoDto();
                String queryType = query.getTypeOfItem();
                // Only these nine item types get timelineDate. For other types, such as DOCUMENT
                // or the month timelines, case 0 sets a descending order with no field set.
                boolean isMediaType =
                        "PICTURE".equals(queryType) ||
                                "PICTURES_WITH_SPECIFIC_ALBUM".equals(queryType) ||
                                "PICTURES_WITH_SPECIFIC_TIMELINE".equals(queryType) ||
                                "GALLERY".equals(queryType) ||
                                "GALLERY_WITH_SPECIFIC_ALBUM".equals(queryType) ||
                                "GALLERY_WITH_SPECIFIC_TIMELINE".equals(queryType) ||
                                "MOVIE".equals(queryType) ||
                                "MOVIES_WITH_SPECIFIC_COLLECTION".equals(queryType) ||
                                "MOVIES_WITH_SPECIFIC_TIMELINE".equals(queryType);
                if (isMediaType) {
                    sortInfo.setField("timelineDate");
                }
                sortInfo.setSortType("desc");
                query.setSorting(sortInfo);
            }
            break;
            // date: use versionCreated - desc
            case 1: {
                SortInfoDto sortInfo = new SortInfoDto();
                sortInfo.setField("versionCreated");
                sortInfo.setSortType("desc");
                query.setSorting(sortInfo);
            }
            break;
            // name: use name - asc
            case 2: {
                SortInfoDto sortInfo = new SortInfoDto();
                sortInfo.setField("name");
                sortInfo.setSortType("asc");
                query.setSorting(sortInfo);
            }
            break;
            // extension: use extension
            case 3: {
                SortInfoDto sortInfo = new SortInfoDto();
                sortInfo.setField("extension");
                sortInfo.setSortType("asc");
                query.setSorting(sortInfo);
            }
            break;
            // size: use size
            case 4: {
                SortInfoDto sortInfo = new SortInfoDto();
                sortInfo.setField("size");
                sortInfo.setSortType("asc");
                query.setSorting(sortInfo);
            }
            break;
        }
    }

    /**
     * Reverse of applyDefaultSorting for two choices: versionCreated descending gives 1 and
     * timelineDate descending gives 0. Any other pair gives -1, including either field ascending
     * or a null field.
     */
    public static int timelineSortOrder(String sortField, String sortOrder) {
        int rVal = -1;
        if("versionCreated".equals(sortField) && "desc".equals(sortOrder)) {
            rVal = 1;
        } else if("timelineDate".equals(sortField) && "desc".equals(sortOrder)) {
            rVal = 0;
        }
        return rVal;
    }

    /**
     * Turns an album-style list type into the item-type value that groupItemFromIntent reads back;
     * for example, GALLERY_ALBUMS gives image-video. Other types give null, and a null type throws
     * NullPointerException because a switch on a String dereferences it.
     */
    public static String toItemTypeName(String type) {
        String rVal = null;
        switch (type) {
            case "PICTURE_ALBUMS":
            rVal = "image";
            break;
            case "GALLERY_ALBUMS":
            rVal = "image-video";
            break;
            case "COLLECTIONS":
            rVal = "video";
            break;
            case "PLAYLISTS":
            rVal = "music";
            break;
        }
        return rVal;
    }

    /**
     * Finds the album-style list type for the current list or selection, returning null when none
     * fits. For an ALL query the item classes decide, one bit per kind: songs 1, movies 2,
     * pictures 4, anything else 8. Only a single kind maps, except pictures with movies. For
     * example, two pictures and a movie give 4|2 = 6, GALLERY_ALBUMS, but a picture with a song
     * gives 5 and null. An empty or null list gives null without a log entry. Other queries map by
     * their own type.
     */
    public final String resolveQueryType(ListQueryDto queryDto, List<DescriptionItem> itemsList) {
        String type;
        int checkValue = 0;
        if (queryDto != null && "ALL".equals(queryDto.getTypeOfItem())) {
            if (itemsList != null && !itemsList.isEmpty()) {
                for(DescriptionItem item : itemsList){
                    if (item instanceof SongDescriptionItem) {
                        checkValue |= 1;
                    } else if(item instanceof MovieDescriptionItem) {
                        checkValue |= 1 << 1;
                    } else if(item instanceof PictureDescriptionItem) {
                        checkValue |= 1 << 2;
                    } else {
                        checkValue |= 1 << 3;
                    }
                }
                if (1 == checkValue) {
                    type = "PLAYLISTS";
                } else if (2 == checkValue) {
                    type = "COLLECTIONS";
                } else if (4 == checkValue) {
                    type = "PICTURE_ALBUMS";
                } else if (6 == checkValue) {
                    type = "GALLERY_ALBUMS";
                } else {
                    type = null;
                    log.verboseFormat("FragmentQueryLogicHelper", "not a supported type or mixed selection, checkValue: %d", checkValue);
                }
            } else {
                type = null;
            }
        } else {
            // A null query and an unmapped type are logged as errors, while the ALL branch logs a
            // mixed selection at verbose level.
            if (queryDto == null) {
                log.error("FragmentQueryLogicHelper", "mQueryDto is null ");
                type = null;
            } else {
                type = queryDto.getTypeOfItem();
                if ("PICTURE_ALBUMS".equals(type) ||
                        "COLLECTIONS".equals(type) ||
                        "GALLERY_ALBUMS".equals(type) ||
                        "PLAYLISTS".equals(type)) {
                    // query type is already an album type, keep it
                } else if ("PICTURE".equals(type) ||
                        "PICTURES_WITH_SPECIFIC_ALBUM".equals(type) ||
                        "PICTURES_WITH_SPECIFIC_TIMELINE".equals(type) ||
                        "MONTH_TIMELINE_IMAGES".equals(type)) {
                    // query type is for a Photos item, convert it to Photos albums type
                    type = "PICTURE_ALBUMS";
                } else if ("MOVIE".equals(type) ||
                        "MOVIES_WITH_SPECIFIC_COLLECTION".equals(type) ||
                        "MOVIES_WITH_SPECIFIC_TIMELINE".equals(type) ||
                        "MONTH_TIMELINE_VIDEOS".equals(type)) {
                    // query type is for a Videos item, convert it to Videos albums type
                    type = "COLLECTIONS";
                } else if ("GALLERY".equals(type) ||
                        "GALLERY_WITH_SPECIFIC_ALBUM".equals(type) ||
                        "GALLERY_WITH_SPECIFIC_TIMELINE".equals(type) ||
                        "MONTH_TIMELINE_GALLERY".equals(type)) {
                    // query type is for a Gallery item, convert it to Gallery albums type
                    type = "GALLERY_ALBUMS";
                } else if (isSongType(type) ||
                        isMusicCategoryType(type) ||
                        "SONG_WITH_SPECIFIC_PLAYLIST".equals(type)) {
                    // query type is for a Music item, convert it to Playlists albums type
                    type = "PLAYLISTS";
                } else {
                    // Types outside the groups above end here with null, for example DOCUMENT,
                    // PICTURE_FAVORITES or GALLERY_FAVORITES, while SONG_FAVORITES maps to
                    // PLAYLISTS through isSongType.
                    log.error("FragmentQueryLogicHelper", "unsupported queryType: %s", type);
                    type = null;
                }
            }
        }
        return type;
    }

    /**
     * Picks the field that month timelines are summarised by: timelineDate when sortingType is 0
     * and the type is a month timeline, versionCreated in every other case. The empty starting
     * value is therefore never stored. buildListQuery calls this only for month timelines, where
     * sortingType alone decides.
     */
    public final void setSummaryField(String type, ListQueryDto queryDto, int sortingType) {
        String field = "";
        switch(sortingType) {
        case 0:
            if("MONTH_TIMELINE_IMAGES".equals(type) || "MONTH_TIMELINE_GALLERY".equals(type) || "MONTH_TIMELINE_VIDEOS".equals(type)) {
                field = "timelineDate";
            } else {
                field = "versionCreated";
            }
            break;
        default:
            field = "versionCreated";
        }
        queryDto.setSummaryField(field);
        log.verboseFormat("FragmentQueryLogicHelper", "Timeline summary field set to: %s", field);
    }

    /**
     * Stores the type on the query, then sets a new sorting. A non-empty sorting string becomes
     * the field, with sortOrder as the order, or desc when sortOrder is null or empty. Without a
     * sorting string, the type picks a default, tested in the order below, and any sortOrder
     * passed is ignored. Search queries skip the ALL and GALLERY branches: a search of ALL ends at
     * name ascending, while a search of GALLERY still reaches versionCreated descending further
     * down. Unknown types get name ascending.
     */
    public final void applySorting(ListQueryDto query, String type, String sorting, String sortOrder) {
        query.setTypeOfItem(type);
        SortInfoDto sortInfo = new SortInfoDto();
        if (!TextUtils.isEmpty(sorting)) {
            sortInfo.setField(sorting);
            if (!TextUtils.isEmpty(sortOrder)) {
                sortInfo.setSortType(sortOrder);
            } else {
                sortInfo.setSortType("desc");
            }
        } else {
            // RECENT is tested first, so recent lists are ordered newest version first even when
            // the query is a search.
            if ("RECENT".equals(type)) {
                sortInfo.setField("versionCreated");
                sortInfo.setSortType("desc");
            } else if ("ALL".equals(type) && !(query instanceof SearchQueryDto)) {
                sortInfo.setField("versionCreated");
                sortInfo.setSortType("desc");
            } else if ("GALLERY".equals(type) && !(query instanceof SearchQueryDto)) {
                sortInfo.setField("versionCreated");
                sortInfo.setSortType("desc");
                //Song's inner folders
            } else if ("SONG".equals(type) ||
                    "SONG_WITH_SPECIFIC_PLAYLIST".equals(type) ||
                    "SONG_FAVORITES".equals(type) ||
                    "SONG_WITH_SPECIFIC_GENRE".equals(type) ||
                    "SONG_WITH_SPECIFIC_ARTIST".equals(type)) {
                // Several fields are given as comma-separated lists with one order per field; for
                // example, the songs of one album sort by track, then title, then name, all
                // ascending.
                sortInfo.setField("title,name");
                sortInfo.setSortType("asc,asc");
            } else if("SONG_WITH_SPECIFIC_ALBUM".equals(type)) {
                sortInfo.setField("track,title,name");
                sortInfo.setSortType("asc,asc,asc");
            } else if ("PICTURE_ALBUMS".equals(type) || "COLLECTIONS".equals(type) || "GALLERY_ALBUMS".equals(type)) {
                sortInfo.setField("name");
                sortInfo.setSortType("asc");
            } else if ("PICTURE".equals(type) || "PICTURE_FAVORITES".equals(type) || "GALLERY".equals(type) || "GALLERY_FAVORITES".equals(type)) {
                sortInfo.setField("versionCreated");
                sortInfo.setSortType("desc");
            } else if (("PICTURES_WITH_SPECIFIC_ALBUM".equals(type)) || ("GALLERY_WITH_SPECIFIC_ALBUM".equals(type))) {
                sortInfo.setField("versionCreated");
                sortInfo.setSortType("desc");
            } else if ("PICTURES_WITH_SPECIFIC_TIMELINE".equals(type) || "GALLERY_WITH_SPECIFIC_TIMELINE".equals(type) || "MOVIES_WITH_SPECIFIC_TIMELINE".equals(type)) {
                sortInfo.setField("timelineDate");
                sortInfo.setSortType("desc");
            } else if("MOVIE".equals(type) || "VIDEO_FAVORITES".equals(type)) {
                sortInfo.setField("versionCreated");
                sortInfo.setSortType("desc");
            } else if("MOVIES_WITH_SPECIFIC_COLLECTION".equals(type)) {
                sortInfo.setField("versionCreated");
                sortInfo.setSortType("desc");
            } else if("DOCUMENT".equals(type) || "DOCUMENT_FAVORITES".equals(type)) {
                sortInfo.setField("name");
                sortInfo.setSortType("asc");
            } else {
                sortInfo.setField("name");
                sortInfo.setSortType("asc");
            }
        }
        query.setSorting(sortInfo);
    }

    /**
     * ALL counts only on a PathListQueryDto, while PICTURE_ALBUMS and COLLECTIONS count on any
     * query class; GALLERY_ALBUMS and PLAYLISTS do not count. A null query throws.
     */
    public static boolean isPathOrAlbumQuery(QueryDto query) {
        String type = query.getTypeOfItem();
        return (query instanceof PathListQueryDto && "ALL".equals(type))
                || ("PICTURE_ALBUMS".equals(type))
                || ("COLLECTIONS".equals(type));
    }

    /**
     * Rebuilds a group item from intent extras. The item_type extra picks the class, using the
     * values that toItemTypeName produces. A missing item_type throws NullPointerException in the
     * String switch, and an unknown value returns null without reading the other extras. Music
     * groups are created as PLAYLISTS song groups. The collection name is always set, to null when
     * its extra is absent. The repository paths and group UID are set only when their extras
     * exist.
     */
    public static GroupDescriptionItem groupItemFromIntent(Intent intent) {
        GroupDescriptionItem grpItem = null;
        switch (intent.getStringExtra("item_type")) {
            case "image-video":
                grpItem = new GalleryAlbumsDescriptionItem();
                break;
            case "image":
                grpItem = new PictureAlbumsDescriptionItem();
                break;
            case "video":
                grpItem = new VideoCollectionsDescriptionItem();
                break;
            case "music":
                grpItem = new SongGroupsDescriptionItem("PLAYLISTS");
                break;
        }
        if(grpItem != null) {
            if(intent.hasExtra("repos_path")) {
                grpItem.setReposPath(intent.getStringArrayListExtra("repos_path"));
            }
            grpItem.setCollectionName(intent.getStringExtra("collection_name"));
            if(intent.hasExtra("group_number")) {
                grpItem.setGroupUID(intent.getStringExtra("group_number"));
            }
        }
        return grpItem;
    }

    /**
     * Share-by-me lists per media kind, plus NOT_SUPPORTED_SHARE_BY_ME. Unlike isShareWithMeType
     * it has no contacts or groups entry; isShareByMeResourceQuery adds those names.
     */
    public static boolean isShareByMeType(String type) {
        return "PICTURE_SHARE_BY_ME".equals(type)
                || "VIDEO_SHARE_BY_ME".equals(type)
                || "SONG_SHARE_BY_ME".equals(type)
                || "DOCUMENT_SHARE_BY_ME".equals(type)
                || "FOLDERS_SHARE_BY_ME".equals(type)
                || "PICTURE_ALBUMS_SHARE_BY_ME".equals(type)
                || "VIDEO_PLAYLIST_SHARE_BY_ME".equals(type)
                || "SONG_PLAYLIST_SHARE_BY_ME".equals(type)
                || "NOT_SUPPORTED_SHARE_BY_ME".equals(type);
    }

    /**
     * Share-with-me lists per media kind, including the contacts and groups lists and
     * NOT_SUPPORTED_SHRE_WITH_ME.
     */
    public static boolean isShareWithMeType(String type) {
        return "PICTURE_SHRE_WITH_ME".equals(type)
                || "VIDEO_SHRE_WITH_ME".equals(type)
                || "SONG_SHRE_WITH_ME".equals(type)
                || "DOCUMENT_SHRE_WITH_ME".equals(type)
                || "FOLDERS_SHRE_WITH_ME".equals(type)
                || "PICTURE_ALBUMS_SHRE_WITH_ME".equals(type)
                || "VIDEO_PLAYLIST_SHRE_WITH_ME".equals(type)
                || "SONG_PLAYLIST_SHRE_WITH_ME".equals(type)
                || "CONTACTS_SHRE_WITH_ME".equals(type)
                || "GROUPS_SHRE_WITH_ME".equals(type)
                || "NOT_SUPPORTED_SHRE_WITH_ME".equals(type);
    }

    /**
     * Picture and video share lists in both directions, albums and playlists included.
     * isSongDocumentFolderShareType covers the remaining share lists of both directions, including
     * the contacts and groups ones.
     */
    public static boolean isPictureVideoShareType(String type) {
        return "PICTURE_SHARE_BY_ME".equals(type)
                || "VIDEO_SHARE_BY_ME".equals(type)
                || "PICTURE_ALBUMS_SHARE_BY_ME".equals(type)
                || "VIDEO_PLAYLIST_SHARE_BY_ME".equals(type)
                || "PICTURE_SHRE_WITH_ME".equals(type)
                || "VIDEO_SHRE_WITH_ME".equals(type)
                || "PICTURE_ALBUMS_SHRE_WITH_ME".equals(type)
                || "VIDEO_PLAYLIST_SHRE_WITH_ME".equals(type);
    }

    public static boolean isSongDocumentFolderShareType(String type) {
        return "SONG_SHARE_BY_ME".equals(type)
                || "DOCUMENT_SHARE_BY_ME".equals(type)
                || "FOLDERS_SHARE_BY_ME".equals(type)
                || "SONG_PLAYLIST_SHARE_BY_ME".equals(type)
                || "NOT_SUPPORTED_SHARE_BY_ME".equals(type)
                || "SONG_SHRE_WITH_ME".equals(type)
                || "DOCUMENT_SHRE_WITH_ME".equals(type)
                || "FOLDERS_SHRE_WITH_ME".equals(type)
                || "NOT_SUPPORTED_SHRE_WITH_ME".equals(type)
                || "SONG_PLAYLIST_SHRE_WITH_ME".equals(type)
                || "CONTACTS_SHRE_WITH_ME".equals(type)
                || "GROUPS_SHRE_WITH_ME".equals(type)
                || "NOT_SUPPORTED_SHRE_WITH_ME".equals(type);
    }

    /**
     * Picture album and video playlist share lists in both directions; song playlists are not
     * included.
     */
    public static boolean isPlaylistAlbumShareType(String type) {
        return "PICTURE_ALBUMS_SHARE_BY_ME".equals(type)
                || "VIDEO_PLAYLIST_SHARE_BY_ME".equals(type)
                || "PICTURE_ALBUMS_SHRE_WITH_ME".equals(type)
                || "VIDEO_PLAYLIST_SHRE_WITH_ME".equals(type);
    }

    /**
     * Picture shares in both directions, whether of single pictures, album lists or one album's
     * contents.
     */
    public static boolean isPictureAlbumShareType(String type){
        return "PICTURE_ALBUMS_SHARE_BY_ME".equals(type)
                || "PICTURE_ALBUMS_SHRE_WITH_ME".equals(type)
                || "PICTURE_SHARE_BY_ME".equals(type)
                || "PICTURE_SHRE_WITH_ME".equals(type)
                || "PICTURE_WITH_SPECIFIC_ALBUM_SHARE_BY_ME".equals(type)
                || "PICTURE_WITH_SPECIFIC_ALBUM_SHRE_WITH_ME".equals(type);
    }

    /**
     * Holds for exactly the types for which buildListQuery creates a ShareResourcesQueryDto when
     * no search name or root path is given: the items of one shared album or playlist, or of one
     * shared folder.
     */
    public final boolean isShareResourceType(String type) {
        return isSpecificShareByMeType(type) ||
                isSpecificShareWithMeType(type) ||
                "FILES_WITH_SPECIFIC_FOLDER_SHARE_BY_ME".equals(type)
                || "FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME".equals(type);
    }

    /**
     * The three top-level share lists, without a media prefix; isMultiSelectType excludes them and
     * isSharedType includes them.
     */
    public static boolean isShareSelectionType(String type) {
        return "SHRE_WITH_ME".equals(type)
                || "SHARE_BY_ME".equals(type)
                || "SHARE_UNVIEWED".equals(type);
    }

    /**
     * One album or playlist shared by the user; the with-me counterpart below uses the same names
     * with the SHRE_WITH_ME suffix.
     */
    public static boolean isSpecificShareByMeType(String type) {
        return "PICTURE_WITH_SPECIFIC_ALBUM_SHARE_BY_ME".equals(type)
                || "VIDEO_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME".equals(type)
                || "SONG_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME".equals(type);
    }

    public static boolean isSpecificShareWithMeType(String type) {
        return "PICTURE_WITH_SPECIFIC_ALBUM_SHRE_WITH_ME".equals(type)
                || "VIDEO_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME".equals(type)
                || "SONG_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME".equals(type);
    }

    public static boolean isAllType(String type) {
        return "ALL".equals(type);
    }

    public static boolean isRepositoryType(String type) {
        return "REPOSITORY".equals(type);
    }

    /**
     * Every music list, from songs and groups to one playlist and favorites. Unlike
     * isSongCategoryType, it includes PLAYLISTS and SONG_FAVORITES.
     */
    public static boolean isMusicType(String type) {
        return "SONG".equals(type)
                || "ARTISTS".equals(type)
                || "ALBUMS".equals(type)
                || "SONG_WITH_SPECIFIC_ARTIST".equals(type)
                || "SONG_WITH_SPECIFIC_ALBUM".equals(type)
                || "GENRES".equals(type)
                || "SONG_WITH_SPECIFIC_GENRE".equals(type)
                || "PLAYLISTS".equals(type)
                || "SONG_WITH_SPECIFIC_PLAYLIST".equals(type)
                || "SONG_FAVORITES".equals(type);
    }

    /**
     * Narrows a gallery-family type to the type of the chosen subcategory: 1 gives the picture
     * variant, and 2 and 3 give the video variant. For example, GALLERY_FAVORITES with 3 gives
     * VIDEO_FAVORITES. A subcategory of 0 or less, or a type outside the four cases, is returned
     * unchanged. With a subcategory above 0, a null type throws NullPointerException in the String
     * switch.
     */
    public static String remapQueryType(String type, int selectedSubCategory){
        if ("MONTH_TIMELINE_GALLERY".equals(type)) {
            // The reset runs for MONTH_TIMELINE_GALLERY whatever the subcategory, even 0. Remaps
            // of other types leave the flags as an earlier month-gallery remap set them.
            savedStoriesFilter = false;
            videosFilter = false;
        }
        if (selectedSubCategory > 0) {
            switch (type) {
                case "MONTH_TIMELINE_GALLERY":
                    switch (selectedSubCategory) {
                        case 1:
                            type = "MONTH_TIMELINE_IMAGES";
                            break;
                        case 2:
                            // Besides changing the type, subcategories 2 and 3 of the month
                            // gallery timeline write the static filters. buildListQuery later
                            // copies those filters onto specific-timeline queries, so this remap
                            // must run before that query is built for the flags to apply.
                            // Any other subcategory leaves both flags cleared.
                            savedStoriesFilter = false;
                            videosFilter = true;
                            type = "MONTH_TIMELINE_VIDEOS";
                            break;
                        case 3:
                            savedStoriesFilter = true;
                            videosFilter = false;
                            type = "MONTH_TIMELINE_VIDEOS";
                            break;
                        default:
                            break;
                    }
                    break;
                // Both the whole gallery and one gallery album map to the plain PICTURE or MOVIE
                // list, so the album restriction is not part of the returned type.
                case "GALLERY":
                    switch (selectedSubCategory) {
                        case 1:
                            type = "PICTURE";
                            break;
                        case 2:
                            type = "MOVIE";
                            break;
                        case 3:
                            type = "MOVIE";
                            break;
                        default:
                            break;
                    }
                    break;
                case "GALLERY_WITH_SPECIFIC_ALBUM":
                    switch (selectedSubCategory) {
                        case 1:
                            type = "PICTURE";
                            break;
                        case 2:
                            type = "MOVIE";
                            break;
                        case 3:
                            type = "MOVIE";
                            break;
                        default:
                            break;
                    }
                    break;
                case "GALLERY_FAVORITES":
                    switch (selectedSubCategory) {
                        case 1:
                            type = "PICTURE_FAVORITES";
                            break;
                        case 2:
                            type = "VIDEO_FAVORITES";
                            break;
                        case 3:
                            type = "VIDEO_FAVORITES";
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
        return type;
    }

    // Type checks the data fragments ask of a query's type, from the type names above.

    /** Month timelines: their items are TimeLineDescriptionItems, turned into one query by buildTimelineQuery. */
    public static boolean isTimelineType(String type) {
        return isMonthTimelineType(type);
    }

    /** A delete or download of a timeline selection goes by one query (buildTimelineQuery). */
    public static boolean supportsQueryDelete(String type) {
        return isMonthTimelineType(type);
    }

    /** Lists of song groups (albums, artists, genres, playlists): their items become one buildSongGroupsQuery. */
    public static boolean isSongGroupType(String type) {
        // Accepts ALBUMS, ARTISTS, GENRES, PLAYLISTS and SONG_GROUP; no other method here tests
        // SONG_GROUP.
        return isMusicCategoryType(type) || isPlaylistsType(type) || "SONG_GROUP".equals(type);
    }

    /**
     * Its answer equals that of isSongGroupType, whose items buildQueryForItems turns into one
     * query.
     */
    public static boolean isQueryDownloadType(String type) {
        return isSongGroupType(type);
    }

    /**
     * Delegates to buildSongGroupsQuery, so items other than SongGroupsDescriptionItems add
     * nothing, and a list without any gives a query with no group names.
     */
    public static ListQueryDto buildQueryForItems(List<DescriptionItem> items) {
        return buildSongGroupsQuery(items);
    }

    /** Lists whose items can be selected together in action mode (all but share lists and single items). */
    public static boolean isMultiSelectType(String type) {
        // A null type gives false. Otherwise a type passes unless it ends in _ITEM, is one of the
        // three top-level share lists, or is SHARE, so unknown types also allow multi-selection.
        return type != null && !type.endsWith("_ITEM") && !isShareSelectionType(type) && !"SHARE".equals(type);
    }

    /** Lists shown as plain rows, not as a grid. */
    public static boolean isSimpleListType(String type) {
        // Documents, song lists, song groups, folders, ALL, RECENT and CONTACTS; picture, video
        // and gallery lists are not included.
        return isDocumentOrFavoritesType(type) || isSongListType(type) || isSongGroupType(type) || isFolderType(type)
                || "ALL".equals(type) || "RECENT".equals(type) || isContactsType(type);
    }

    /** Picker of media items: it enters selection by itself and consumes the back press. */
    public static boolean isAlbumPicker(boolean selection, String type) {
        return isMediaSelected(selection, type);
    }

    /**
     * Same answer as isAlbumPicker, and so as isMediaSelected.
     */
    public static boolean consumesBackPress(boolean selection, String type) {
        return isAlbumPicker(selection, type);
    }

    /**
     * Needs selection mode on an album, gallery album or collection list; canCreatePlaylist is the
     * PLAYLISTS counterpart.
     */
    public static boolean canCreateAlbum(boolean selection, String type) {
        return selection && isAlbumSelectionType(type);
    }

    public static boolean canCreatePlaylist(boolean selection, String type) {
        return selection && isPlaylistSelectionType(type);
    }

    public static boolean isAlbumSelectionType(String type) {
        return "PICTURE_ALBUMS".equals(type) || "GALLERY_ALBUMS".equals(type) || "COLLECTIONS".equals(type);
    }

    public static boolean isPlaylistSelectionType(String type) {
        return "PLAYLISTS".equals(type);
    }

    /**
     * True exactly when there is no query; the query's content is not looked at.
     */
    public static boolean isOverlaySuppressed(ListQueryDto query) {
        return query == null;
    }

    public static boolean hasFavoritesHeader(String type) {
        return isFavoritesCategory(type) || isFavoritesType(type);
    }

    /** Story and flashback lists have no sort or group choice on a phone. */
    public static boolean hidesSortOnPhone(String type) {
        // Story lists as isStoryType defines them, plus GALLERY_FLASHBACKS, the one type
        // isSmartAlbumsType accepts.
        return isStoryType(type) || "GALLERY_FLASHBACKS".equals(type);
    }

    public static boolean isRecentType(String type) {
        return "RECENT".equals(type);
    }

    /**
     * A query passes when it exists and has a type, whatever its sorting or paging.
     */
    public static boolean validateQuery(ListQueryDto query) {
        return query != null && query.getTypeOfItem() != null;
    }

    /** Lists of one album, collection or playlist: the whole collection can be shared. */
    public static boolean isShareableCollection(String type) {
        return "PICTURES_WITH_SPECIFIC_ALBUM".equals(type) || "GALLERY_WITH_SPECIFIC_ALBUM".equals(type)
                || "MOVIES_WITH_SPECIFIC_COLLECTION".equals(type) || "SONG_WITH_SPECIFIC_PLAYLIST".equals(type);
    }

    /**
     * Picture, video and gallery lists, timelines and favorites included, plus documents and
     * document favorites; music lists are not included.
     */
    public static boolean isShareableMediaType(String type) {
        return isPictureType(type) || isVideoType(type) || isGalleryType(type) || isDocumentOrFavoritesType(type);
    }

    public static boolean isFolderType(String type) {
        return "FOLDER".equals(type) || "BROWSE FOLDER".equals(type) || "FOLDERS_SELECTED".equals(type)
                || "FILE_WITH_SPECIFIC_FOLDER_SELECTED".equals(type);
    }

    /**
     * Any share list: current shares, the three top-level lists, and every per-media by-me and
     * with-me list. The single-share resource types are not included.
     */
    public static boolean isSharedType(String type) {
        return "SHARE".equals(type) || isShareSelectionType(type) || isShareByMeType(type) || isShareWithMeType(type);
    }

    /**
     * Covers both music playlists and video collections, each as the list of them or as one of
     * them.
     */
    public static boolean isPlaylistType(String type) {
        return "PLAYLISTS".equals(type) || "COLLECTIONS".equals(type) || "SONG_WITH_SPECIFIC_PLAYLIST".equals(type)
                || "MOVIES_WITH_SPECIFIC_COLLECTION".equals(type);
    }

    /**
     * The story list, one story, its scenes and the saved stories.
     */
    public static boolean isStoryType(String type) {
        return "GALLERY_STORIES".equals(type) || "TYPE_GALLERY_WITH_SPECIFIC_STORY".equals(type)
                || "TYPE_STORY_WITH_SPECIFIC_SCENES".equals(type) || isSavedStoriesType(type);
    }

    public static boolean isSmartAlbumsType(String type) {
        return "GALLERY_FLASHBACKS".equals(type);
    }

    /** Lists of groups (albums, collections, playlists, artists, genres). */
    public static boolean isGroupedType(String type) {
        // Album, gallery album and collection lists, plus every song group list.
        return isAlbumSelectionType(type) || isSongGroupType(type);
    }

    /** Share lists with items of one share (its resources). */
    public static boolean isShareWithMeResourceQuery(String type) {
        // The with-me share lists, plus the contents of one album, playlist or folder shared with
        // the user.
        return isShareWithMeType(type) || isSpecificShareWithMeType(type)
                || "FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME".equals(type);
    }

    /** Items of one share, shared by or with the user (GalleryViewActivity pages them by share). */
    public static boolean isShareResourceQuery(String type) {
        return isShareWithMeResourceQuery(type) || isShareByMeResourceQuery(type);
    }

    public static boolean isShareByMeResourceQuery(String type) {
        // Also accepts CONTACTS_SHARE_BY_ME and GROUPS_SHARE_BY_ME, which isShareByMeType does not
        // list.
        return isShareByMeType(type) || isSpecificShareByMeType(type) || "FILES_WITH_SPECIFIC_FOLDER_SHARE_BY_ME".equals(type)
                || "CONTACTS_SHARE_BY_ME".equals(type) || "GROUPS_SHARE_BY_ME".equals(type);
    }

    /** The list of current shares. */
    public static boolean isCurrentSharesQuery(String type) {
        return "SHARE".equals(type);
    }

    /**
     * True only for SHARE_UNVIEWED, which isShareSelectionType also accepts.
     */
    public static boolean isSyncReportQuery(String type) {
        return "SHARE_UNVIEWED".equals(type);
    }

    /** Lists of shares and of a share's items (the share lists' rows open them), both from the share cache. */
    public static boolean isSharesQuery(String type) {
        // Top-level share lists and per-media share lists; the current shares list (SHARE) and the
        // single-share resource types are not included.
        return isShareSelectionType(type) || isSharedItemsType(type);
    }

    /** Selections that can be taken out of their share. */
    public static boolean isSharedItemsType(String type) {
        // Per-media by-me and with-me lists, the same union that isSharedType builds on.
        return isShareByMeType(type) || isShareWithMeType(type);
    }
}
