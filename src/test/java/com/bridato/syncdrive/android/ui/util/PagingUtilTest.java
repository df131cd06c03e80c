/*
 * Feeds PagingUtil ListQueryDto objects that differ in item type, fragment item type and
 * saved-stories filter, then resolves the returned string resource ids through the application
 * context. query sets only the item type, leaving every other field at its default. The same query
 * object is changed in place between checks, which shows the fragment item type and the filter
 * overriding the title the item type gives.
 */
package com.bridato.syncdrive.android.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A list's toolbar title and caption follow its query: item type, fragment type and filters. */
@RunWith(RobolectricTestRunner.class)
public class PagingUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static ListQueryDto query(String type) {
        ListQueryDto query = new ListQueryDto();
        query.setTypeOfItem(type);
        return query;
    }

    @Test
    public void titleAndCaptionFollowTheQuery() {
        ListQueryDto pictures = query("PICTURE");
        assertEquals("Photos", context.getString(PagingUtil.getTitleResource(pictures)));
        assertEquals("photos", context.getString(PagingUtil.getDescriptionResource(pictures)));
        assertTrue(PagingUtil.isBrowsableType(pictures));
        // isSubtitleResource takes the description resource id, not the query.
        assertTrue(PagingUtil.isSubtitleResource(PagingUtil.getDescriptionResource(pictures)));

        ListQueryDto albums = query("GALLERY_ALBUMS");
        assertEquals("Albums", context.getString(PagingUtil.getTitleResource(albums)));
        assertEquals("albums", context.getString(PagingUtil.getDescriptionResource(albums)));
        // Fragment item type 16 on the albums query switches both title and caption to stories,
        // and the query is then not browsable.
        albums.setFragmentItemType(16);
        assertEquals("Stories", context.getString(PagingUtil.getTitleResource(albums)));
        assertEquals("stories", context.getString(PagingUtil.getDescriptionResource(albums)));
        assertFalse(PagingUtil.isBrowsableType(albums));

        ListQueryDto movies = query("MOVIE");
        movies.setSavedStoriesFilter(true);
        // The saved-stories filter sets the title even though the item type is MOVIE.
        assertEquals("Saved stories", context.getString(PagingUtil.getTitleResource(movies)));
        movies.setFragmentItemType(19);
        // Adding fragment item type 19 makes getTitleResource return 0, meaning no title resource.
        assertEquals(0, PagingUtil.getTitleResource(movies));

        // an item type the lists don't know: no title, the plain item caption, which is no subtitle
        ListQueryDto unknown = query("NO_SUCH_TYPE");
        assertEquals(0, PagingUtil.getTitleResource(unknown));
        assertEquals("items", context.getString(PagingUtil.getDescriptionResource(unknown)));
        assertFalse(PagingUtil.isSubtitleResource(PagingUtil.getDescriptionResource(unknown)));
    }
}
