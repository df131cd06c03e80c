/*
 * Turns rows of the vault's file table into description items. A row can be found by a
 * colon-separated media id whose parts match repository, parentPath and name, by content token, or
 * by smart album id, which returns all matching rows in timeline order. Each lookup opens the
 * readable database, reads rows with vaultCache.readFileNode and wraps them with
 * remoteDescriptionFactory, then closes its cursor through closeCursor. encodeKeyParts is public
 * and is also used by the story builder for its own queries.
 */
package com.bridato.syncdrive.android.model.stories.converter;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.gui.description.RemoteDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryItemDescription;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultCache;
import com.bridato.syncdrive.android.model.util.sync.dv.provider.VaultDatabase;
import com.minonia.android.util.Log;
import com.minonia.mockable.java.net.UrlFactory;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StoryToDescriptionItemConverter {

    private static final String logTag = StoryToDescriptionItemConverter.class.getSimpleName();

    private final Log log;

    private final VaultDatabase vaultDatabase;

    private final VaultCache vaultCache;

    private final UrlFactory urlFactory;

    private final RemoteDescriptionFactory remoteDescriptionFactory;

    /**
     * Holds -1 and is not final, so any code can reassign it. Nothing in this class reads it.
     */
    public static int unsetValue = -1;

    /**
     * index, storyItems and smartAlbumId are only stored and returned here. Because the class is a
     * singleton, every holder of it sees the same values.
     */
    private int index;

    private List<StoryItemDescription> storyItems;

    private String smartAlbumId;

    @Inject
    public StoryToDescriptionItemConverter(Log log, VaultDatabase vaultDatabase, VaultCache vaultCache,
            UrlFactory urlFactory, RemoteDescriptionFactory remoteDescriptionFactory) {
        this.log = log;
        this.vaultDatabase = vaultDatabase;
        this.vaultCache = vaultCache;
        this.urlFactory = urlFactory;
        this.remoteDescriptionFactory = remoteDescriptionFactory;
    }

    /**
     * Returns the description item for the first row matching the three decoded key parts. It
     * returns null for a null id, a decoding failure or no matching row.
     */
    public final DescriptionItem getDescriptionItemByMediaId(String mediaId) {
        DescriptionItem descriptionItem = null;
        if (null == mediaId) {
            log.debug(logTag, "Media Id cannot be null");
            return descriptionItem;
        }

        SQLiteDatabase database = vaultDatabase.getReadableDatabase();
        String[] args = null;
        try {
            args = encodeKeyParts(mediaId);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        Cursor curItem = database.query("file", VaultCache.fileColumns,
                "repository=? and parentPath=? and name=?", args, null, null,
                null);
        if (null != curItem && curItem.getCount() > 0) {
            curItem.moveToFirst();
            FileNode item = vaultCache.readFileNode(curItem);
            descriptionItem = remoteDescriptionFactory.createDescriptionItem(item, false);
        }
        closeCursor(curItem);
        return descriptionItem;
    }

    /**
     * Follows the same null rules as the media-id lookup. Here the cursor is closed before the
     * factory runs, on both branches.
     */
    public final DescriptionItem getDescriptionItemByContentToken(String contentToken) {
        DescriptionItem descriptionItem = null;
        if (null == contentToken) {
            log.debug(logTag, "contentToken cannot be null");
            return descriptionItem;
        }

        SQLiteDatabase database = vaultDatabase.getReadableDatabase();
        String[] args = {contentToken};
        Cursor curItem = database.query("file", VaultCache.fileColumns,
                "contentToken=?", args, null, null, null);
        if (null != curItem && curItem.getCount() > 0) {
            curItem.moveToFirst();
            FileNode item = vaultCache.readFileNode(curItem);
            closeCursor(curItem);
            descriptionItem = remoteDescriptionFactory
                    .createDescriptionItem(item, false);
        } else {
            closeCursor(curItem);
        }
        return descriptionItem;
    }


    /**
     * Splits the id on ':' and passes each part through UrlFactory.decode into a fixed three-slot
     * array, one slot per placeholder. Java's split drops trailing empty parts, so "r:p:" gives
     * {"r","p",null}. Four or more parts throw ArrayIndexOutOfBoundsException, and a null id
     * throws NullPointerException.
     */
    public final String[] encodeKeyParts(String mediaId) throws UnsupportedEncodingException {
        String[] args = new String[3];
        String[] stringParts = mediaId.split(":");
        for (int i = 0; i < stringParts.length; i++) {
            args[i] = UrlFactory.decode(stringParts[i]);
        }
        return args;
    }

    /**
     * Returns null for a null id; otherwise it returns a list, possibly empty, of every row with
     * that smart album id. The finally block closes the cursor even if reading a row throws.
     */
    public final List<AbstractDescriptionItem> getSmartAlbumItems(String smartAlbumId) {
        List<AbstractDescriptionItem> items = null;
        if (smartAlbumId == null) {
            log.debug(logTag, "Smart Album Identifier is null");
            return items;
        }
        items = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = querySmartAlbum(smartAlbumId);
            if (cursor != null && cursor.getCount() > 0) {
                // A fresh cursor sits before the first row, so moveToNext visits every row,
                // starting with the first.
                while (cursor.moveToNext()){
                    FileNode item = vaultCache.readFileNode(cursor);
                    items.add(remoteDescriptionFactory.createDescriptionItem(item, true));
                }
            }
        } finally {
            closeCursor(cursor);
        }
        return items;
    }

    /**
     * The said not null test excludes untagged rows. Rows come back with the oldest timelineDate
     * first.
     */
    private Cursor querySmartAlbum(String smartAlbumId) {
        SQLiteDatabase database = vaultDatabase.getReadableDatabase();
        String[] args = {smartAlbumId};
        return database.query("file", VaultCache.fileColumns, "said not null AND said=? ",
                args, null, null, "timelineDate ASC");
    }

    /**
     * Skips null and already closed cursors, so it is harmless to call after an explicit close.
     */
    private static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Keeps the input order but drops items whose media id is null or matches no row, so the
     * result can be shorter than the input. Each item runs its own query.
     */
    public final List<DescriptionItem> convertToDescriptionItems(List<StoryItemDescription> storyItems) {
        List<DescriptionItem> items = new ArrayList<>();
        DescriptionItem descriptionItem = null;
        for (StoryItemDescription item : storyItems) {
            descriptionItem = getDescriptionItemByMediaId(item.getMediaId());
            if (descriptionItem != null) {
                items.add(descriptionItem);
            }
        }
        return items;
    }

    public final String getSmartAlbumId() {
        return smartAlbumId;
    }

    public final void setSmartAlbumId(String smartAlbumId) {
        this.smartAlbumId = smartAlbumId;
    }


    /**
     * Runs the same query and returns the same rows as getSmartAlbumItems, typed as
     * DescriptionItem.
     */
    public final List<DescriptionItem> getSmartAlbumDescriptionItems(String smartAlbumId) {
        List<DescriptionItem> items = null;
        if (smartAlbumId == null) {
            log.debug(logTag, "Smart Album Identifier is null");
            return items;
        }
        items = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = querySmartAlbum(smartAlbumId);
            if (cursor != null && cursor.getCount() > 0) {
                while(cursor.moveToNext()){
                    FileNode item = vaultCache.readFileNode(cursor);
                    items.add(remoteDescriptionFactory.createDescriptionItem(item,true));
                }
            }
        } finally {
            closeCursor(cursor);
        }
        return items;

    }

    public final int getIndex() {
        return index;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final List<StoryItemDescription> getStoryItems() {
        return storyItems;
    }

    public final void setStoryItems(List<StoryItemDescription> storyItems) {
        this.storyItems = storyItems;
    }
}
