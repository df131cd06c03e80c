/*
 * Loads fonts through a FontUtil built on the application's AssetManager. A repeated name must
 * return the identical Typeface object and a different file a different one, while a name missing
 * from the assets must throw a RuntimeException.
 */
package com.bridato.syncdrive.android.ui.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's views get their fonts from the assets' fonts folder, each loaded once. */
@RunWith(RobolectricTestRunner.class)
public class FontUtilTest {

    @Test
    public void fontsLoadFromAssetsOnce() {
        Context context = RuntimeEnvironment.getApplication();
        FontUtil fontUtil = new FontUtil(context.getAssets());

        Typeface regular = fontUtil.loadTypeface("RobotoRegular.ttf");
        assertNotNull(regular);
        assertSame(regular, fontUtil.loadTypeface("RobotoRegular.ttf"));
        assertNotSame(regular, fontUtil.loadTypeface("NHaasGroteskTXStd-75Bd.otf"));

        // Any RuntimeException passes; the empty catch is where this case succeeds.
        try {
            fontUtil.loadTypeface("NoSuchFont.ttf");
            fail("a font the assets lack cannot load");
        } catch (RuntimeException expected) {
        }
    }
}
