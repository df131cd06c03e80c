/*
 * Reads repository and file rows through a ContentResolver and builds node, search and summary
 * objects from them. readFileNode maps one file-table row, selected with fileColumns, to a
 * FileNode or FolderNode. getFile, searchItems, queryFileNodes and getFolderInternal all pass
 * their rows through readFileNode. searchItems parses a field:value query string with the append
 * helpers into SQL clauses and arguments, which must stay in step by position, then runs a page
 * query and a COUNT query. summarizeItems groups the distinct values of one column and queries a
 * count, the highest permission and a sample token for each group, while queryPermission takes the
 * highest permission over a list of paths.
 */
package com.bridato.syncdrive.android.model.util.sync.dv;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Link;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.SummaryResult;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.SearchQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.query.SearchQueryItem;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.FolderNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.RepositoryItem;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.SearchResult;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.SummaryResultHolder;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.gui.description.dto.ContentPermission;
import com.bridato.syncdrive.android.model.gui.description.dto.DownloadUrlBuilder;
import com.bridato.syncdrive.android.model.gui.description.dto.IdUrlBuilder;
import com.bridato.syncdrive.android.model.gui.description.dto.ThumbnailLinkBuilder;
import com.bridato.syncdrive.android.model.gui.description.dto.UriBuilder;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.sync.dv.provider.VaultContract;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.text.TextUtils;

import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Holds only the injected collaborators as final fields, so each public method reads the provider
 * afresh and keeps nothing between calls.
 */
public class VaultCache implements SystemAttributeKeys {

    /**
     * Alias given to the computed repository|parentPath|name column in queryPermission; the WHERE
     * clause there filters on this alias with an IN list.
     */
    private static final String CON = "con";
    private final Log logger;
    private final ContentResolver contentResolver;
    private final Converter converter;
    private final VaultContract.Repository repositoryContract;
    private final VaultContract.File fileContract;
    /**
     * Supplies the Calendar used to add one month when date windows are built in
     * appendDateRangeFilter and summarizeItems; one is fetched for each window.
     */
    private final Provider<Calendar> calendarProvider;
    private final TextUtils textUtils;
    private final ApiConfigManager apiConfigManager;
    private final AuthenticationStorage authenticationStorage;

    /**
     * Only stores the collaborators; no query runs until a method is called.
     */
    @Inject
    public VaultCache(final Log logger, final ContentResolver contentResolver,
            final Converter converter, final VaultContract.Repository repositoryContract,
            final VaultContract.File fileContract, final Provider<Calendar> calendarProvider, TextUtils textUtils,
            ApiConfigManager apiConfigManager, AuthenticationStorage authenticationStorage) {
        this.logger = logger;
        this.contentResolver = contentResolver;
        this.converter = converter;
        this.repositoryContract = repositoryContract;
        this.fileContract = fileContract;
        this.calendarProvider = calendarProvider;
        this.textUtils = textUtils;
        this.apiConfigManager = apiConfigManager;
        this.authenticationStorage = authenticationStorage;
    }

    /**
     * Accepts null because ContentResolver.query can return null; every query in this class closes
     * its cursor through here in a finally block.
     */
    private static void closeCursor(Cursor cursor) {
        if (null != cursor) {
            cursor.close();
        }
    }

    /**
     * Projection whose order is the contract with readFileNode, which reads by index: 0 file flag,
     * 1 parentPath, 2 name, 19 size, 20 and 21 permission ordinals, 22 said, 23 orientation.
     * Inserting or reordering a name shifts every later index, so any query whose rows go to
     * readFileNode must use this array unchanged.
     */
    public static final String[] fileColumns = new String[] { "file", "parentPath", "name", "extension",
            "repository", "contentToken", "checksum", "mimeType", "versionCreated", "timelineDate", "favorite",
            "width", "height", "album", "artist", "title", "track", "genre", "duration", "size",
            "contentPermissions", "contentPermissionsDetail", "said", "orientation" };

    /**
     * Maps the cursor's current row to a node without moving the cursor, so the caller positions
     * it. Column 0 equal to 1 gives a FileNode and any other value a FolderNode. That choice also
     * decides the URI type, whether a content link is added, and whether size and permissions come
     * from the row or from an aggregate over the folder's contents.
     */
    public final FileNode readFileNode(Cursor cursor) {
        boolean isFile = 1 == cursor.getInt(0);

        FileNode fileNode;
        if (isFile) {
            fileNode = new FileNode();
        } else {
            fileNode = new FolderNode();
        }

        String parentPathValue = cursor.getString(1);
        fileNode.setPath(new Path(parentPathValue));
        final String nameString = cursor.getString(2);
        fileNode.setFileName(nameString);
        final String labelValue = cursor.getString(3);
        fileNode.setExtension(labelValue);
        final String repositoryValue = cursor.getString(4);
        fileNode.setRepository(repositoryValue);
        // the id path and the uri the description items take from a listed node (file actions read them)
        fileNode.setRevision(new IdUrlBuilder(apiConfigManager.getServerHost(), apiConfigManager.getUserPathPrefix(),
                apiConfigManager.getRepositoryBasePath(), apiConfigManager.getFilePathSuffix(),
                authenticationStorage.getDvUserUid(), repositoryValue, parentPathValue, nameString).getIdPathFile());
        fileNode.setLastEditor(new UriBuilder(authenticationStorage.getDvUserUid(), repositoryValue, parentPathValue,
                nameString, isFile ? UriBuilder.UriType.FILE : UriBuilder.UriType.FOLDER).getUri(converter));

        long size;
        String contentPermissionsValue = null;
        String contentPermissionsDetailValue = null;

        // Permission columns hold enum ordinals: a stored 2 becomes the name of the third constant
        // of ContentPermission.Permission or Detail. A null column leaves the value null instead
        // of picking the first constant.
        if (isFile) {
            size = cursor.getLong(19);
            if (!cursor.isNull(20)) {
                contentPermissionsValue =
                        ContentPermission.Permission.values()[cursor.getInt(20)].name();
            }
            if (!cursor.isNull(21)) {
                contentPermissionsDetailValue =
                        ContentPermission.Detail.values()[cursor.getInt(21)].name();
            }
        } else {//Folder size.
            // Builds the folder's own path from parent and name, adding a slash only when the
            // parent lacks one: parent "/" with name Docs gives "/Docs", and parent "/Photos" with
            // Trips gives "/Photos/Trips".
            String path = parentPathValue;
            if(!path.endsWith("/")) {
                path += "/";
            }
            path += nameString;
            Cursor folderSizeCursor = null;
            try {
                // Matches rows whose parentPath is the folder path or lies below it (GLOB on
                // path + "/*"), so files in nested folders are counted too. MAX keeps the highest
                // permission ordinal among them.
                folderSizeCursor = contentResolver.query(fileContract.getFileUri(),
                    new String[] { "SUM(size)", "MAX(contentPermissions)", "MAX(contentPermissionsDetail)" },
                    "(parentPath=? OR parentPath GLOB ?) AND repository=?",
                    new String[] { path, path + "/*", repositoryValue }, null);
                // The else branch sets size 0 only when the cursor is null or has no row.
                // Otherwise the size is the summed size column of all matched rows plus 1024, so
                // rows of 300 and 700 bytes report 2024.
                if (folderSizeCursor != null && folderSizeCursor.moveToFirst()) {
                    size = folderSizeCursor.getLong(0) + 1024;
                    logger.verboseFormat("VaultCache", "Folder size = %d", size);
                    if (!folderSizeCursor.isNull(1)) {
                        contentPermissionsValue =
                                ContentPermission.Permission.values()[folderSizeCursor.getInt(1)].name();
                    }
                    if (!folderSizeCursor.isNull(2)) {
                        contentPermissionsDetailValue =
                                ContentPermission.Detail.values()[folderSizeCursor.getInt(2)].name();
                    }
                    logger.verboseFormat("VaultCache", "Folder permissions: %s, %s",
                            contentPermissionsValue, contentPermissionsDetailValue);
                } else {
                    size = 0;
                }
            } finally {
                closeCursor(folderSizeCursor);
            }
        }

        fileNode.setSize(size);
        fileNode.setContentPermissions(contentPermissionsValue);
        fileNode.setContentPermissionsDetail(contentPermissionsDetailValue);

        // Column 5 is the content token, and the links list is rebuilt as a new list on each read.
        // Files get a content link whose type comes from column 7, the MIME type. Any node with a
        // token, folder or file, also gets a thumbnail link.
        final String contentToken = cursor.getString(5);
        // the links the storage service lists a file with: its content, and its thumbnail by content token
        fileNode.setLinks(new ArrayList<Link>());
        if (isFile) {
            fileNode.getLinks().add(new Link(new DownloadUrlBuilder(authenticationStorage.getDvUserUid(), repositoryValue,
                    parentPathValue, nameString).getDownloadUrl(apiConfigManager), "content", cursor.getString(7)));
        }
        if (null != contentToken) {
            fileNode.setContentToken(contentToken);
            fileNode.getLinks().add(new ThumbnailLinkBuilder(contentToken, apiConfigManager.getCarrierIndex(),
                    apiConfigManager.getCarrierSubIndex(), ThumbnailLinkBuilder.MediaType.PHOTO)
                    .getThumbnailLink(apiConfigManager, false));
        }
        // Columns 6 and 7 fill checksum and MIME type. Each setter runs only for a non-null value,
        // so a null column keeps whatever the new node starts with.
        final String parentID = cursor.getString(6);
        if (null != parentID) {
            fileNode.setChecksum(parentID);
        }
        final String owner = cursor.getString(7);
        if (null != owner) {
            fileNode.setMimeType(owner);
        }
        // Column 8 sets the created date first, and a non-null timeline date in column 9 then
        // overwrites it, so the timeline date wins when both are present. Both columns are read as
        // epoch milliseconds.
        if (!cursor.isNull(8)) {
            fileNode.setCreatedDate(new Date(cursor.getLong(8)));
        }
        if (!cursor.isNull(9)) {
            final Date timelineDate = new Date(cursor.getLong(9));
            fileNode.setTimelineDate(timelineDate);
            fileNode.setCreatedDate(timelineDate);
        }
        // Favorite is read as an integer and only 1 counts as true. Width and height are read with
        // getString, whatever their stored type.
        if (!cursor.isNull(10)) {
            fileNode.setFavorite(1 == cursor.getInt(10));
        }

        if (!cursor.isNull(11)) {
            fileNode.setWidth(cursor.getString(11));
        }
        if (!cursor.isNull(12)) {
            fileNode.setHeight(cursor.getString(12));
        }
        // The column index, not the local variable's name, decides the field: column 13 feeds
        // setAlbum, 14 setArtist, 15 setTitle, 16 setTrack, 17 setGenre and 18 setDuration,
        // matching fileColumns.
        final String artistString = cursor.getString(13);
        if (null != artistString) {
            fileNode.setAlbum(artistString);
        }
        final String contentType = cursor.getString(14);
        if (null != contentType) {
            fileNode.setArtist(contentType);
        }
        final String checksum = cursor.getString(15);
        if (null != checksum) {
            fileNode.setTitle(checksum);
        }
        if (!cursor.isNull(16)) {
            fileNode.setTrack(cursor.getString(16));
        }

        final String thumbnailPath = cursor.getString(17);
        if (null != thumbnailPath) {
            fileNode.setGenre(thumbnailPath);
        }

        if (!cursor.isNull(18)) {
            fileNode.setDuration(cursor.getString(18));
        }

        // Columns 22 and 23 are the said value and an integer orientation, and each is set only
        // when not null.
        if (!cursor.isNull(22)) {
            fileNode.setSaid(cursor.getString(22));

        }

        if (!cursor.isNull(23)) {
            fileNode.setOrientation(cursor.getInt(23));

        }
        return fileNode;
    }

    /**
     * Looks up one row by repository, parent and name after decoding the path with the converter.
     * An empty parent from Path.retrieveParentFromPath is replaced by "/". Returns null when no
     * row matches; when several rows match, only the first one returned is used.
     */
    public final FileNode getFile(final String repository, final Path path) {
        logger.verboseFormat("VaultCache", "Get file: %s:%s", repository, path);
        FileNode fileNode = null;
        final String fileName;
        String parentPathValue;
        final String decodedUrl = converter.decodeUrl(path.getPath());
        parentPathValue = Path.retrieveParentFromPath(decodedUrl);
        if (parentPathValue.isEmpty()) {
            parentPathValue = "/";
        }
        fileName = Path.retrieveFileNameFromPath(decodedUrl);

        Cursor cursor = null;
        try {
            cursor =
                    contentResolver.query(fileContract.getFileUri(), fileColumns,
                            "repository=? and parentPath=? and name=?", new String[] { repository,
                                    parentPathValue, fileName }, null);

            if (null != cursor && cursor.moveToFirst()) {
                fileNode = readFileNode(cursor);
            }
        } finally {
            closeCursor(cursor);
        }

        return fileNode;
    }

    /**
     * Reads only the said column for an exact repository, parent and name match. Unlike getFile,
     * parentPath and fileName are used as given, with no decoding and no "/" substitution, so the
     * caller must pass the stored form. Returns null when no row matches or the column is null.
     */
    public final String getSaid(final String repository, final String parentPath, final String fileName) {
        logger.verboseFormat("VaultCache", "Get said: %s:%s:%s", repository, parentPath, fileName);
        String said = null;
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(fileContract.getFileUri(), new String[] { "said" },
                    "repository=? and parentPath=? and name=?", new String[] { repository,
                            parentPath, fileName }, null);

            if (null != cursor && cursor.moveToFirst()) {
                said = cursor.getString(0);
            }
        } finally {
            closeCursor(cursor);
        }
        return said;
    }

    /**
     * Turns a 1-based page and a page size into SQLite's "offset,count" LIMIT form: page 3 with
     * count 20 gives start 40 and "40,20", skipping the first 40 rows. Page 1 gives offset 0.
     * Returns null unless both values are set.
     */
    private static String buildLimit(final Integer page, final Integer count) {
        if (null != page && null != count) {
            final int start = (page - 1) * count;
            return start + "," + count;
        }
        return null;
    }

    /**
     * Logs and hands the call to searchItems unchanged. A null repository query is allowed and
     * only changes the log text and drops the repository clause.
     */
    public final SearchResult searchDocuments(final ItemRepositoryQuery repositoryQuery,
            final FolderDetailQueryParameters parameters) {
        logger.verboseFormat("VaultCache", "Document search: %s, %s",
                (null != repositoryQuery) ? repositoryQuery.getRepository() : "null", parameters);

        return searchItems(repositoryQuery, parameters);
    }

    /**
     * The regex \\\\ matches one literal backslash, so every backslash is deleted. Callers apply
     * it after URL decoding, so backslashes that arrived percent-encoded are removed too.
     */
    private static String removeEscapes(String in) {
        return in.replaceAll("\\\\", "");
    }

    /**
     * Each append helper adds at most one parenthesised clause and its arguments, in the same
     * order as the ? marks it writes, and joinWithAnd ANDs the clauses in list order. For this
     * reason, arguments must only be appended in clause order. The query string is URL-decoded
     * once here, and the field helpers decode each value again.
     */
    public final SearchResult searchItems(final ItemRepositoryQuery itemRepositoryQuery,
            final FolderDetailQueryParameters parameters) {
        final long time = System.currentTimeMillis();

        SearchResult searchResult = new SearchResult();

        List<FileNode> fileNodes = new ArrayList<>();
        final String searchQuery =
                URLDecoder.decode(parameters.getSearchQuery().getQuery());

        final ArrayList<String> selectionClauses = new ArrayList<>();
        final ArrayList<String> selectionArgs = new ArrayList<>();

        // Passing null for the MIME list means contentType values only produce mediaType clauses
        // here; the patterns are collected only by summarizeItems.
        appendMediaTypeFilter(searchQuery, selectionClauses, selectionArgs, null);
        // Date ranges are found by the "field:[" prefix, so timelineDate and versionCreated each
        // get their own OR group, ANDed with the rest.
        appendDateRangeFilter(searchQuery, selectionClauses, selectionArgs, "timelineDate:[", "timelineDate");
        appendDateRangeFilter(searchQuery, selectionClauses, selectionArgs, "versionCreated:[", "versionCreated");
        appendFieldFilter(searchQuery, "genre", selectionClauses, selectionArgs, false, false);
        // Album is the one field parsed with the plus-preserving decode, so a literal plus in an
        // album name is not turned into a space.
        appendFieldFilter(searchQuery, "album", selectionClauses, selectionArgs, false, true);
        appendFieldFilter(searchQuery, "artist", selectionClauses, selectionArgs, false, false);
        // the text search ORs its title and name terms ("(title:be* OR name:be* OR name:"be")"): one group
        final StringBuilder text = new StringBuilder();
        for (String field : new String[] { "title", "name" }) {
            // appendFieldValue returns the found key index plus one, or -1. Each pass therefore
            // resumes just after the previous match, and the loop ends when no further title: or
            // name: key is found.
            for (int index = 0; -1 != index; ) {
                index = appendFieldValue(searchQuery, field, text, selectionArgs, false, false, index);
            }
        }
        if (0 != text.length()) {
            selectionClauses.add("(" + text + ")");
        }
        // file and favorite are parsed as booleans, so true in any letter case becomes 1 and
        // anything else becomes 0.
        appendFieldFilter(searchQuery, "parentPath",selectionClauses, selectionArgs, false, false);
        appendFieldFilter(searchQuery, "file", selectionClauses, selectionArgs, true, false);
        appendFieldFilter(searchQuery, "favorite", selectionClauses, selectionArgs, true, false);

        {
            // The said field is not matched by its value. Only the words NULL and NOTNULL, in any
            // case, add a clause: the first matches null or empty strings and the second non-empty
            // ones. Any other value is parsed and then ignored, and a decode failure is logged and
            // rethrown, ending the search.
            final String key = "said" + ":";
            final int index = searchQuery.indexOf(key);
            if (-1 != index) {
                String said = null;
                int start = index + "said".length() + 1;
                int markerIndex = searchQuery.startsWith("\"", start) ? searchQuery.indexOf('\"', start + 1) : -1;
                if (-1 != markerIndex) {
                    said = searchQuery.substring(start, markerIndex + 1);
                } else {
                    markerIndex = searchQuery.indexOf(' ', start + 1);
                    if (-1 != markerIndex) {
                        said = searchQuery.substring(start, markerIndex + 1);
                        // Unlike appendFieldValue, the ^2Q replacement here applies to
                        // space-terminated values, not quoted ones.
                        said = said.replace("^2Q", "\"");
                    } else {
                        said = searchQuery.substring(start);
                    }
                }
                if (!TextUtils.isEmpty(said)) {
                    try {
                        said = URLDecoder.decode(said);
                    } catch (IllegalArgumentException iae) {
                        logger.verboseWithThrowable("VaultCache", "processQueryEmptyElement(): IllegalArgumentException",iae);
                        throw iae;
                    }
                    said = removeEscapes(said);
                    said = said.trim();
                    said = unquote(said);
                }
                if ("NULL".equalsIgnoreCase(said)) {
                    selectionClauses.add("(" + "said" + " is null or " + "said" + " = \"\")");
                }
                if ("NOTNULL".equalsIgnoreCase(said)) {
                    selectionClauses.add("(" + "said" + " is not null AND " + "said" + " != \"\")");
                }
            }
        }

        // The repository clause comes after all parsed clauses, so its argument follows theirs;
        // without a repository every repository is searched.
        if (null != itemRepositoryQuery && null != itemRepositoryQuery.getRepository()) {
            selectionClauses.add("repository=?");
            selectionArgs.add(itemRepositoryQuery.getRepository());
        }

        // Only a query that begins with file:true gains mediaType=4; the same text later in the
        // query does not, though the file: filter above still applies.
        if ( searchQuery.startsWith("file:true")) {
            selectionClauses.add("mediaType=?");
            selectionArgs.add("4");
        }

        final String selection = joinWithAnd(selectionClauses);
        final String limit = buildLimit(parameters.getPage(), parameters.getCount());
        final String sortOrder = buildSortOrder(parameters);

        // An interrupted thread skips the page query and gets an empty result. An interrupt during
        // reading stops at the next row and keeps the rows read so far as results. An interrupt
        // before the count query skips it, leaving the count unset.
        if (!Thread.currentThread().isInterrupted()) {
            Cursor cursor = null;
            try {
                // LIMIT travels in the sortOrder argument because the resolver call has no limit
                // parameter, so the text lands in the SQL after the ORDER BY terms.
                cursor =
                        contentResolver.query(fileContract.getFileUri(), fileColumns, selection,
                                selectionArgs.toArray(new String[selectionArgs.size()]),
                                sortOrder + " LIMIT " + limit);

                logger.verboseFormat("VaultCache", "search, after query 1, took: %dms",
                        (System.currentTimeMillis() - time));

                if (null != cursor) {
                    while (cursor.moveToNext()) {
                        if (Thread.currentThread().isInterrupted()) {
                            break;
                        }
                        fileNodes.add(readFileNode(cursor));
                    }
                }
            } finally {
                closeCursor(cursor);
            }

            searchResult.setResults(fileNodes);

            if (!Thread.currentThread().isInterrupted()) {
                Cursor countCursor = null;
                try {
                    // The count reuses the selection and arguments but adds no LIMIT, so it gives
                    // the total number of matches across all pages, such as 57 while the page
                    // holds 20.
                    countCursor =
                            contentResolver.query(
                                    fileContract.getFileUri(),
                                    new String[] { "COUNT(*)" },
                                    selection,
                                    selectionArgs.toArray(new String[selectionArgs.size()]),
                                    null);

                    if (null != countCursor && countCursor.moveToFirst()) {
                        searchResult.setCount(countCursor.getInt(0));
                    }
                } finally {
                    closeCursor(countCursor);
                }
            }
        }

        logger.verboseFormat("VaultCache", "Search, took: %dms: %s, %s,",
                System.currentTimeMillis() - time, itemRepositoryQuery, parameters);
        return searchResult;
    }

    /**
     * Runs a selection built by the caller over fileColumns, with no sort, limit or interrupt
     * checks, and maps every row. The count on the result is left unset. selectionArgs must not be
     * null and must match the ? marks in number and order.
     */
    public final SearchResult queryFileNodes(final String selection,
            final List<String> selectionArgs) {
        Cursor cursor = null;

        SearchResult searchResult;

        searchResult = new SearchResult();

        final List<FileNode> fileNodes = new ArrayList<>();
        try {
            cursor =
                    contentResolver.query(fileContract.getFileUri(), fileColumns, selection,
                            selectionArgs.toArray(new String[selectionArgs.size()]), null);

            if (null != cursor) {
                while (cursor.moveToNext()) {
                    final FileNode fileNode = readFileNode(cursor);
                    fileNodes.add(fileNode);
                }
            }
        } finally {
            closeCursor(cursor);
        }

        searchResult.setResults(fileNodes);

        return searchResult;
    }

    /**
     * Returns null when no sort is given, leaving the order to the provider. A non-empty query
     * type is rejected only after the order string is built, so the built string is then discarded
     * and the exception is raised.
     */
    private String buildSortOrder(final FolderDetailQueryParameters parameters) {
        String sortOrder = null;
        final SortInfoDto sort = parameters.getSort();

        if (null != sort) {
            // Fields and sort types are comma lists paired by position. "name,size" with
            // "asc,desc" gives "name COLLATE NOCASE asc, size COLLATE NOCASE desc". A field without
            // a type keeps the default order, and field names go into the SQL as given.
            final String[] sortField = sort.getField().split(",");
            final String[] sortType = sort.getSortType().split(",");
            final StringBuilder sortBuilder = new StringBuilder();

            for (int i = 0; i < sortField.length; ++i) {
                if (i > 0) {
                    sortBuilder.append(", ");
                }
                sortBuilder.append(sortField[i]);
                sortBuilder.append(" COLLATE NOCASE ");
                if (i < sortType.length) {
                    sortBuilder.append(sortType[i]);
                }
            }
            sortOrder = sortBuilder.toString();

            if (!TextUtils.isEmpty(sort.getQueryType())) {
                throw new UnsupportedOperationException("Unsupported query type: \""
                        + sort.getQueryType() + "\"");
            }
        }
        // A descending timeline sort is replaced by a numeric order on timelineDate with
        // versionCreated as tie-breaker and no NOCASE, so items sharing a timeline date come
        // newest-created first. Only this exact string is replaced; an ascending timeline sort or
        // a multi-field sort passes through unchanged.
        if("timelineDate COLLATE NOCASE desc".equals(sortOrder)) {
            sortOrder = "timelineDate desc, versionCreated desc";
        }
        return sortOrder;
    }

    /**
     * Gathers every occurrence of field: into one OR group: "genre:Rock genre:Jazz" gives (genre=?
     * OR genre=?) with Rock and Jazz as arguments, while no occurrence adds no clause. The loop
     * ends when appendFieldValue returns -1.
     */
    private void appendFieldFilter(final String searchQuery, final String field,
                                   final List<String> selectionClauses, final List<String> selectionArgs,
                                   final boolean booleanArg,
                                   final boolean useEncodedPlusForPlus) {
        StringBuilder builder = new StringBuilder();

        int startIndex = 0;
        do {
            startIndex = appendFieldValue(searchQuery, field, builder, selectionArgs,
                    booleanArg, useEncodedPlusForPlus, startIndex);
        } while (-1 != startIndex);
        final String expression = builder.toString();
        if (!expression.isEmpty()) {
            selectionClauses.add("(" + expression + ")");
        }
    }

    /**
     * Parses the first field:value pair at or after startIndex and appends its condition to
     * selection, ORed with any before it, together with its argument. Returns the key's index plus
     * one so the caller resumes past it, or -1 when the key no longer occurs.
     */
    private int appendFieldValue(final String searchQuery, final String field,
            final StringBuilder selection, final List<String> selectionArgs,
            final boolean booleanArg, final boolean useEncodedPlusForPlus, final int startIndex) {
        int result;
        final String key = field + ":";
        final int bookmarkIndex = searchQuery.indexOf(key, startIndex);
        result = bookmarkIndex;
        if (-1 != bookmarkIndex) {
            int start = bookmarkIndex + field.length() + 1;
            // A quoted value ends at its closing double quote, any other at the next space, and
            // with neither it runs to the end. The end marker is kept and then removed by trim
            // and unquote, so "Rock" in quotes becomes Rock.
            int markerIndex = searchQuery.startsWith("\"", start) ? searchQuery.indexOf('\"', start + 1) : -1;
            String value;
            if (-1 != markerIndex) {
                value = searchQuery.substring(start, markerIndex + 1);
                // Inside a quoted value the sequence ^2Q becomes a double quote. This happens
                // after the value has been cut at the first real closing quote.
                value = value.replace("^2Q", "\"");
            } else {
                markerIndex = searchQuery.indexOf(' ', start + 1);
                if (-1 != markerIndex) {
                    value = searchQuery.substring(start, markerIndex + 1);
                } else {
                    value = searchQuery.substring(start);
                }
            }
            if (!TextUtils.isEmpty(value)) {
                // For album the value goes through converter.decodeUrlWithPlus, and every plus in
                // the result is then written as %2B, so the URLDecoder step turns it back into a
                // plus instead of a space: a+b becomes a%2Bb and decodes to a+b. In that mode a
                // decode failure is only logged; for every other field it is rethrown.
                if (useEncodedPlusForPlus) {
                    value = converter.decodeUrlWithPlus(value);
                    value = value.replace("+", "%2B");
                }

                try {
                    value = URLDecoder.decode(value);
                } catch (final IllegalArgumentException iae) {
                    iae.printStackTrace();
                    if (!useEncodedPlusForPlus) {
                        throw iae;
                    }
                    logger.verboseFormat("VaultCache", "Ignoring exception in second decoding phase");
                }

                value = removeEscapes(value);

                value = value.trim();

                value = unquote(value);
            }
            if ((0 != selection.length())) {
                selection.append(" OR ");
            }
            // a value ending in '*' matches as a prefix, in any case
            final boolean prefix = !booleanArg && value.endsWith("*");
            selection.append(field).append(prefix ? " LIKE ?" : "=?");
            if (prefix) {
                selectionArgs.add(value.substring(0, value.length() - 1) + "%");
            } else if (booleanArg) {
                selectionArgs.add(Boolean.parseBoolean(value) ? "1" : "0");
            } else {
                selectionArgs.add(value);
            }
            // Moving one past the key start is enough to skip this match, because the next indexOf
            // needs the whole key again.
            result++;
        }
        return result;
    }

    private void appendMediaTypeFilter(final String searchQuery,
                                       final List<String> selectionClauses, final List<String> selectionArgs, final ArrayList<String> filesMimeTypes) {
        StringBuilder builder = new StringBuilder();

        final String key = "contentType" + ":";
        int startIndex = 0;
        do {
            startIndex = searchQuery.indexOf(key, startIndex);
            if (-1 != startIndex) {
                int start = startIndex + "contentType".length() + 1;

                int markerIndex = searchQuery.indexOf('*', start);
                String value =
                        searchQuery.substring(start, markerIndex + 1);

                value = URLDecoder.decode(value);

                value = removeEscapes(value);

                value = value.trim();

                value = unquote(value);

                int mediaType;
                if (value.startsWith("image/*")) {
                    mediaType = 1;
                } else if (value.startsWith("video/*")) {
                    mediaType = 3;
                } else if (value.startsWith("audio/*")) {
                    mediaType = 2;
                } else {
                    mediaType = 0;
                }
                if (0 != mediaType) {
                    if ((0 != builder.length())) {
                        builder.append(" OR ");
                    }
                    builder.append("mediaType=?");
                    selectionArgs.add(String.valueOf(mediaType));
                }
                if (null != filesMimeTypes && !filesMimeTypes.contains(value)) {
                    filesMimeTypes.add(value);
                }
                // Resumes one past the key start so the next occurrence can be found; the loop
                // ends when indexOf returns -1.
                ++startIndex;
            }
        } while (-1 != startIndex);
        final String expression = builder.toString();
        if (!expression.isEmpty()) {
            selectionClauses.add("(" + expression + ")");
        }
    }

    /**
     * Reads key values of the form field:[from ...]: only the text before the first space is used,
     * read as day/month/year with backslashes removed. Each occurrence adds a one-month window
     * from that day, start inclusive and end exclusive, in epoch milliseconds, ORed with the
     * others. A year below 1970 instead matches every negative timestamp, that is every time
     * before the epoch.
     */
    private void appendDateRangeFilter(final String searchQuery,
            final List<String> selectionClauses, final List<String> selectionArgs,
            final String key,
            final String field) {
        StringBuilder builder = new StringBuilder();

        int bookmarkIndex;
        int startIndex = 0;
        do {
            bookmarkIndex = searchQuery.indexOf(key, startIndex);
            if (-1 != bookmarkIndex) {
                final int start = bookmarkIndex + key.length();
                int markerIndex = searchQuery.indexOf(']', start);
                final String range = searchQuery.substring(start, markerIndex);
                final String dateString = URLDecoder.decode(range);

                // The next search starts past the key plus the decoded range length, and a later
                // match still needs the full key text.
                startIndex = bookmarkIndex + key.length() + dateString.length();
                logger.verboseFormat("VaultCache", "range = %s", dateString);

                final String from = dateString.split(" ")[0].replaceAll("\\\\", "");
                logger.verboseFormat("VaultCache", "from = %s", from);
                final String[] split = from.split("/");
                final String year = split[2];
                final String month = split[1];
                final String day = split[0];
                if ((0 != builder.length())) {
                    builder.append(" OR ");
                }
                if (1970 > Integer.parseInt(year)) {
                    builder.append("(").append(field).append(" < 0)");
                } else {
                    // The deprecated Date constructor takes years since 1900 and 0-based months
                    // and uses the default time zone, so the window starts at local midnight.
                    // Adding one Calendar month gives the end; a start on day 31 ends on the last
                    // day of a shorter next month.
                    final Date startDate =
                            new Date(Integer.parseInt(year) - 1900, Integer.parseInt(month) - 1,
                                    Integer.parseInt(day));
                    final Calendar calendar = calendarProvider.get();
                    calendar.setTime(startDate);
                    calendar.add(Calendar.MONTH, 1);
                    final Date endDate = calendar.getTime();
                    builder.append("(").append(field).append(" >= ?) AND ");
                    selectionArgs.add(String.valueOf(startDate.getTime()));
                    builder.append(field).append(" < ?");
                    selectionArgs.add(String.valueOf(endDate.getTime()));
                }
            }
        } while (-1 != bookmarkIndex);
        final String expression = builder.toString();
        if (!expression.isEmpty()) {
            selectionClauses.add("(" + expression + ")");
        }
    }

    /**
     * Strips one pair of surrounding double quotes and nothing else: "Rock" written with quotes
     * becomes Rock, while a value with a quote at only one end is returned unchanged.
     */
    private static String unquote(final String inString) {
        String outString = inString;
        if (outString.startsWith("\"") && outString.endsWith("\"")) {
            outString = outString.substring(1, outString.length() - 1);
        }
        return outString;
    }

    /**
     * Joins clauses with AND in list order. Every clause that holds an OR was already wrapped in
     * parentheses by its builder, so precedence is kept. An empty list gives an empty string.
     */
    private static String joinWithAnd(final ArrayList<String> selectionClauses) {
        StringBuilder selection;
        selection = new StringBuilder();
        boolean first = true;
        for (String clause : selectionClauses) {
            if (!first) {
                selection.append(" AND ");
            }
            first = false;
            selection.append(clause);
        }
        return selection.toString();
    }

    /**
     * Lists the distinct values of parameters.getField() among rows that pass the contentType,
     * genre, artist, album, file and repository filters, with one SummaryResult per non-null
     * value, plus the total number of distinct values. For timelineDate and versionCreated the
     * values are local year-month buckets. For each value it sets a count, the highest permission
     * and detail names through setToken and setCursor, and a sample content token through
     * setMarker.
     */
    public final SummaryResultHolder summarizeItems(
            final ItemRepositoryQuery repositoryQuery,
            final SearchQueryParameters parameters) {
        logger.verboseFormat("VaultCache", "summary: %s, %s",
                (null != repositoryQuery) ? repositoryQuery.getRepository() : "null", parameters);

        SummaryResultHolder summaries = new SummaryResultHolder();
        ArrayList<SummaryResult> summaryResults = new ArrayList<>();

        final ArrayList<String> selectionClauses = new ArrayList<>();
        final ArrayList<String> selectionArgs = new ArrayList<>();

        final ArrayList<String> filesMimeTypes =  new ArrayList<String>();

        final String searchQuery = parameters.getQuery();

        // Collects the MIME patterns here because the per-value queries below filter by them
        // alone: those queries use the GLOB patterns and the value, not the genre, artist, album,
        // file or repository clauses.
        appendMediaTypeFilter(searchQuery, selectionClauses, selectionArgs, filesMimeTypes);
        appendFieldFilter(searchQuery, "genre", selectionClauses, selectionArgs, false, false);
        appendFieldFilter(searchQuery, "artist", selectionClauses, selectionArgs, false, false);
        appendFieldFilter(searchQuery, "album", selectionClauses, selectionArgs, false, false);
        appendFieldFilter(searchQuery, "file", selectionClauses, selectionArgs, true, false);


        if (null != repositoryQuery && null != repositoryQuery.getRepository()) {
            selectionClauses.add("repository=?");
            selectionArgs.add(repositoryQuery.getRepository());
        }

        // getStart is used as the page number for buildLimit, so start 2 with count 50 gives
        // "50,50".
        final String limit =
                buildLimit(parameters.getStart(),
                        parameters.getCount());

        String sortOrder = null;
        // Only sorting by name is accepted, and since every projection below is aliased as name,
        // this sorts by the grouped value itself. For date fields an ascending request becomes
        // descending, so newest months come first. With no sort, sortOrder stays null.
        if (null != parameters.getSort()) {
            if (!"name".equals(parameters.getSort().getField())) {
                throw new UnsupportedOperationException("Unsupported sort field: "
                        + parameters.getSort().getField());
            }
            sortOrder = parameters.getSort().getField() + " COLLATE NOCASE";
            if ((parameters.getField().equals("timelineDate") || parameters.getField().equals("versionCreated")) && "asc".equals(parameters.getSort().getSortType())) {
                sortOrder += " " + "desc";
            } else {
                sortOrder += " " + parameters.getSort().getSortType();
            }
            if (!TextUtils.isEmpty(parameters.getSort().getQueryType())) {
                throw new UnsupportedOperationException("Unsupported query type: "
                        + parameters.getSort().getQueryType());
            }
        }

        //Search items are where is not null, so add it to query
        selectionClauses.add(parameters.getField() + " IS NOT NULL");
        final String selection = joinWithAnd(selectionClauses);

        Cursor cursor = null;
        try {
            // Date fields are bucketed by strftime('%Y-%m') over the stored milliseconds divided
            // by 1000, in local time. Each row then gives text like YYYY-MM, and rows in the same
            // month collapse into one DISTINCT value. Other fields are listed as stored, and LIMIT
            // again travels in the sort argument.
            if(parameters.getField().equals("timelineDate") || parameters.getField().equals("versionCreated")) {
                cursor = contentResolver.query(fileContract.getFileUri(),
                        new String[] {"DISTINCT strftime('%Y-%m', " + parameters.getField() + "/1000, 'unixepoch', 'localtime') as name"},
                        selection,
                        selectionArgs.toArray(new String[selectionArgs.size()]), sortOrder + " LIMIT " + limit);
            } else {
                cursor = contentResolver.query(fileContract.getFileUri(),
                        new String[] {"DISTINCT " + parameters.getField() + " as name"},
                        selection,
                        selectionArgs.toArray(new String[selectionArgs.size()]), sortOrder + " LIMIT " + limit);
            }

            if (null != cursor) {
                while (cursor.moveToNext()) {
                    SummaryResult summaryResult = new SummaryResult();
                    final String value = cursor.getString(0);
                    logger.verboseFormat("VaultCache", "Name: %s", value);

                    if (null != value) {
                        String field = parameters.getField();
                        Date startDate = null, endDate = null;
                        // The bucket text is split at its last hyphen into year and month.
                        // startDate becomes that month's first local midnight and endDate one
                        // Calendar month later. The displayed name is startDate in day/month/year
                        // with 12-hour time, so it always shows day 01 at 12:00 AM.
                        if(field.equals("timelineDate") || field.equals("versionCreated")) {
                            int y = Integer.parseInt(value.substring(0, value.lastIndexOf('-')));
                            int m = Integer.parseInt(value.substring(value.lastIndexOf('-')+1));

                            startDate = new Date(y - 1900, m - 1, 1);
                            DateFormat df = new SimpleDateFormat("dd/MM/yyyy hh:mm aa", Locale.US);
                            final Calendar calendar = calendarProvider.get();
                            calendar.setTime(startDate);
                            calendar.add(Calendar.MONTH, 1);
                            endDate = calendar.getTime();

                            summaryResult.setName(df.format(startDate));
                        } else {
                            summaryResult.setName(value);
                        }
                        logger.verboseFormat("VaultCache", "value: %s", summaryResult.getName());
                        Cursor countCursor = null;
                        try {
                            if(field.equals("timelineDate") || field.equals("versionCreated")) {
                                // A bucket that starts before the epoch counts every row with a
                                // negative timestamp, not just that month, matching the pre-1970
                                // rule of the date filter. Later buckets use the half-open
                                // start-to-end window.
                                if (0 > startDate.getTime()) {
                                    countCursor = contentResolver.query(fileContract.getFileUri(),
                                            new String[]{
                                                    "COUNT(*)", "MAX(contentPermissions)", "MAX(contentPermissionsDetail)"},
                                                    mimeTypeSelection(filesMimeTypes.size()) + " AND " + field + " < 0",
                                                    mergeSelectionArgs(filesMimeTypes, null), null);
                                } else {
                                    countCursor = contentResolver.query(fileContract.getFileUri(),
                                            new String[]{
                                                    "COUNT(*)", "MAX(contentPermissions)", "MAX(contentPermissionsDetail)"},
                                            mimeTypeSelection(filesMimeTypes.size()) + " AND " + field + " >= ? AND " +field + " < ?",
                                            mergeSelectionArgs(filesMimeTypes, new String[]{String.valueOf(startDate.getTime()), String.valueOf(endDate.getTime())}), null);
                                }
                            } else {
                                countCursor = contentResolver.query(fileContract.getFileUri(),
                                        new String[]{
                                                "COUNT(*)", "MAX(contentPermissions)", "MAX(contentPermissionsDetail)"},
                                        mimeTypeSelection(filesMimeTypes.size()) + " AND " + field + "=?",
                                        mergeSelectionArgs(filesMimeTypes, new String[]{value}), null);
                            }
                            // COUNT(*) is always read. The permission maxima are ordinals and
                            // become enum names only when not null.
                            if (null != countCursor && countCursor.moveToFirst()) {
                                summaryResult.setCount(countCursor.getInt(0));
                                if (!countCursor.isNull(1)) {
                                    summaryResult.setToken(ContentPermission.Permission.values()[countCursor.getInt(1)].name());
                                }
                                if (!countCursor.isNull(2)) {
                                    summaryResult.setCursor(ContentPermission.Detail.values()[countCursor.getInt(2)].name());
                                }
                            }
                        } finally {
                            closeCursor(countCursor);
                        }
                        Cursor sampleCursor = null;
                        try {
                            // The sample is the contentToken of the first row ordered by the field
                            // ascending, which for dates is the earliest in the bucket. For other
                            // fields all candidates share one value, so the database picks the
                            // row. The marker stays unset when no row comes back.
                            if(field.equals("timelineDate") || field.equals("versionCreated")) {
                                if (null != startDate) {
                                    if (0 > startDate.getTime()) {
                                        sampleCursor = contentResolver.query(fileContract.getFileUri(), new String[]{"contentToken"},
                                                mimeTypeSelection(filesMimeTypes.size()) + " AND " + field + " < 0",
                                                mergeSelectionArgs(filesMimeTypes, null), field + " ASC LIMIT 1");
                                    } else {
                                        sampleCursor = contentResolver.query(fileContract.getFileUri(), new String[]{"contentToken"},
                                                mimeTypeSelection(filesMimeTypes.size()) + " AND " + field + " >= ? AND " + field + " < ?",
                                                mergeSelectionArgs(filesMimeTypes, new String[]{String.valueOf(startDate.getTime()), String.valueOf(endDate.getTime())}), field + " ASC LIMIT 1");
                                    }
                                }
                            } else {
                                sampleCursor = contentResolver.query(fileContract.getFileUri(), new String[]{"contentToken"},
                                        mimeTypeSelection(filesMimeTypes.size()) + " AND " + field + "=?", mergeSelectionArgs(filesMimeTypes, new String[]{value}), field + " ASC LIMIT 1");
                            }
                            if (null != sampleCursor && sampleCursor.moveToFirst()) {
                                summaryResult.setMarker(sampleCursor.getString(0));
                            }
                        } finally {
                            closeCursor(sampleCursor);
                        }

                        summaryResults.add(summaryResult);
                    }
                }
            }
        } finally {
            closeCursor(cursor);
        }

        summaries.setSummaryResults(summaryResults);

        // The total counts distinct values or buckets over the same selection without LIMIT, so it
        // can exceed the number of summaries on this page.
        Cursor countCursor = null;
        try {
            if(parameters.getField().equals("timelineDate") || parameters.getField().equals("versionCreated")) {
                countCursor = contentResolver.query(fileContract.getFileUri(),
                        new String[]{"COUNT(DISTINCT strftime('%Y-%m', " + parameters.getField() + "/1000, 'unixepoch', 'localtime'))"},
                        selection,
                        selectionArgs.toArray(new String[selectionArgs.size()]), null);
            } else {
                countCursor = contentResolver.query(fileContract.getFileUri(),
                        new String[]{"COUNT(DISTINCT " + parameters.getField() + ")"},
                        selection,
                        selectionArgs.toArray(new String[selectionArgs.size()]), null);
            }
            if (null != countCursor && countCursor.moveToFirst()) {
                summaries.setCount(countCursor.getInt(0));
            }
        } finally {
            closeCursor(countCursor);
        }
        return summaries;
    }

    private static String[] mergeSelectionArgs(ArrayList<String> filesMimeTypes, String[] extraArgs) {
        boolean hasExtra = (null != extraArgs && 0 < extraArgs.length);
        final String[] selectionArgs =
                new String[filesMimeTypes.size() + (hasExtra ? extraArgs.length : 0)];
        filesMimeTypes.toArray(selectionArgs);
        if (hasExtra) {
            System.arraycopy(extraArgs, 0, selectionArgs, filesMimeTypes.size(), extraArgs.length);
        }
        return selectionArgs;
    }

    /**
     * Builds one GLOB test per pattern, joined with OR. Zero patterns give 1=1, so the caller's "
     * AND ..." still parses, and one pattern gives mimeType GLOB ?. Two or more are wrapped in
     * parentheses so the following AND applies to the whole group.
     */
    private static String mimeTypeSelection(int mimeTypesListSize) {
        String mimeSelection = "";
        for (int i = 0; i < mimeTypesListSize; i++) {
            if(i > 0) {
                mimeSelection += " OR ";
            }
            mimeSelection += "mimeType GLOB ?";
        }
        return (1 < mimeTypesListSize) ? "("+mimeSelection+")" : (0 == mimeTypesListSize) ? "1=1" : mimeSelection;
    }

    /**
     * Logs and hands the call to getFolderInternal.
     */
    public final FolderNode getFolder(final ItemRepositoryQuery repositoryQuery,
            final FolderDetailQueryParameters parameters) {
        logger.verboseFormat("VaultCache", "getFolder: %s, %s",
                (null != repositoryQuery) ? repositoryQuery.getRepository() : "null", parameters);
        return getFolderInternal(repositoryQuery, parameters);
    }

    /**
     * Takes the same path as getFolder; only the log message differs.
     */
    public final FolderNode getFolderEx(final ItemRepositoryQuery repositoryQuery,
            final FolderDetailQueryParameters parameters) {
        logger.verboseFormat("VaultCache", "getFolderEx: %s, %s",
                (null != repositoryQuery) ? repositoryQuery.getRepository() : "null", parameters);
        return getFolderInternal(repositoryQuery, parameters);
    }

    /**
     * Lists one folder's direct children through searchItems with a parentPath filter and splits
     * them into subfolders and files. Exactly one branch path is accepted, and more or fewer
     * throw. A trailing slash is trimmed except on the root, so /Photos/Trips/ becomes
     * /Photos/Trips before it is split into parent and name.
     */
    private FolderNode getFolderInternal(final ItemRepositoryQuery repositoryQuery,
            final FolderDetailQueryParameters parameters) {
        logger.verboseFormat("VaultCache", "getFolderInternal: %s, %s",
                (null != repositoryQuery) ? repositoryQuery.getRepository() : "null", parameters);

        if (1 != parameters.getListOfBranches().size()) {
            throw new UnsupportedOperationException("Only one path supported");
        }
        final Path path = parameters.getListOfBranches().get(0);
        final String decodedUrl = converter.decodeUrl(path.getPath());
        String parentPathValue;
        String folderPath = decodedUrl;
        if (!"/".equals(folderPath) && folderPath.endsWith("/")) {
            folderPath = folderPath.substring(0, folderPath.length() - 1);
        }
        parentPathValue = Path.retrieveParentFromPath(folderPath);

        if (parentPathValue.isEmpty()) {
            parentPathValue = "/";
        }
        final String folderName = Path.retrieveFileNameFromPath(folderPath);

        FolderNode folderNode = new FolderNode();
        folderNode.setPath(new Path(parentPathValue));
        folderNode.setFileName(folderName);
        folderNode.setSubFolders(new ArrayList<FolderNode>());
        folderNode.setFiles(new ArrayList<FileNode>());

        Date mostRecent = null;

        // The folder path is encoded twice because the text goes through two URL decodes before
        // reaching SQL: searchItems decodes the whole query and appendFieldValue decodes the value
        // again. The quotes make the value end at its closing quote instead of the first space,
        // and children match the parent path exactly.
        final String path2 = converter.encodeUrlSimple(folderPath);
        final FolderDetailQueryParameters folderDetailQueryParameters =
                new FolderDetailQueryParameters();
        // Writes "file" in place of "type" on the caller's own sort object, which the new
        // parameters then share, so the caller sees the changed field afterwards. Sorting by the
        // file column orders rows with 0 apart from rows with 1.
        if (parameters.getSort().getField().contains("type")) {
            parameters.getSort().setField(
                    parameters.getSort().getField().replace("type", "file"));
        }
        folderDetailQueryParameters.setSort(parameters.getSort());
        folderDetailQueryParameters.setPage(parameters.getPage());
        folderDetailQueryParameters.setCount(parameters.getCount());
        folderDetailQueryParameters.setSearchQuery(new SearchQueryItem("parentPath:\""
                + converter.encodeUrlSimple(path2) + "\""));

        final SearchResult searchResult = searchItems(repositoryQuery, folderDetailQueryParameters);

        // The folder's created date ends up as the latest non-null child created date on this
        // page, or null when no child has one. The count is the total number of matching children,
        // not the page size.
        for (final FileNode fn : searchResult.getResults()) {
            final Date date = fn.getCreatedDate();
            if (null == mostRecent || (null != date && mostRecent.before(date))) {
                mostRecent = date;
            }
            if (fn instanceof FolderNode) {
                folderNode.getSubFolders().add((FolderNode)fn);
            } else {
                folderNode.getFiles().add(fn);
            }
        }

        folderNode.setCreatedDate(mostRecent);
        folderNode.setCount(searchResult.getCount());

        return folderNode;
    }

    /**
     * Returns one RepositoryItem per row of the repository table with only its name set, in the
     * order the provider returns. A null cursor or an empty table gives an empty list.
     */
    public final ArrayList<RepositoryItem> listRepositories() {
        logger.verboseFormat("VaultCache", "listRepositories");
        ArrayList<RepositoryItem> repositories = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor =
                    contentResolver.query(repositoryContract.getRepositoryUri(),
                            new String[] { "name" }, null, null, null);

            if (null != cursor) {
                while (cursor.moveToNext()) {
                    final RepositoryItem repositoryItem = new RepositoryItem();
                    final String repositoryName = cursor.getString(0);
                    repositoryItem.setName(repositoryName);
                    repositories.add(repositoryItem);
                }
            }
        } finally {
            closeCursor(cursor);
        }
        return repositories;
    }

    /**
     * Returns the highest permission and detail ordinals over the listed entries as enum names.
     * Each address is repository:path split at the first colon, so repo:/Docs/a.txt yields
     * repository repo and path /Docs/a.txt. The path is then decoded and split into parent and
     * name.
     */
    public final ContentPermission queryPermission(final List<String> filePaths) {
        int permissionValue = 0;
        int permissionDetailValue = 0;

        StringBuilder filter = new StringBuilder();
        StringBuilder paths = new StringBuilder();


        for (String address : filePaths) {
            int index = address.indexOf(':');
            String repository = address.substring(0, index);
            String folderPath = converter.decodeUrl(address.substring(index + 1));

            String parentPathValue = Path.retrieveParentFromPath(folderPath);
            if (parentPathValue.isEmpty()) {
                parentPathValue = "/";
            }
            String name = Path.retrieveFileNameFromPath(folderPath);
            if (paths.length() > 0) {
                paths.append(",");
            }
            // Each entry becomes one escaped literal repository|parent|name, compared in an IN
            // list with the same concatenation computed per row. sqlEscapeString wraps the text in
            // single quotes and doubles any inner ones, so the literal sits in the SQL without
            // arguments.
            paths.append(DatabaseUtils.sqlEscapeString(repository + "|" + parentPathValue + "|" + name));
        }
        filter.append(CON).append(" IN (").append(paths).append(")");

        StringBuilder columns = new StringBuilder();
        columns.append("MAX(").append("contentPermissions");
        columns.append("),MAX(").append("contentPermissionsDetail");
        columns.append("),(").append("repository").append(" || '|' || ").append("parentPath").
                append(" || '|' || ").append("name").append(") as ").append(CON);


        Cursor cursor = null;
        try {
            cursor = contentResolver.query(fileContract.getFileUri(), new String[] { columns.toString() }, filter.toString(), null, null);

            // A null, or an ordinal of 0 or below, leaves the result at ordinal 0. The returned
            // object then names the first constant of each enum instead of holding null.
            if (cursor != null && cursor.moveToFirst()) {
                if (!cursor.isNull(0)) {
                    final int value = cursor.getInt(0);
                    if (0 < value) {
                        permissionValue = value;
                    }
                }
                if (!cursor.isNull(1)) {
                    final int value = cursor.getInt(1);
                    if (0 < value) {
                        permissionDetailValue = value;
                    }
                }
            }
        } finally {
            closeCursor(cursor);
        }

        ContentPermission contentPermission = new ContentPermission();
        contentPermission.setPermission(ContentPermission.Permission.values()[permissionValue].name());
        contentPermission.setDetail(ContentPermission.Detail.values()[permissionDetailValue].name());
        return contentPermission;
    }
}
