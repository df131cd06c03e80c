/*
 * Maps a ListQueryDto's item-type string to string resource ids for a list screen's toolbar title
 * and description, and classifies item types and resource ids. getTitleResource and
 * getDescriptionResource switch on getTypeOfItem, with some cases also reading the fragment item
 * type, the stories-search flag or the saved-stories filter. isBrowsableType and
 * isSubtitleResource are linear membership tests over fixed arrays. Every id
 * getDescriptionResource can return is in the subtitle set except gg, sJ, st, su and sv. The class
 * holds no state and has only a private constructor.
 */
package com.bridato.syncdrive.android.ui.util;

import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.ui.R;

public final class PagingUtil {

    private PagingUtil() {
    }

    // method returns toolbar caption based on item type. In case of no proper resource returns 0.
    public static int getTitleResource(ListQueryDto listQueryDto) {
        int title = 0;
        // A switch on a String throws NullPointerException when getTypeOfItem() returns null;
        // unmatched types fall to default and keep 0.
        switch (listQueryDto.getTypeOfItem()) {
            case "PICTURES_WITH_SPECIFIC_ALBUM":
            case "ALBUM_WITH_SPECIFIC_ARTIST":
            case "GALLERY_WITH_SPECIFIC_ALBUM":
                title = R.string.sc;
                break;
            case "GALLERY_ALBUMS":
                // Example: GALLERY_ALBUMS with fragment item type 16 gives sm; any other value
                // gives si.
                title = listQueryDto.getFragmentItemType() == 16
                        ? R.string.sm : R.string.si;
                break;
            case "GALLERY_STORIES":
                title = listQueryDto.isStoriesSearch()
                        ? R.string.sW : R.string.sm;
                break;
            case "GALLERY_FAVORITES":
                title = R.string.sk;
                break;
            case "VIDEO_FAVORITES":
                title = R.string.sO;
                break;
            case "MOVIES_WITH_SPECIFIC_COLLECTION":
                title = R.string.sQ;
                break;
            case "PICTURE_FAVORITES":
                title = R.string.sC;
                break;
            case "GALLERY":
            case "MONTH_TIMELINE_GALLERY":
                title = R.string.sn;
                break;
            case "PICTURE":
            case "MONTH_TIMELINE_IMAGES":
                title = R.string.sG;
                break;
            case "MOVIE":
            case "MONTH_TIMELINE_VIDEOS":
                // For fragment item type 19 no title is chosen and 0 is returned; otherwise the
                // saved-stories filter picks sL over sU.
                if (19 != listQueryDto.getFragmentItemType()) {
                    title = listQueryDto.isSavedStoriesFilter() ? R.string.sL : R.string.sU;
                }
                break;
            case "ALBUMS":
            case "ARTISTS":
            case "SONG":
            case "GENRES":
                title = R.string.sA;
                break;
            case "SONG_FAVORITES":
                title = R.string.sr;
                break;
            case "DOCUMENT_FAVORITES":
                title = R.string.sf;
                break;
            case "PLAYLISTS":
                title = R.string.sx;
                break;
            case "SONG_WITH_SPECIFIC_PLAYLIST":
                title = R.string.sz;
                break;
            case "DOCUMENT":
                title = R.string.sh;
                break;
            default:
                break;
        }
        return title;
    }

    /**
     * Matched by exact, case-sensitive equals against getTypeOfItem(), so entries such as
     * SHRE_WITH_ME must be spelled as the query produces them, as getDescriptionResource also
     * does.
     */
    private static final String[] BROWSABLE_TYPES = {"PICTURE", "GALLERY",
            "SONG", "ALBUMS", "GENRES", "ARTISTS", "MOVIE",
            "ALL", "RECENT", "DOCUMENT", "MONTH_TIMELINE_IMAGES",
            "MONTH_TIMELINE_GALLERY", "MONTH_TIMELINE_VIDEOS", "SHARE_BY_ME", "SHRE_WITH_ME"};

    public static boolean isBrowsableType(ListQueryDto query) {
        for (final String type : PagingUtil.BROWSABLE_TYPES) {
            // equals is called on the constant, so a null item type yields false rather than an
            // exception.
            if (type.equals(query.getTypeOfItem())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds 21 ids; order does not matter because isSubtitleResource only tests membership.
     */
    private final static int[] mSubtitleCaptionTypes = {R.string.rI, R.string.rK, R.string.rG,
            R.string.sj, R.string.sB, R.string.sN, R.string.sq, R.string.se, R.string.sl, R.string.sS,
            R.string.sK, R.string.sM, R.string.sE, R.string.sg, R.string.ss, R.string.sP, R.string.sb,
            R.string.sy, R.string.rL, R.string.rM, R.string.sV};

    public static boolean isSubtitleResource(final int res) {
        for (int sctype : mSubtitleCaptionTypes) {
            if (res == sctype) {
                return true;
            }
        }
        return false;
    }


    public static int getDescriptionResource(ListQueryDto listQueryDto) {
        int desc;
        // As in getTitleResource, a null item type throws; every other unmatched type falls back
        // to gg, so this method always returns one of the listed ids.
        switch (listQueryDto.getTypeOfItem()) {
            case "RECENT":
            case "ALL":
                desc = R.string.gg;
                break;
            case "PLAYLISTS":
                desc = R.string.sJ;
                break;
            case "PICTURES_WITH_SPECIFIC_ALBUM":
                desc = R.string.sb;
                break;
            case "GALLERY_WITH_SPECIFIC_ALBUM":
                desc = R.string.sb;
                break;
            case "VIDEO_FAVORITES":
                desc = R.string.sN;
                break;
            case "MOVIE":
            case "MONTH_TIMELINE_VIDEOS":
                // Example: MOVIE with the saved-stories filter on yields sK, and with it off
                // yields sS; fragment item type 19 is not checked here, unlike in the title.
                desc = listQueryDto.isSavedStoriesFilter() ? R.string.sK : R.string.sS;
                break;
            case "TYPE_STORY_WITH_SPECIFIC_SAVED_STORIES":
                desc = R.string.sM;
                break;
            case "MOVIES_WITH_SPECIFIC_COLLECTION":
                desc = R.string.sP;
                break;
            case "PICTURE_FAVORITES":
                desc = R.string.sB;
                break;
            case "GALLERY_FAVORITES":
                desc = R.string.sj;
                break;
            case "ALBUMS":
            case "ARTISTS":
            case "SONG":
            case "GENRES":
                desc = R.string.ss;
                break;
            case "PICTURE_ALBUMS":
            case "GALLERY_ALBUMS":
                // PICTURE_ALBUMS shares the GALLERY_ALBUMS rule: type 16 gives rK, any other value
                // rI.
                desc = listQueryDto.getFragmentItemType() == 16
                        ? R.string.rK : R.string.rI;
                break;
            case "GALLERY_STORIES":
                // Stories search gives sV, otherwise rK, the same id as the type-16 album case.
                desc = listQueryDto.isStoriesSearch()
                        ? R.string.sV : R.string.rK;
                break;
            case "DOCUMENT_FAVORITES":
                desc = R.string.se;
                break;
            case "COLLECTIONS":
                desc = R.string.rG;
                break;
            case "SHARE_BY_ME":
                desc = R.string.rL;
                break;
            case "SHRE_WITH_ME":
                desc = R.string.rM;
                break;
            case "ALBUM_WITH_SPECIFIC_ARTIST":
                desc = R.string.sb;
                break;
            case "SONG_WITH_SPECIFIC_ALBUM":
                desc = R.string.st;
                break;
            case "SONG_WITH_SPECIFIC_ARTIST":
                desc = R.string.su;
                break;
            case "SONG_WITH_SPECIFIC_GENRE":
                desc = R.string.sv;
                break;
            case "SONG_WITH_SPECIFIC_PLAYLIST":
                desc = R.string.sy;
                break;
            case "SONG_FAVORITES":
                desc = R.string.sq;
                break;
            case "DOCUMENT":
                desc = R.string.sg;
                break;
            case "PICTURE":
            case "MONTH_TIMELINE_IMAGES":
                desc = R.string.sE;
                break;
            case "GALLERY":
            case "MONTH_TIMELINE_GALLERY":
                desc = R.string.sl;
                break;
            default:
                desc = R.string.gg;
        }
        return desc;
    }
}
