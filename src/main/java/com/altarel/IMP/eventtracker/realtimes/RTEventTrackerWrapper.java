/*
 * Derives readable type names for a media entity from query parameters of its global persistent
 * ID, read as a URL. Each getter reparses the ID, then maps a short code through SelectionType or
 * GenerationType: "st" gives the selection type, "gt" the generation type and "bt" an optional
 * base type. Unknown or missing codes fall back to UNKNOWN or OTHER, except the base type, which
 * is null when absent.
 */
package com.altarel.IMP.eventtracker.realtimes;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.util.URL;

public class RTEventTrackerWrapper {
    private MediaEntity entity;

    public RTEventTrackerWrapper(MediaEntity entity) {
        this.entity = entity;
    }

    /**
     * Example: an ID with st=u yields "User"; a missing st passes null and yields "Unknown".
     */
    public String getSelectionTypeName() {
        URL url = parseEntityUrl();
        String selectionShortType = url.getQueryParam("st");
        SelectionType type = SelectionType.fromShortName(selectionShortType);
        return type.getFullName();
    }

    /**
     * Delegates to findGenerationType with "gt", so a missing code reports "Other".
     */
    public String getGenerationTypeName() {
        GenerationType type = findGenerationType("gt");
        return type.getFullName();
    }

    /**
     * Unlike getGenerationTypeName, a missing bt gives null rather than "Other"; any non-null
     * unrecognized code still gives "Other".
     */
    public String getBaseTypeName() {
        URL url = parseEntityUrl();
        String baseShortType = url.getQueryParam("bt");
        return baseShortType != null ? GenerationType.fromShortName(baseShortType).getFullName() : null;
    }

    private GenerationType findGenerationType(String queryParamName) {
        URL url = parseEntityUrl();
        String shortType = url.getQueryParam(queryParamName);
        return GenerationType.fromShortName(shortType);
    }

    /**
     * Parsing failures other than IllegalArgumentException are not caught here and reach the
     * caller.
     */
    private URL parseEntityUrl() {
        URL url;

        try {
            url = new URL(entity.getGlobalPersistentID());
        } catch (IllegalArgumentException e) {
            // Fall back to a dummy scheme when the ID can't be parsed as a URL
            url = new URL("dummy://" + entity.getGlobalPersistentID());
        }

        return url;
    }

    public String getGlobalPersistentId() {
        return entity.getGlobalPersistentID();
    }

    public enum SelectionType {
        AUTO("a", "Auto"),
        USER("u", "User"),
        UNKNOWN("un", "Unknown");

        private String mShortName;
        private String mFullName;

        /**
         * Compares the constant against the argument, so a null argument matches nothing and gives
         * UNKNOWN; matching is case-sensitive, so "A" also gives UNKNOWN.
         */
        public static SelectionType fromShortName(String shortName) {
            return AUTO.getShortName().equals(shortName) ? AUTO :
                    USER.getShortName().equals(shortName) ? USER :
                            UNKNOWN;
        }

        SelectionType(String shortName, String fullName) {
            mShortName = shortName;
            mFullName = fullName;
        }

        public final String getShortName() {
            return mShortName;
        }

        public final String getFullName() {
            return mFullName;
        }
    }

    /**
     * Each constant carries three names: the short code found in IDs, the full name reported by
     * the getters, and a group type name used by fromOriginalGroupTypeName.
     */
    public enum GenerationType {
        ADHOC("adhc", "Ad_Hoc", "adhoc"),
        CURATED("bpht", "Curated_Best_Photo", "curated"),
        EVENT("evnt", "Event", "event"),
        ALBUM("albm", "Album", "album"),
        SAVED("save", "Saved", "saved"),
        FOLDER("fldr", "Folder", "folder"),
        TRIP("trip", "Trip", "trip"),
        OTHER("othr", "Other", "other");

        private String mShortName;
        private String mFullName;
        private String mOriginalGroupTypeName;

        /**
         * Any unmatched or null code, including "othr" itself, resolves to OTHER through the final
         * fallback; for example, "evnt" gives EVENT and the full name "Event".
         */
        public static GenerationType fromShortName(String shortName) {
            return ADHOC.getShortName().equals(shortName) ? ADHOC :
                    CURATED.getShortName().equals(shortName) ? CURATED :
                            EVENT.getShortName().equals(shortName) ? EVENT :
                                    ALBUM.getShortName().equals(shortName) ? ALBUM :
                                            SAVED.getShortName().equals(shortName) ? SAVED :
                                                    TRIP.getShortName().equals(shortName) ? TRIP :
                                                            FOLDER.getShortName().equals(shortName) ? FOLDER :
                                                                    OTHER;
        }

        /**
         * Same lookup keyed on the lower-case group names, so "curated" gives CURATED and anything
         * else gives OTHER.
         */
        public static GenerationType fromOriginalGroupTypeName(String groupTypeName) {
            return ADHOC.getOriginalGroupTypeName().equals(groupTypeName) ? ADHOC :
                    CURATED.getOriginalGroupTypeName().equals(groupTypeName) ? CURATED :
                            EVENT.getOriginalGroupTypeName().equals(groupTypeName) ? EVENT :
                                    ALBUM.getOriginalGroupTypeName().equals(groupTypeName) ? ALBUM :
                                            SAVED.getOriginalGroupTypeName().equals(groupTypeName) ? SAVED :
                                                    TRIP.getOriginalGroupTypeName().equals(groupTypeName) ? TRIP :
                                                            FOLDER.getOriginalGroupTypeName().equals(groupTypeName) ? FOLDER :
                                                                    OTHER;
        }

        GenerationType(String shortName, String fullName, String groupTypeName) {
            mShortName = shortName;
            mFullName = fullName;
            mOriginalGroupTypeName = groupTypeName;
        }

        public final String getShortName() {
            return mShortName;
        }

        public final String getFullName() {
            return mFullName;
        }

        public final String getOriginalGroupTypeName() {
            return mOriginalGroupTypeName;
        }
    }

}
