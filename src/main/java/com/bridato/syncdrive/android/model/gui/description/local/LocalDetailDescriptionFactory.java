package com.bridato.syncdrive.android.model.gui.description.local;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import com.bridato.syncdrive.android.model.configuration.Storage;
import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 *  Prepares media store cursors for local file uris
 */
@Singleton
public class LocalDetailDescriptionFactory
{
    private final Log log;

    private final LocalDescriptionHelper descriptionHelper;
    private final Storage storage;

    @Inject
    public LocalDetailDescriptionFactory(final LocalDescriptionHelper descriptionHelper,
                                         final Log log, final Storage storage)
    {
        this.descriptionHelper = descriptionHelper;
        this.log = log;
        this.storage = storage;
    }

    /**
     * Returns null in four cases: a scheme other than "file", a dataType other than audio, image
     * or video (any case), a chosen table with no Uri, and a file that no query matches even after
     * case correction. dataType must be non-null for file Uris.
     */
    public final Cursor prepareCursorForUri (Uri streamUri, final Context context, final String dataType,
                                                final String[] projection, boolean useExternal)
    {
        log.verboseFormat("gui.description.local.LocalDetailDescriptionFactory","prepareUriAsContent start, dataType: %s| useExt: %b streamUri.getScheme():%s|", dataType, useExternal, streamUri.getScheme());
        Cursor cur = null;
        if ("file".equals(streamUri.getScheme()))
        {
            Uri tmp_data_uri = null;
            if (dataType.equalsIgnoreCase("audio"))
            {
                if (useExternal){
                    tmp_data_uri = Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    tmp_data_uri = storage.getContentUri(Audio.Media.class);
                }

            }
            else if (dataType.equalsIgnoreCase("image"))
            {
                if (useExternal){
                    tmp_data_uri = Images.Media.EXTERNAL_CONTENT_URI;
                } else {
                    tmp_data_uri = storage.getContentUri(Images.Media.class);
                }
            }
            else if (dataType.equalsIgnoreCase("video"))
            {
                if (useExternal){
                    tmp_data_uri = Video.Media.EXTERNAL_CONTENT_URI;
                } else {
                    tmp_data_uri = storage.getContentUri(Video.Media.class);
                }
            }

            if (tmp_data_uri == null) {
                log.warn("gui.description.local.LocalDetailDescriptionFactory", "return null cursor! because search type null");
                return null;
            }
            final String field = "_data";
            // A one-element array, so the case-corrected path can be written back into it and
            // reused by the second query.
            final String[] where = {streamUri.getPath()};
            final String order = null;
            // Exact match on the file path
            String whereString = field + "=?";
            cur = context.getContentResolver().query(tmp_data_uri, projection,
                    whereString, where, order);

            // An empty cursor is treated like no cursor: it is closed and the case-correcting
            // fallback runs.
            if ((cur != null) && (cur.getCount() > 0))
            {
                return cur;
            }
            else
            {
                descriptionHelper.closeCursor(cur);
                // filename case problem, autocorrect
                try
                {
                    cur = context.getContentResolver().query(tmp_data_uri,
                            projection, null, null,
                            null);
                    // move through all media in the device
                    if (cur != null && cur.getCount() > 0)
                    {
                        // For example, a Uri path /sdcard/Music/song.MP3 matches a stored
                        // /sdcard/Music/Song.mp3. The loop stops at the first such row.
                        for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext())
                        {
                            final String dataField = cur.getString(cur.getColumnIndex(field));
                            if (where[0].equalsIgnoreCase(dataField))
                            {
                                log.info("gui.description.local.LocalDetailDescriptionFactory", "where[0]=%s", where[0]);
                                log.info("gui.description.local.LocalDetailDescriptionFactory", "_data=%s", dataField);
                                log.info("gui.description.local.LocalDetailDescriptionFactory", "filename case difference - autorepair done");
                                where[0] = dataField;
                                break;
                            }
                        }
                    }
                }
                finally {
                    descriptionHelper.closeCursor(cur);
                }
                // Repeats the exact query. where[0] now holds the stored spelling if the scan
                // found one, otherwise the original path.
                cur = context.getContentResolver().query(tmp_data_uri, projection, whereString, where, order);
                if (cur != null && cur.getCount() > 0)
                {
                    return cur;
                }
                descriptionHelper.closeCursor(cur);
            }
        }

        // Reached by non-file schemes and by file paths that neither query matched.
        log.warn("gui.description.local.LocalDetailDescriptionFactory", "return null cursor! because file not found: %s", streamUri.getPath());
        return null;
    }

}
