package com.bridato.syncdrive.android.model.gui.description.dto.detail;

import com.bridato.syncdrive.android.model.cs.db.dao.CsDaoOperation;
import com.bridato.syncdrive.android.model.gui.description.dto.ContentPermission;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.visitor.DetailDescriptionVisitor;

/**
 * Song details: track, album, artist, genre, composer, release year and permission. Every text
 * field may be null until it is set.
 */
public class SongDetailDescriptionItem extends DetailDescriptionItem {

    private String trackName;

    private String album;

    private String artist;

    private String genre;

    private String composer;

    /**
     * The release year is kept as the raw text it was given. It is never parsed or checked as a
     * number, so values that are not numbers pass through as they are.
     */
    private String releaseYear;

    /**
     * Starts as a default instance so it is not null before setPermission is called. There is no
     * getter here, so it is only ever written.
     */
    private ContentPermission permission = new ContentPermission();

    public SongDetailDescriptionItem() {
    }

    /**
     * @return the trackName
     */
    public final String getTrackName() {
        return trackName;
    }

    /**
     * @param trackName the trackName to set
     */
    public final void setTrackName(String trackName) {
        this.trackName = trackName;
    }

    /**
     * @return the album
     */
    public final String getAlbum() {
        return album;
    }

    /**
     * @param album the album to set
     */
    public final void setAlbum(String album) {
        this.album = album;
    }

    /**
     * @return the artist
     */
    public final String getArtist() {
        return artist;
    }

    /**
     * @param artist the artist to set
     */
    public final void setArtist(String artist) {
        this.artist = artist;
    }

    /**
     * @return the genre
     */
    public final String getGenre() {
        return genre;
    }

    /**
     * @param genre the genre to set
     */
    public final void setGenre(String genre) {
        this.genre = genre;
    }

    /**
     * @return the composer
     */
    public final String getComposer() {
        return composer;
    }

    /**
     * @param composer the composer to set
     */
    public final void setComposer(String composer) {
        this.composer = composer;
    }

    /**
     * @return the releaseYear
     */
    public final String getReleaseYear() {
        return releaseYear;
    }

    /**
     * @param releaseYear the releaseYear to set
     */
    public final void setReleaseYear(String releaseYear) {
        this.releaseYear = releaseYear;
    }

    @Override
    public final void accept(Converter converter, CsDaoOperation operation,
            DetailDescriptionVisitor visitor) {
        // Routes to visitSongDetail. It is final, so subclasses keep this dispatch and cannot send
        // songs to another visit method.
        visitor.visitSongDetail(converter, operation, this);
    }

    /**
     * Replaces the default instance outright. Passing null is accepted and leaves no permission
     * object.
     */
    public final void setPermission(ContentPermission permission) {
        this.permission = permission;
    }
}
