package com.minonia.mockable.android.graphics;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import start.AppGraph;

/** The app's BitMapUtils (from SyncDrive's graph) transforms the region it is asked for. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitMapUtilsTest {

    @Test
    public void aTransformedRegionIsTakenFromItsOffsetAndFilteredOnlyWhenAsked() {
        // red on the left half; on the right half, blue then green
        Bitmap source = BitMapUtils.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        for (int x = 10; x < 20; x++) {
            for (int y = 0; y < 10; y++) {
                source.setPixel(x, y, x < 15 ? Color.BLUE : Color.GREEN);
            }
        }
        Matrix matrix = new Matrix();
        matrix.postScale(4, 4);

        Bitmap right = AppGraph.get(BitMapUtils.class).createTransformedBitmap(source, 10, 0, 10, 10, matrix, false);

        assertEquals(40, right.getWidth());
        assertEquals(Color.BLUE, right.getPixel(0, 20));
        // unfiltered: the last blue pixel stays blue up to the green
        assertEquals(Color.BLUE, right.getPixel(19, 20));
        assertEquals(Color.GREEN, right.getPixel(20, 20));
    }
}
