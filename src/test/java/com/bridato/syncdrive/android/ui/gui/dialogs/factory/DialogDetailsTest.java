/*
 * Builds DialogDetails for each message type, using a plain activity only as the resource context,
 * and checks the title fallback. A null title takes the type's default text, and a given title
 * wins. A success type with a null title throws UnsupportedOperationException when it is built and
 * its title read. Icons are compared only by the top-left pixel of their bitmaps. The listener is
 * kept by identity, and an alert given one listener reports none for the negative button.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An alert's title and icon come from its message type unless it brings its own. */
@RunWith(RobolectricTestRunner.class)
public class DialogDetailsTest {

    @Test
    public void titleAndIconFollowTheMessageType() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The empty lambda matters only by identity, which assertSame checks below.
        DialogInterface.OnClickListener ok = (dialog, which) -> { };

        DialogDetails error = new DialogDetails(activity, DialogDetails.MessageType.ERROR, null, "No connection", "OK", ok);
        assertEquals("Error", error.getTitle());
        assertEquals("No connection", error.getMessage());
        assertSame(ok, error.getPositiveListener());
        assertNull(error.getNegativeListener());
        assertEquals("Warning", new DialogDetails(activity, DialogDetails.MessageType.WARNING, null, "m", "OK", ok).getTitle());
        assertEquals("Information", new DialogDetails(activity, DialogDetails.MessageType.INFORMATION, null, "m", "OK", ok).getTitle());
        // A given title overrides the type's default, even for ERROR.
        assertEquals("Low storage", new DialogDetails(activity, DialogDetails.MessageType.ERROR, "Low storage", "m", "OK", ok).getTitle());

        // error, warning and information share one icon; success has its own
        Drawable errorIcon = error.getIcon();
        Drawable successIcon = new DialogDetails(activity, DialogDetails.MessageType.SUCCESS, "Done", "m", "OK", ok).getIcon();
        // Only pixel (0,0) is read and compared as an ARGB int; because the two expected values
        // differ, the success icon is shown not to be the error one.
        assertEquals(0xFFFB8C00, ((BitmapDrawable) errorIcon).getBitmap().getPixel(0, 0));
        assertEquals(0xFF43A047, ((BitmapDrawable) successIcon).getBitmap().getPixel(0, 0));

        // a success alert must bring its own title
        try {
            new DialogDetails(activity, DialogDetails.MessageType.SUCCESS, null, "m", "OK", ok).getTitle();
            fail("a success alert without a title has none to fall back on");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
