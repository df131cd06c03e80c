/*
 * Checks, under Robolectric so the app's string resources load, the exact card line
 * ShareStringsHelper gives for one ResourceGroup at a time. group builds a minimal group from a
 * type, subtype and count, and the single test passes each kind through getGroupDescription.
 */
package com.bridato.syncdrive.android.ui.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder;
import com.bridato.syncdrive.android.model.cs.dto.ResourceGroup;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A share's card names each kind of resource in it with its count, by the share service's type
 * and subtype (files by media kind, playlists by what they hold, folders, contacts, groups); a kind
 * the app does not show gets no line.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareStringsHelperTest {

    /**
     * An anonymous ResourceGroup that carries only the three values these cases vary; getSample
     * returns null, so every case runs without a sample item.
     */
    private static ResourceGroup group(final String type, final String subType, final int count) {
        return new ResourceGroup() {
            @Override public String getType() { return type; }
            @Override public String getSubType() { return subType; }
            @Override public int getCount() { return count; }
            @Override public ShareResourceDescriptionItem getSample() { return null; }
        };
    }

    @Test
    public void eachKindIsNamedWithItsCount() {
        Context context = RuntimeEnvironment.getApplication();
        ShareStringsHelper strings = new ShareStringsHelper(context, new CsDtoBuilder());
        assertEquals("12 photos", strings.getGroupDescription(group("file", "image", 12)));
        // An upper-case type and a mixed-case subtype must give the same wording as lower case, so
        // the helper matches type and subtype ignoring case.
        assertEquals("3 videos", strings.getGroupDescription(group("FILE", "Video", 3)));
        assertEquals("4 songs", strings.getGroupDescription(group("file", "audio", 4)));
        assertEquals("2 documents", strings.getGroupDescription(group("file", "document", 2)));
        // Folders, contacts and groups are given a null subtype, and the expected text shows that
        // the subtype is not needed for those types.
        assertEquals("5 folders", strings.getGroupDescription(group("folder", null, 5)));
        // The count goes into the text unchanged, with no singular form, so one image playlist
        // reads "1 albums".
        assertEquals("1 albums", strings.getGroupDescription(group("playlist", "image", 1)));
        assertEquals("2 video playlists", strings.getGroupDescription(group("playlist", "video", 2)));
        // An audio playlist is named plainly "playlists", unlike the image and video playlists
        // above.
        assertEquals("6 playlists", strings.getGroupDescription(group("playlist", "audio", 6)));
        assertEquals("7 contacts", strings.getGroupDescription(group("contact", null, 7)));
        assertEquals("2 contact groups", strings.getGroupDescription(group("group", null, 2)));
        // An unknown subtype of a known type gives the empty string instead of a line, and so does
        // a null group, with no exception thrown.
        assertEquals("", strings.getGroupDescription(group("file", "archive", 9)));
        assertEquals("", strings.getGroupDescription(null));
    }
}
