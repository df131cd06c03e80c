/*
 * Builds a MediaItem for each audio row the base scanner passes in. Each item is filled from the
 * cached audio columns, the file path and the session's path classification. Every track is linked
 * to one per-session group titled __MUSIC, created on first use. The track is then stored in the
 * session's itemsByPath under its canonical path, which the base class checks to skip duplicates.
 */
package com.altarel.IMP.scanner;

import android.database.Cursor;
import android.provider.MediaStore;

import com.altarel.IMP.device.MediaIdHelper;
import com.altarel.IMP.format.MediaFormats;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.AlbumGroup;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.util.URL;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * 
 * Imports audio items from the Android MediaStore into the scan session.
 * 
 */


final class MusicScanner extends MediaTypeScanner {
    /**
     * Column indices cached by readColumnIndices for the current cursor, alongside those the base
     * class keeps.
     */
    private int mimeTypeColumn;
    private int titleColumn;
    private int yearColumn;
    private int isMusicColumn;
    private int isPodcastColumn;
    private int artistColumn;
    private int albumIdColumn;

    public MusicScanner(MediaScanner scanner) {
        super(scanner);
    }
    
    @Override
    public final int getMediaType() {
        return 4;
    }
    
    @Override
    protected final void readColumnIndices(Cursor cursor) {
        super.readColumnIndices(cursor);
        mimeTypeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
        titleColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
        yearColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.YEAR);
        isMusicColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_MUSIC);
        isPodcastColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_PODCAST);
        artistColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
        albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
    }

    @Override
    protected final void importRow(Cursor cursor, ScanSession session,
            String localUrl, String canonicalUrl, long fileSize,
            boolean importNewGroups)
            throws IOException {
        // A flag counts as set only for a positive value, and a null value reads as 0. Music wins
        // when both flags are set.
        boolean isMusic = getIntColumn(cursor, isMusicColumn, 0) > 0;
        boolean isPodcast = getIntColumn(cursor, isPodcastColumn, 0) > 0;
        
        // 1 music, 2 podcast, 0 otherwise
        int type;
        if (isMusic) {
            type = 1;
        } else if (isPodcast) {
            type = 2;
        } else {
            type = 0;
        }
        
        logDebug("scanMusic("+canonicalUrl+")");
        
        // file name from the local path
        URL meta = URL.fromFilePath(canonicalUrl);
        String location = meta.getFileName();
        
        MediaItem track = new MediaItem();
        
        // release date from the year column, else from the file date
        int yearInt = getIntColumn(cursor, yearColumn, -1);
        Date defaultGroupDate;
        if (yearInt != -1) {
            yearInt -= 1900;
            defaultGroupDate = new Date(yearInt, 0, 1);
        } else {
            defaultGroupDate = getFileDate(canonicalUrl);
        }
        
        // This file date feeds the insertion and modification dates, while the year-based date
        // becomes the release date.
        Date releaseDate = getFileDate(canonicalUrl);
        
        track.setDeviceID(session.sourceName);
        
        // The flags are stored as the file location and also go to classifyPath, whose last rule
        // tests bit 8 of them.
        int scanFlags = session.computeScanFlags(canonicalUrl, true);
        track.setLocalFileLocation(scanFlags);
        track.setLocalFileOrigin(session.classifyPath(canonicalUrl, scanFlags));
        
        track.setArtist(getStringColumn(cursor, artistColumn, null));
        track.setTitle(getStringColumn(cursor, titleColumn, null));
        
        track.setFileName(location);
        track.setFileSize(fileSize);
        track.setPersistentID(getPersistentId(canonicalUrl));
        
        String gpid = MediaIdHelper.buildGpid(location, fileSize);
        // Throwing here fails the whole row; a bulk scan logs it and moves on to the next row.
        if (gpid == null) {
            throw new IOException("Could not generated gpid");
        }
        track.setGlobalPersistentID(gpid);
        track.setAssetUrl(meta);
        
        long assetId = getLongColumn(cursor, albumIdColumn, -1L);
        // The album id keys the artwork url; a row without one gets no artwork url.
        track.setArtworkUrl(assetId != -1L ? ImageManager.getInstance().createUrlForId(assetId, 0) : null);
        
        track.setMediaType(type);
        track.setContainerFileType(MediaFormats.getMimeFormatCode(
                getStringColumn(cursor, mimeTypeColumn, "")));
        track.setLibraryInsertionDate(releaseDate);
        track.setLastModificationDate(releaseDate);
        track.setReleaseDate(defaultGroupDate);
        
        // group in the __MUSIC "album"
        MediaItemGroup album = getMusicGroup(session);
        // The group's persistent id becomes the track's only person id.
        if (album != null) {
            ArrayList<String> pids = new ArrayList<>(1);
            pids.add(album.getPersistentID());
            track.setPersonIds(pids);
        }
        
        // register the new item with the scan session
        session.itemsByPath.put(canonicalUrl, track);
    }
    
    /**
     * Created once per session and cached in groupsByName, so later calls return the same group
     * with its creation-time dates. After reset empties the map, a new group is made.
     */
    private MediaItemGroup getMusicGroup(ScanSession session) {
        MediaItemGroup g = session.groupsByName.get("__MUSIC");
        if (g == null) {
            g = new AlbumGroup();
            
            String pid = "local://"+session.sourceName+"/__MUSIC";
            Date date = new Date();
            
            g.setPersistentID(pid);
            g.setTitle("__MUSIC");
            g.setDeviceID(session.sourceName);
            g.setLibraryInsertionDate(date);
            g.setLastModificationDate(date);
            
            session.groupsByName.put("__MUSIC", g);
        }
        return g;
    }
}
