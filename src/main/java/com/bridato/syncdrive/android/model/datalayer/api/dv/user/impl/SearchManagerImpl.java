/*
 * Builds a search result from the locally cached vault items rather than from a server query.
 * loadSearchResults ignores its query and its details, so each call opens a fresh cursor from
 * VaultCursorBuilder and rereads the whole cache. Each row becomes one FileNode, and the list of
 * nodes and the cursor's row count are wrapped in a SearchResult. The other interface methods do
 * not touch the cache.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl;

import android.database.Cursor;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.SearchManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.SearchQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.SearchResult;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.SummaryResultHolder;
import com.bridato.syncdrive.android.model.gui.description.dto.ContentPermission;
import com.bridato.syncdrive.android.model.stories.VaultCursorBuilder;
import com.bridato.syncdrive.android.model.util.Converter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

public class SearchManagerImpl implements SearchManager {

    private final Converter converter;
    /**
     * Supplies the cursor over the vault cache that readFileNodes walks; the cursor is closed
     * after each read.
     */
    private final VaultCursorBuilder cursorBuilder;

    @Inject
    public SearchManagerImpl(Converter converter, VaultCursorBuilder cursorBuilder) {
        this.converter = converter;
        this.cursorBuilder = cursorBuilder;
    }

    @Override
    public final SearchResult getSearchResult(ItemRepositoryQuery query,
                                        FolderDetailQueryParameters queryDetails) throws ModelException {
        // Search is not implemented here.
        return null;
    }

    @Override
    public final SummaryResultHolder getSummaryResult(ItemRepositoryQuery query,
                                                SearchQueryParameters queryDetails) throws ModelException {
        // Search is not implemented here.
        return null;
    }

    @Override
    public final SearchResult getFolderSearchResult(FolderDetailQueryParameters queryDetails) throws ModelException {
        // Search is not implemented here.
        return null;
    }

    @Override
    public final SearchResult loadSearchResults(final ItemRepositoryQuery query,
                                          final FolderDetailQueryParameters queryDetails)
            throws ModelException {
        // The query and queryDetails arguments are never used, so every call returns every cached
        // row, whatever the caller asked for.
        return readFileNodes();
    }

    // Builds the result from the locally cached vault items.
    private SearchResult readFileNodes() {
        // The list starts empty and the count starts at 0, so a null cursor or an exception before
        // getCount still returns a non-null SearchResult with no results and count 0.
        List<FileNode> fileNodes = new ArrayList<>();
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = cursorBuilder.queryVaultCache();
            if (cursor != null) {
                // getColumnIndex returns -1 for a column the cursor lacks; reading a row at -1
                // throws, and the catch below then ends the read with the rows taken so far.
                int positionNode = cursor.getColumnIndex("name");
                int positionPath = cursor.getColumnIndex("parentPath");
                int positionRepo = cursor.getColumnIndex("repository");
                int sizeRepo = cursor.getColumnIndex("size");
                int versionCreated = cursor.getColumnIndex("versionCreated");
                int timelineDate = cursor.getColumnIndex("timelineDate");
                int mimeType = cursor.getColumnIndex("mimeType");
                int favoriteInfo = cursor.getColumnIndex("favorite");
                int albumInfo = cursor.getColumnIndex("album");
                int artistInfo = cursor.getColumnIndex("artist");
                int durationInfo = cursor.getColumnIndex("duration");
                int genreInfo = cursor.getColumnIndex("genre");
                int widthInfo = cursor.getColumnIndex("width");
                int heightInfo = cursor.getColumnIndex("height");
                int titleInfo = cursor.getColumnIndex("title");
                int trackInfo = cursor.getColumnIndex("track");
                int permissionInfo = cursor.getColumnIndex("contentPermissions");
                int permissionDetailInfo = cursor.getColumnIndex("contentPermissionsDetail");
                int checksum = cursor.getColumnIndex("checksum");
                int token = cursor.getColumnIndex("contentToken");
                int ext = cursor.getColumnIndex("extension");
                int orientation = cursor.getColumnIndex("orientation");

                // The count is taken before the loop, so if a row throws partway through, the
                // result keeps the full row count while the list holds only the rows read before
                // that one.
                count = cursor.getCount();

                // A fresh cursor sits before its first row, so moveToNext visits each row exactly
                // once and returns false on an empty cursor.
                while (cursor.moveToNext()) {
                    FileNode node = new FileNode();
                    node.setFileName(cursor.getString(positionNode));
                    node.setRepository(cursor.getString(positionRepo));
                    node.setPath(Converter.toPath(cursor.getString(positionPath)));
                    node.setSize(cursor.getLong(sizeRepo));
                    // Date columns hold epoch milliseconds; a null column leaves the matching date
                    // unset on the node instead of producing a date at epoch zero.
                    if (!cursor.isNull(versionCreated)) {
                        node.setCreatedDate(new Date(cursor.getLong(versionCreated)));
                    }
                    if (!cursor.isNull(timelineDate)) {
                        Date tlTime = new Date(cursor.getLong(timelineDate));
                        // One Date instance is shared as both the timeline date and the creation
                        // date.
                        node.setTimelineDate(tlTime);
                        node.setCreationDate(tlTime);
                    }
                    node.setMimeType(cursor.getString(mimeType));
                    // Only a stored value of exactly 1 counts as a favorite; 0, 2 or any other
                    // number gives false.
                    node.setFavorite(1 == cursor.getInt(favoriteInfo));
                    node.setAlbum(cursor.getString(albumInfo));
                    node.setArtist(cursor.getString(artistInfo));
                    node.setDuration(cursor.getString(durationInfo));
                    node.setGenre(cursor.getString(genreInfo));
                    node.setWidth(cursor.getString(widthInfo));
                    node.setHeight(cursor.getString(heightInfo));
                    node.setTitle(cursor.getString(titleInfo));
                    node.setTrack(cursor.getString(trackInfo));
                    // The stored integer is an ordinal into the enum, and the node keeps the
                    // constant's name; for example, 0 gives the name of the first declared
                    // Permission. An index outside the enum throws and ends the loop through the
                    // catch below.
                    node.setContentPermissions(ContentPermission.Permission.values()[cursor.getInt(permissionInfo)].name());
                    node.setContentPermissionsDetail(ContentPermission.Detail.values()[cursor.getInt(permissionDetailInfo)].name());
                    node.setChecksum(cursor.getString(checksum));
                    node.setContentToken(cursor.getString(token));
                    node.setExtension(cursor.getString(ext));
                    node.setOrientation(cursor.getInt(orientation));

                    fileNodes.add(node);
                }
            }
        } catch (Exception e) {
            // Every exception is printed and swallowed, so callers always get a result, possibly
            // shorter than count.
            e.printStackTrace();
        } finally {
            // Runs on both the normal and the exception path, so the cursor is closed exactly once
            // per read.
            if (cursor != null)
                cursor.close();
        }

        SearchResult result = new SearchResult();
        result.setResults(fileNodes);
        result.setCount(count);
        return result;
    }
}
