/*
 * Checks that DetailTitleHelper, built on the Robolectric application, picks the details dialog's
 * title from the runtime type of the description item it is given.
 */
package com.bridato.syncdrive.android.ui.gui;

import static org.junit.Assert.assertEquals;

import com.bridato.syncdrive.android.model.gui.description.dto.PictureAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.VideoCollectionsDescriptionItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The details dialog's title by what it shows: an album, a video collection, anything else.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailTitleHelperTest {

    @Test
    public void theInfoTitleFollowsTheKindOfItem() {
        DetailTitleHelper helper = new DetailTitleHelper(RuntimeEnvironment.getApplication());
        // A picture album item gets the album wording and a video collection the collection
        // wording, while a song item falls back to the bare "info" title.
        assertEquals("Album info", helper.getTitleForItem(new PictureAlbumsDescriptionItem()));
        assertEquals("Collection info", helper.getTitleForItem(new VideoCollectionsDescriptionItem()));
        assertEquals("info", helper.getTitleForItem(new SongDescriptionItem()));
    }
}
