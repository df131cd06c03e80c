/*
 * Describes one sort request (a field, a direction and a query string) as a serializable value and
 * renders it two ways: toString gives a key=value string, and appendSortInfoDto writes a
 * dollar-delimited segment into a URL builder. The synchronized setters mark a cached hash stale,
 * hashCode lazily rebuilds it from toString, and readObject restores the transient flag after
 * deserialization.
 */
package com.bridato.syncdrive.android.model.datalayer.conn.dto;

import android.text.TextUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

public class SortInfoDto implements Serializable {

    private static final long serialVersionUID = 1779554773310687775L;

    /**
     * Allow you to sort by file name
     */
    public static final String FIELD_NAME = "name";

    /**
     * Allow you to sort by file name's extension
     */
    public static final String FIELD_EXT = "extension";

    /**
     * Allow you to sort by file size
     */
    public static final String FIELD_SIZE = "size";

    public static final String FIELD_ID = "_id";

    /**
     * Allow you to sort by file type
     */
    public static final String FIELD_TYPE_NAME = "type,name";

    /**
     * Allow you to sort by file date
     */
    public static final String FILED_DATE_MODIFIED = "date_modified";

    public static final String FIELD_TIMELINE_DATE = "timelineDate";

    public static final String FILED_DATE_ADDED = "date_added";

    /**
     * Allow you to sort by version creation date
     */
    public static final String FIELD_VER_CRD = "versionCreated";

    public static final String FIELD_TITLE_NAME = "title,name";

    public static final String FIELD_CAPTURE_DATE = "captureDate";

    public static final String FIELD_ALBUM_TITLE_NAME = "album,title,name";

    public static final String FIELD_ARTIST_TITLE_NAME = "artist,title,name";

    public static final String FIELD_GENRE_TITLE_NAME = "genre,title,name";

    public static final String FIELD_TRACK_TITLE_NAME = "track,title,name";

    /**
     * Ascending order
     */
    public static final String SORT_ASC = "asc";

    public static final String SORT_ASC_ASC = "asc,asc";

    public static final String SORT_ASC_ASC_ASC = "asc,asc,asc";

    /**
     * Descending order
     */
    public static final String SORT_DESC = "desc";

    public static final String SORT_DESC_ASC = "desc,asc";

    /**
     * Transient, so it is not serialized. True means mHashCode is stale, and it starts true so
     * that the first hashCode call computes it.
     */
    protected transient AtomicBoolean mNeedsRehash = new AtomicBoolean(true);

    /**
     * Holds the hash of toString() and is only valid while mNeedsRehash is false.
     */
    protected transient volatile int mHashCode;

    private String mField = FIELD_NAME;

    /**
     * "asc" or "desc"
     */
    private String mSortType = SORT_ASC;

    /**
     * No setter exists, so it stays empty unless deserialized data carries a value.
     */
    private String mQueryType = "";

    public String getField() {
        return mField;
    }

    /**
     * The setter flags the hash stale under the same lock that hashCode takes, so hashCode cannot
     * cache a value for the old field.
     */
    public synchronized void setField(String field) {
        mNeedsRehash.set(true);
        mField = field;
    }

    public String getSortType() {
        return mSortType;
    }

    public synchronized void setSortType(String sortType) {
        mNeedsRehash.set(true);
        mSortType = sortType;
    }

    public String getQueryType() {
        return mQueryType;
    }

    @Override
    public String toString() {
        // Defaults give field=name&sortType=asc& with a trailing ampersand, and a query q gives
        // field=name&sortType=asc&query=q.
        return mQueryType.isEmpty() ? ("field=" + mField + "&"
                + "sortType=" + mSortType + "&")
                : ("field=" + mField + "&"
                        + "sortType=" + mSortType + "&"
                        + "query=" + mQueryType);
    }

    /**
     * Empty or null parts are left blank between the dollar signs, so defaults append $name$asc$
     * and an empty field gives $$asc$.
     */
    public void appendSortInfoDto(StringBuilder url) {
        url.append("$");
        if (!TextUtils.isEmpty(mField)) {
            url.append(mField);
        }
        url.append('$');
        if (!TextUtils.isEmpty(mSortType)) {
            url.append(mSortType);
        }
        url.append('$');
        if (!TextUtils.isEmpty(mQueryType)) {
            url.append(mQueryType);
        }

    }

    @Override
    public synchronized int hashCode() {
        // compareAndSet both checks and clears the flag, so the string hash is computed at most
        // once per change.
        if (mNeedsRehash.compareAndSet(true, false)) {
            mHashCode = toString().hashCode();
        }
        return mHashCode;
    }

    @Override
    public boolean equals(final Object o) {

        if (o instanceof SortInfoDto) {

            final SortInfoDto another = (SortInfoDto) o;

            return TextUtils.equals(mField, another.mField)
                    && TextUtils.equals(mSortType, another.mSortType)
                    && TextUtils.equals(mQueryType, another.mQueryType);

        }

        // Null and other types fall through to Object.equals, which returns false for them.
        return super.equals(o);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Transient fields come back null and 0 from the stream, so the flag is recreated as true
        // to make the next hashCode call rebuild mHashCode.
        mNeedsRehash = new AtomicBoolean(true);
    }
}
