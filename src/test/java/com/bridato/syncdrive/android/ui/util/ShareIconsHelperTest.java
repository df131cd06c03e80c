package com.bridato.syncdrive.android.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.bridato.syncdrive.android.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A shared file's icon comes from its extension, in any case; unknown kinds keep the caller's icon. */
@RunWith(RobolectricTestRunner.class)
public class ShareIconsHelperTest {

    @Test
    public void iconFollowsTheExtension() {
        Context context = RuntimeEnvironment.getApplication();
        ShareIconsHelper helper = new ShareIconsHelper();
        int fallback = R.drawable.cx;

        int pdf = helper.getIconResId("PDF", fallback, false);
        assertEquals(helper.getIconResId("pdf", fallback, false), pdf);
        assertNotEquals(fallback, pdf);
        assertNotNull(context.getResources().getDrawable(pdf, null));
        // Word documents and their templates: two kinds, two icons
        assertNotEquals(helper.getIconResId("docx", fallback, false), helper.getIconResId("dot", fallback, false));
        // thumbnails have their own icon set
        assertNotEquals(helper.getIconResId("mp4", fallback, true), helper.getIconResId("mp4", fallback, false));

        // known but without an icon, unknown, or no extension at all: the caller's icon
        assertEquals(fallback, helper.getIconResId("mp2", fallback, true));
        assertEquals(fallback, helper.getIconResId("xyz", fallback, false));
        assertEquals(fallback, helper.getIconResId("", fallback, false));
        assertEquals(fallback, helper.getIconResId(null, fallback, true));
    }
}
