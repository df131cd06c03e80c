package com.bridato.syncdrive.android.model.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;

/**
 * Decodes a bitmap from a content URI or a file; null where the source is missing or can't be
 * decoded.
 */
public interface BitmapDecoder {

    Bitmap decodeUri(ContentResolver contentResolver, Uri uri, Rect outRect, BitmapFactory.Options opts);

    Bitmap decodeFile(String file, BitmapFactory.Options opts, boolean suppressOom);
}
