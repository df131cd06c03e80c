/*
 * Extends the list query with an ordered list of song group names that is compared by equals on
 * top of the inherited checks. The copy constructor duplicates the list so the two queries can
 * grow independently.
 */
package com.bridato.syncdrive.android.model.gui.description.dto.query;

import java.util.ArrayList;

/**
 * <p>
 * Specialized QueryDto class for song groups.
 * </p>
 */
public class SongGroupsQueryDto extends ListQueryDto {

    private static final long serialVersionUID = 7388792522776603938L;

    /**
     * Never null after either constructor. It may hold duplicates and keeps insertion order.
     */
    protected ArrayList<String> mSongGroupsNames;

    public SongGroupsQueryDto() {
        super();
        mSongGroupsNames = new ArrayList<String>();
    }

    /**
     * Constructs a SongGroupsQueryDto object and use info contained in a existing query
     *
     * @param q pre-existing filled query
     */
    public SongGroupsQueryDto(SongGroupsQueryDto q) {
        super(q);
        // A fresh list is filled name by name, so adding to the copy does not change q.
        mSongGroupsNames = new ArrayList<String>();
        for (String aMSongGroupsName : q.mSongGroupsNames) {
            addSongGroupName(aMSongGroupsName);
        }
    }

    public void addSongGroupName(String name) {
        mSongGroupsNames.add(name);

    }

    /**
     * Returns the live list. Changes made through it alter this query and its equality.
     */
    public ArrayList<String> getSongGroupNames() {
        return (mSongGroupsNames);

    }

    @Override
    public boolean equals(Object o) {
        boolean isSame;
        if (o instanceof SongGroupsQueryDto) {
            SongGroupsQueryDto size = (SongGroupsQueryDto) o;
            // Requires both the group name lists to match and the inherited checks to pass. Any
            // object that is not a SongGroupsQueryDto is unequal.
            isSame = compareObjects(mSongGroupsNames, size.mSongGroupsNames) && super.equals(o);
        } else {
            isSame = false;
        }

        return isSame;

    }
}
