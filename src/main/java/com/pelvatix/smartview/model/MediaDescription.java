/*
 * Describes one media item (its type, URL, duration, text metadata, MIME type and an optional EXIF
 * value), maps it to JSON keys through Gson annotations and flattens it into a Parcel. Chained
 * setters fill it in, and getLength adds the character lengths of every field plus a fixed margin,
 * giving a rough size figure for the item's data.
 */
package com.pelvatix.smartview.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class MediaDescription implements Parcelable {

    /**
     * Kinds of media; toString is pinned to name() so length() counts the constant's own letters,
     * for example 9 for THUMBNAIL.
     */
    public enum MediaType {
        VIDEO, THUMBNAIL, AUDIO, PICTURE;

        @Override
        public final String toString() {
            return name();
        }

        public final int length() {
            return toString().length();
        }
    }

    @SerializedName("type")
    private MediaType mMediaType;
    @SerializedName("url")
    private String mUrl;
    @SerializedName("duration")
    private long mDuration;
    @SerializedName("title")
    private String mTitle;
    @SerializedName("artist")
    private String mArtist;
    @SerializedName("thumbnail")
    private String mThumbnail;
    @SerializedName("album")
    private String mAlbum;
    @SerializedName("mime")
    private String mMime;
    /**
     * Boxed so it can stay null when never set or absent from the JSON, unlike the primitive
     * duration, which defaults to 0.
     */
    @SerializedName("exif")
    private Integer mExif;

    public MediaDescription() {}

    public MediaType getMediaType() {
        return mMediaType;
    }

    public MediaDescription setMediaType(MediaType type) {
        mMediaType = type;
        return this;
    }

    public String getUrl() {
        return mUrl;
    }

    public MediaDescription setUrl(String url) {
        mUrl = url;
        return this;
    }

    public String getTitle() {
        return mTitle;
    }

    public MediaDescription setTitle(String title) {
        mTitle = title;
        return this;
    }

    public String getArtist() {
        return mArtist;
    }

    public MediaDescription setArtist(String artist) {
        mArtist = artist;
        return this;
    }

    public String getThumbnail() {
        return mThumbnail;
    }

    public MediaDescription setThumbnail(String thumbnail) {
        mThumbnail = thumbnail;
        return this;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public MediaDescription setAlbum(String album) {
        mAlbum = album;
        return this;
    }

    public long getDuration() {
        return mDuration;
    }

    public MediaDescription setDuration(long duration) {
        mDuration = duration;
        return this;
    }

    public String getMime() {
        return mMime;
    }

    public MediaDescription setMime(String mime) {
        mMime = mime;
        return this;
    }

    public Integer getExif() {
        return mExif;
    }

    /**
     * Takes a primitive, so a value set through here is never null; it is autoboxed into the
     * Integer field.
     */
    public MediaDescription setExif(int exif) {
        mExif = exif;
        return this;
    }

    /**
     * Sums string lengths, counting null strings and a null type as 0, while the number overloads
     * count the characters of String.valueOf, so a null EXIF counts as 4, the length of "null".
     * Example: PICTURE (7), a 20-character URL, other strings null, duration 0 (1) and no EXIF (4)
     * gives 7+20+1+4 = 32, plus 100 = 132.
     */
    public int getLength() {
        int length = (mMediaType == null ? 0 : mMediaType.length())
                + getLength(mUrl)
                + getLength(mTitle)
                + getLength(mArtist)
                + getLength(mAlbum)
                + getLength(mThumbnail)
                + getLength(mMime)
                + getLength(mDuration)
                + getLength(mExif);
        // fixed headroom on top of the field lengths
        length += 100;
        return length;
    }

    private int getLength(String value) {
        return value == null ? 0 : value.length();
    }

    /**
     * The long duration is autoboxed to Long to reach this overload; a duration of 1500 counts as
     * 4.
     */
    private int getLength(Long value) {
        return String.valueOf(value).length();
    }

    private int getLength(Integer value) {
        return String.valueOf(value).length();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null type is written as -1 and restored as null; otherwise its ordinal indexes
        // MediaType.values() on read, so the field order here must match the Parcel constructor
        // exactly.
        dest.writeInt(this.mMediaType == null ? -1 : this.mMediaType.ordinal());
        dest.writeString(this.mUrl);
        dest.writeLong(this.mDuration);
        dest.writeString(this.mTitle);
        dest.writeString(this.mArtist);
        dest.writeString(this.mThumbnail);
        dest.writeString(this.mAlbum);
        dest.writeString(this.mMime);
        dest.writeValue(this.mExif);
    }

    protected MediaDescription(Parcel in) {
        int tmpMMediaType = in.readInt();
        this.mMediaType = tmpMMediaType == -1 ? null : MediaType.values()[tmpMMediaType];
        this.mUrl = in.readString();
        this.mDuration = in.readLong();
        this.mTitle = in.readString();
        this.mArtist = in.readString();
        this.mThumbnail = in.readString();
        this.mAlbum = in.readString();
        this.mMime = in.readString();
        this.mExif = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public static final Parcelable.Creator<MediaDescription> CREATOR = new Parcelable.Creator<MediaDescription>() {
        @Override
        public MediaDescription createFromParcel(Parcel source) {
            return new MediaDescription(source);
        }

        @Override
        public MediaDescription[] newArray(int size) {
            return new MediaDescription[size];
        }
    };
}
