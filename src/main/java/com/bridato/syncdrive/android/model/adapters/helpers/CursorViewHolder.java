package com.bridato.syncdrive.android.model.adapters.helpers;

/**
 * A row holder of the cursor-backed lists (shares, members, resources, stories): the adapter
 * hands it the list's scroll speed, whether the row is at a page boundary, and the list's item
 * type.
 */
public interface CursorViewHolder {

    /** The list's scroll speed, by which the row picks its thumbnail size. */
    void setScale(float scale);

    /** Whether the row sits at the boundary of a loaded page. */
    void setSelected(boolean selected);

    /** The type of item the list shows (a ListQueryDto type). */
    void setTag(String tag);
}
