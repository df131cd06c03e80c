/*
 * Reads contact fields from a cursor by column name and from the cursor's extras bundle, and packs
 * one row into a Parcelable Contact. The sort setting chooses which name column counts as the
 * display name.
 */
package com.bridato.syncdrive.android.ui.nab.adapters;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.bridato.syncdrive.android.model.util.CursorUtils;

import java.util.List;

public class CloudContactsAdapterContract {

    /**
     * 0 selects display_name and 1 selects display_name_alt; getDisplayName throws for any other
     * value.
     */
    private int mSortBy;

    public CloudContactsAdapterContract(int sortBy) {
        mSortBy = sortBy;
    }

    public void setSortBy(int sortBy) {
        mSortBy = sortBy;
    }

    public String getDisplayName(Cursor cursor) {
        final String displayName;
        switch (mSortBy) {
            // The column is chosen on every read, so setSortBy takes effect at the next call.
            case 0:
                displayName = CursorUtils.getString(cursor, "display_name", null);
                break;
            case 1:
                displayName = CursorUtils.getString(cursor, "display_name_alt", null);
                break;
            default:
                throw new IllegalStateException("unsupported sor order(" + mSortBy + ")");
        }
        return displayName;
    }

    /**
     * Passes -1 to CursorUtils as the default id.
     */
    public long getId(Cursor cursor) {
        return CursorUtils.getLong(cursor, "_id", -1L);
    }

    public long getContactId(Cursor cursor) {
        return CursorUtils.getLong(cursor, "contact_id", -1L);
    }

    public boolean isStarred(Cursor cursor) {
        return CursorUtils.getBoolean(cursor, "starred", false);
    }

    /**
     * Counts and index lists come from the cursor's extras rather than its rows; Bundle.getInt
     * yields 0 for a missing key.
     */
    public int getContactCount(Cursor cursor) {
        return cursor.getExtras().getInt("contact_count");
    }

    public int getStarredContactCount(Cursor cursor) {
        return cursor.getExtras().getInt("favorite_count");
    }

    /**
     * getStringArrayList yields null for a missing key. ContactCloudAdapter.swapCursor pairs these
     * names with getIndexPositions by list index.
     */
    public List<String> getIndexNames(Cursor cursor) {
        return cursor.getExtras().getStringArrayList("index_name");
    }

    public List<Integer> getIndexPositions(Cursor cursor) {
        return cursor.getExtras().getIntegerArrayList("index_positions");
    }

    /**
     * Reads only the current row, so the caller must position the cursor first.
     */
    public Contact getContact(Cursor cursor) {
        Contact contact = new Contact();
        contact.setDisplayName(getDisplayName(cursor));
        contact.setId(getId(cursor));
        contact.setContactId(getContactId(cursor));
        contact.setStarred(isStarred(cursor));
        return contact;
    }

    /**
     * Parcelable holder for one row's name, ids and starred flag.
     */
    public static class Contact implements Parcelable {

        private String mDisplayName;

        private long mId;

        private long mContactId;

        private boolean mStarred;

        /**
         * Reads fields in the order writeToParcel writes them: name, id, contact id, then starred
         * as an int.
         */
        protected Contact(Parcel in) {
            mDisplayName = in.readString();
            mId = in.readLong();
            mContactId = in.readLong();
            mStarred = in.readInt() != 0;
        }

        public Contact() {

        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public void setDisplayName(String displayName) {
            mDisplayName = displayName;
        }

        public long getId() {
            return mId;
        }

        public void setId(long id) {
            mId = id;
        }

        public long getContactId() {
            return mContactId;
        }

        public void setContactId(long contactId) {
            mContactId = contactId;
        }

        public boolean isStarred() {
            return mStarred;
        }

        public void setStarred(boolean starred) {
            mStarred = starred;
        }


        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The field order here must match the Parcel constructor; starred is written as 1 or 0.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mDisplayName);
            dest.writeLong(mId);
            dest.writeLong(mContactId);
            if (mStarred) {
                dest.writeInt(YES);
            } else {
                dest.writeInt(NO);
            }
        }

        private static final int YES = 1;

        private static final int NO = 0;

        /**
         * Lets Parcel rebuild single Contact objects and Contact arrays.
         */
        public static final Creator<Contact> CREATOR = new Creator<Contact>() {
            @Override
            public Contact createFromParcel(Parcel in) {
                return new Contact(in);
            }

            @Override
            public Contact[] newArray(int size) {
                return new Contact[size];
            }
        };


    }

}
