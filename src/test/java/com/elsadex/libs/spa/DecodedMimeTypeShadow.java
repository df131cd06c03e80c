/*
 * Replaces BitmapFactory.decodeFile for tests that list it in their shadows. It lets Robolectric
 * decode as usual, then asks ImageIO which reader recognizes the file's bytes and copies that
 * reader's first MIME type into the options.
 */
package com.elsadex.libs.spa;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Robolectric's (legacy graphics) BitmapFactory.decodeFile leaves outMimeType empty where the
 * platform reports the decoded image's type; this fills it in, from the file's content.
 */
@Implements(value = BitmapFactory.class, isInAndroidSdk = false)
public class DecodedMimeTypeShadow extends ShadowBitmapFactory {

    @Implementation
    protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
        Bitmap bitmap = ShadowBitmapFactory.decodeFile(pathName, options);
        // Runs only when a decode set a positive width, so null options and failed decodes are
        // left alone. An I/O error while probing clears outMimeType to null.
        if (options != null && options.outWidth > 0) {
            try (ImageInputStream in = ImageIO.createImageInputStream(new File(pathName))) {
                Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
                if (readers.hasNext()) {
                    options.outMimeType = readers.next().getOriginatingProvider().getMIMETypes()[0];
                }
            } catch (IOException e) {
                options.outMimeType = null;
            }
        }
        return bitmap;
    }
}
