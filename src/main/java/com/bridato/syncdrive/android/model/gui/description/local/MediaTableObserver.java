/*
 * Watches one MediaStore table and reports newly inserted items to a listener. On every change it
 * asks a LatestMediaLoader for the latest id. A -1 or -2 result is only logged, and any other id
 * makes it fetch the latest item and hand it to the listener. The loader is built with the same
 * listener.
 */
package com.bridato.syncdrive.android.model.gui.description.local;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.bridato.syncdrive.android.model.configuration.ExcludePathsHelper;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.minonia.android.util.Log;

import java.util.List;

/**
 * Handler class for specific media table (ex. pictures or songs), will process directly on observer thread
 */
public class MediaTableObserver extends ContentObserver {

    private final Log log;

    interface OnMediaInsertListener {

        public void onMediaInsertedWithSize(LatestMediaLoader.MediaType type, DescriptionItem item, int bytes);

        public void onMediaInserted(LatestMediaLoader.MediaType type, DescriptionItem item);

        public void onMediaListInserted(LatestMediaLoader.MediaType type, List<DescriptionItem> sync);
    }

    private final LatestMediaLoader.MediaType mediaType;
    private final LatestMediaLoader mediaLoader;
    private final OnMediaInsertListener insertListener;

    public MediaTableObserver(Context ctx, Handler handler, LatestMediaLoader.MediaType type,
            LocalDescriptionFactory descriptionFactory, ExcludePathsHelper excludePathsHelper,
            LocalDescriptionHelper helper, Log log, OnMediaInsertListener listener,
            boolean bSkipRetrieveSync) {
        super(handler);
        this.mediaType = type;
        this.insertListener = listener;
        this.log = log;
        this.mediaLoader = new LatestMediaLoader(ctx, handler, descriptionFactory,
                excludePathsHelper, helper, this.log, listener);
        // The loader is queried once here, with the flag true unless bSkipRetrieveSync is set. The
        // calls in onChange always pass false.
        this.mediaLoader.getLatestId(this.mediaType, !bSkipRetrieveSync);
    }

    @Override
    public void onChange(boolean selfChange) {
        // The one-argument callback routes to the two-argument one with a null uri, so both paths
        // share the same handling. The uri itself is not used.
        this.onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        log.verboseFormat("MediaTableObserver", "selfChange: %b", selfChange);
        try {
            long mediaId = mediaLoader.getLatestId(mediaType, false);

            // -1 signals a delete / update, -2 that nothing changed
            if (-1L == mediaId) {
                log.verboseFormat("MediaTableObserver",
                        "%s, delete / update happens",  mediaType);
            } else if (-2L == mediaId) {
                log.verboseFormat("MediaTableObserver",
                        "%s, do nothing",  mediaType);
            } else {
                // Any other id counts as a new row. The item is fetched separately and may be
                // null, in which case nothing is reported.
                DescriptionItem item = mediaLoader.getLatestItem(mediaType);
                if (null != insertListener && null != item) {
                    // Items with a non-zero size go to the sized callback, with the long size
                    // narrowed to int. Items with size 0 go to the plain callback.
                    if (0L != item.getFileSize()) {
                        insertListener.onMediaInsertedWithSize(mediaType, item,
                                (int) item.getFileSize());
                    } else {
                        insertListener.onMediaInserted(mediaType, item);
                    }
                }
                if (null != item) {
                    log.verboseFormat(
                            "MediaTableObserver",
                            "%s, insert happens, id: %d, item.fileSize: %d",
                            mediaType , mediaId , item.getFileSize());
                }
            }
        } catch (Throwable e) {
            // Any Throwable, from the loader or from the listener, is only logged, so a failing
            // change never escapes the callback.
            log.verboseFormat("MediaTableObserver",
                    "Throwable: %s", e);
        }
    }
}
