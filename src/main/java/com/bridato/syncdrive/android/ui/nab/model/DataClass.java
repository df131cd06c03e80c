/*
 * Holds one selectable sync category for the settings screen: its icon and title resource ids,
 * sizes, item count, selection and enabled flags, and the instant-upload setting. DataClassUtils
 * builds these from stored settings and cached statistics. Android's Parcelable machinery carries
 * them between components through writeToParcel, the Parcel constructor and CREATOR, and these
 * must write and read the fields in the same order.
 */
package com.bridato.syncdrive.android.ui.nab.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DataClass implements Parcelable {

    /** The icon of dataclass */
    public int icon;

    public int title;

    public int size;

    public int maxSize;

    public boolean selected;

    /**
     * Starts equal to selected in both constructors and is never parceled, so after unparceling it
     * matches the received selection rather than any earlier one.
     */
    public boolean previousSelectedState;

    /** dataclass type */
    public String type;

    /** estimated time */
    public int time;

    /** number of items */
    public int count;

    /** Instant photo upload setting, -1 when it does not apply. */
    public int instantUpload = -1;

    public boolean enabled;

    public DataClass(final int icon, final int title, final int size,
            final int maxSize, final boolean selected, int instantUpload,
            final String type, final int time, final int count, boolean enabled) {
        super();
        this.icon = icon;
        this.title = title;
        this.size = size;
        this.maxSize = maxSize;
        this.selected = selected;
        this.previousSelectedState = this.selected;
        this.instantUpload = instantUpload;
        this.type = type;
        this.time = time;
        this.count = count;
        this.enabled = enabled;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: icon, title, size, maxSize,
     * selected, type, time, count, instantUpload, enabled. Changing one side without the other
     * shifts every later value. Booleans travel as ints, where any non-zero value means true.
     */
    public DataClass(final Parcel in) {
        this.icon = in.readInt();
        this.title = in.readInt();
        this.size = in.readInt();
        this.maxSize = in.readInt();
        this.selected = in.readInt() != 0;
        this.previousSelectedState = this.selected;
        this.type = in.readString();
        this.time = in.readInt();
        this.count = in.readInt();
        this.instantUpload = in.readInt();
        this.enabled = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(this.icon);
        dest.writeInt(this.title);
        dest.writeInt(this.size);
        dest.writeInt(this.maxSize);
        dest.writeInt(this.selected ? 1 : 0);
        dest.writeString(this.type);
        dest.writeInt(this.time);
        dest.writeInt(this.count);
        dest.writeInt(this.instantUpload);
        dest.writeInt(this.enabled ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                @Override
                public DataClass createFromParcel(final Parcel in) {
                    return new DataClass(in);
                }

                @Override
                public DataClass[] newArray(final int size) {
                    return new DataClass[size];
                }
            };

    /**
     * Positions in the dataclass string array that getDataClasses switches on. Position 1 has no
     * constant, so an entry there falls to the default case and is dropped.
     */
    static final int CONTACT_IDX = 0;

    static final int PHOTO_IDX = 2;

    static final int VIDEO_IDX = 3;

    static final int MUSIC_IDX = 4;

    static final int FILE_IDX = 5;

    static final int MESSAGE_IDX = 6;

    static final int LOGS_IDX = 7;

    public static final int MB_UPLOAD_PER_MN_LTE = 16;

    public static final int MB_UPLOAD_PER_MN_WIFI = 40;

    public static final int NB_CONTACTS_PER_MN = 200;

    public static final int NB_MESSAGES_PER_MN_LTE = 100;

    public static final int NB_MESSAGES_PER_MN_WIFI = 200;

    public static final int NB_CALLS_PER_MN = 500;

}
