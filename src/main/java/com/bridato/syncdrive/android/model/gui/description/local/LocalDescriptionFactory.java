/*
 * Supplies local media rows: queryCursor returns one cursor, and queryLatestItems returns a
 * container holding the latest cursor, the total count and the cursors its caller closes.
 * createItem maps the cursor's current row to an item, and its callers in LatestMediaLoader check
 * for null.
 */
package com.bridato.syncdrive.android.model.gui.description.local;

import android.content.Context;
import android.database.Cursor;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;

public interface LocalDescriptionFactory {
    /**
     * Every call in LatestMediaLoader passes false for flag.
     */
    DescriptionItem createItem(Cursor cursor, ListQueryDto listQueryDto, Context context, boolean flag);

    Cursor queryCursor(Context context, ListQueryDto listQueryDto) throws ModelException;

    LatestItemsContainer queryLatestItems(Context context, ListQueryDto listQueryDto) throws ModelException;
}
