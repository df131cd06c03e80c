/*
 * Wraps a song for a play-now list and gives each wrapper its own identity. Equality and hash come
 * only from an int stored at construction, not from the song. The one-argument constructor derives
 * that int from the current time, so wrappers of the same song built in different milliseconds
 * usually differ. The two-argument form lets a caller rebuild a wrapper that equals an existing
 * one.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

public class PlayNowDescriptionItem extends DescriptionItem {

    private static final long serialVersionUID = -8728750096754864119L;

    protected SongDescriptionItem mSongDescriptionItem;

    protected int mHashCode;

    public PlayNowDescriptionItem(SongDescriptionItem songDescriptionItem) {
        mSongDescriptionItem = songDescriptionItem;
        
        // A null song is replaced by an empty SongDescriptionItem, so getSongDescriptionItem never
        // returns null.
        if(mSongDescriptionItem == null){
            mSongDescriptionItem = new SongDescriptionItem(); //we dont want Null here
        }
        
        // Hashes the song's path id followed by the current time in milliseconds. For example,
        // "abc" at 1000 gives "abc1000".hashCode(), and a null path id is formatted as "null".
        mHashCode = String.format("%s%d", mSongDescriptionItem.getIdPathFile(), System.currentTimeMillis()).hashCode();
    }
    
    public PlayNowDescriptionItem(SongDescriptionItem songDescriptionItem, int hashCode) {
        mSongDescriptionItem = songDescriptionItem;
        
        if(mSongDescriptionItem == null){
            mSongDescriptionItem = new SongDescriptionItem(); //we dont want Null here
        }

        mHashCode = hashCode;
    }

    public SongDescriptionItem getSongDescriptionItem() {
        return mSongDescriptionItem;
    }

    @Override
    public int hashCode() {
        return mHashCode;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (o instanceof PlayNowDescriptionItem) {
            PlayNowDescriptionItem other = (PlayNowDescriptionItem) o;
            // Compares only the stored ints, consistent with hashCode; the wrapped songs are not
            // compared.
            result = (mHashCode == other.mHashCode);
        }

        return result;
    }
}
