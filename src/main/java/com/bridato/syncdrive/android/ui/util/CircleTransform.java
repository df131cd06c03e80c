/*
 * Picasso transformation that crops the largest centered square from the source bitmap and draws
 * it into a new bitmap of the same size as an anti-aliased circle; all instances report the same
 * cache key.
 */
package com.bridato.syncdrive.android.ui.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;
import com.minonia.mockable.android.graphics.BitMapUtils;

public class CircleTransform implements Transformation {

    BitMapUtils bitMapUtils;

    public CircleTransform(BitMapUtils bitMapUtils) {
        this.bitMapUtils = bitMapUtils;
    }

    @SuppressWarnings("PMD.NPathComplexity")
    @Override
    public final Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());

        // Centers the crop: a 200x100 source gives size 100, x 50 and y 0.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squaredBitmap = BitMapUtils.createSubBitmap(source, x, y, size, size);
        // The source is recycled only when a distinct bitmap came back, since recycling the same
        // object would destroy the pixels still needed by the shader.
        if (squaredBitmap != source) {
            source.recycle();
        }

        Bitmap bitmap = BitMapUtils.createBitmap(size, size, source.getConfig());

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        // CLAMP tiling is enough because the shader bitmap is exactly size x size, the same as the
        // target.
        BitmapShader shader = new BitmapShader(squaredBitmap,
                BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);

        // The circle is centered at (r, r) with radius r, so it touches all four edges of the
        // square; a size of 100 gives r = 50.
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);

        // The intermediate square is no longer needed once it has been drawn into the new bitmap.
        squaredBitmap.recycle();
        return bitmap;
    }

    @Override
    public final String key() {
        // The constant key makes Picasso treat every CircleTransform as the same transformation
        // when it builds cache keys.
        return "circle";
    }
}
