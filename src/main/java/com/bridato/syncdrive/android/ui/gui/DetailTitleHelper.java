/*
 * Picks the title shown for a description item from the item's runtime type, reading the text from
 * string resources through the injected Context.
 */
package com.bridato.syncdrive.android.ui.gui;

import android.content.Context;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GalleryAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.VideoCollectionsDescriptionItem;
import com.bridato.syncdrive.android.ui.R;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DetailTitleHelper
{
    private final Context context;

    @Inject
    public DetailTitleHelper(Context context)
    {
        this.context = context;
    }

    /**
     * Picture and gallery album items share R.string.kr, and video collections use R.string.kC.
     * Any other type, including null (instanceof is false for null), keeps the literal "info" and
     * needs no resource lookup.
     */
    public final String getTitleForItem(DescriptionItem item) {
        String titleString = "info";
        if ((item instanceof PictureAlbumsDescriptionItem) || (item instanceof GalleryAlbumsDescriptionItem)) {
            titleString = context.getString(R.string.kr);
        } else if (item instanceof VideoCollectionsDescriptionItem) {
            titleString = context.getString(R.string.kC);
        }
        return titleString;
    }
}
