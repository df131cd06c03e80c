/*
 * Decodes bitmaps from content URIs or file paths through a buffered stream taken from one static
 * pool shared by every decoder instance. decodeUri and decodeFile open the source and hand it to
 * decodeStream, which wraps it in a pooled stream, lets BitmapFactory read it, closes the source
 * and returns the wrapper to the pool. A source that can't be found is logged and gives null.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;

import com.minonia.android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * BitmapDecoder that reads the source through a pooled BufferedBitmapInputStream.
 *
 */
public class BufferedBitmapDecoder implements BitmapDecoder {
    /**
     * Static, so wrapper streams are recycled across all decoder instances; acquiring from it is
     * done under a lock on this object.
     */
    private static final ObjectPoolFactory<BufferedBitmapInputStream> streamPool = new ObjectPoolFactory<BufferedBitmapInputStream>("BitmapStream");

    private final Log                                                 log;

    public BufferedBitmapDecoder(Log log) {
        this.log = log;
        // Because the pool is static, each new decoder replaces the log the pool writes to.
        streamPool.setLog(this.log);
    }

    public static void clearStreamPool() {
        streamPool.clear();
    }

    private static BufferedBitmapInputStream obtainStream(InputStream in) {
        synchronized (streamPool) {
            // An empty pool yields null, so a new stream is built with 16 * 1024 as its size
            // argument; a reused one is pointed at the new source and its position reset so
            // nothing of the previous image is read.
            BufferedBitmapInputStream b = streamPool.acquire();
            if (b == null) {
                b = new BufferedBitmapInputStream(in, 16 * 1024);
            } else {
                // reuse a pooled stream for the new source
                b.setInputStream(in);
                b.resetPosition();
            }
            return b;
        }
    }

    @Override
    public final Bitmap decodeUri(ContentResolver contentResolver, Uri uri, Rect outRect, BitmapFactory.Options opts) {
        Bitmap bmp = null;
        try {
            InputStream s = contentResolver.openInputStream(uri);
            // URI decodes always suppress OutOfMemoryError, so running out of memory gives null
            // here.
            bmp = decodeStream(s, outRect, opts, true);
        } catch (FileNotFoundException e) {
            log.verboseFormat("BufferedBitmapDecoder", "decodeBitmap, not found, uri :%s", uri);
        }
        return bmp;
    }

    @Override
    public final Bitmap decodeFile(String file, BitmapFactory.Options opts, boolean suppressOom) {
        Bitmap bmp = null;
        File f = new File(file);
        if (f.exists()) {
            try {
                FileInputStream s = new FileInputStream(f);
                bmp = decodeStream(s, null, opts, suppressOom);
            } catch (FileNotFoundException e) {
                log.warn("BufferedBitmapDecoder", "decodeBitmap, not found, file: %s", file);
            }
        } else {
            log.error("BufferedBitmapDecoder", "can't find file: %s", file);
        }
        return bmp;
    }

    private Bitmap decodeStream(InputStream s, Rect outRect, BitmapFactory.Options opts, boolean suppressOom) throws OutOfMemoryError {
        BufferedBitmapInputStream b = null;
        Bitmap bmp = null;
        try {
            try {
                b = obtainStream(s);
                bmp = BitmapFactory.decodeStream(b, outRect, opts);
            } catch (OutOfMemoryError e) {
                log.verboseWithThrowable("BufferedBitmapDecoder", "OOM: %s", e);
                if (!suppressOom) {
                    throw e;
                }
            }
        } finally {
            // The caller's source stream is closed whether decoding worked or not; the pooled
            // wrapper is released afterwards.
            IOUtils.closeQuietly(s);
        }
        streamPool.release(b);
        return bmp;
    }

}
