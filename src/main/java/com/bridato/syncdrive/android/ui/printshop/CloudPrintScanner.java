package com.bridato.syncdrive.android.ui.printshop;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.ContentType;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.ContentQueryResponse;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.IOUtils;
import com.bridato.syncdrive.android.model.util.Security;
import com.bridato.syncdrive.android.model.util.sync.dv.provider.VaultDatabase;
import com.minonia.android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class CloudPrintScanner {

    /**
     * Must match the whole MIME type, so a bare "image/" with nothing after the slash does not
     * count as an image.
     */
    private static final Pattern imagePattern = Pattern.compile("image/.+");

    /**
     * Projection for media-store URIs. Its order puts "_data" at index 0 and "orientation",
     * "height" and "width" at indexes 2 to 4, which the "> 0" checks in scan rely on.
     */
    private final String[] mediaColumns = new String[] { "_data", "_id", "orientation", "height", "width" };
    private final String[] dataColumn = new String[] { "_data" };

    private final Log log;
    private final Security security;
    private final VaultDatabase vaultDatabase;
    private final Context context;
    private final LocalDescriptionHelper descriptionHelper;
    private final ApiConfigManager apiConfigManager;
    private final DataStorage dataStorage;

    public CloudPrintScanner(Log log, Security security,
            VaultDatabase vaultDatabase, Context context,
            LocalDescriptionHelper descriptionHelper,
            ApiConfigManager apiConfigManager, DataStorage dataStorage) {
        this.log = log;
        this.security = security;
        this.vaultDatabase = vaultDatabase;
        this.context = context;
        this.descriptionHelper = descriptionHelper;
        this.apiConfigManager = apiConfigManager;
        this.dataStorage = dataStorage;
    }

    private static File toFile(String permissionsPath) {
        return new File(permissionsPath);
    }

    /**
     * Returns true only when the vault database has a "file" row whose checksum equals the hash of
     * pd's transcoded path. As side effects it stores the checksum on pd in every case, and on a
     * match it also stores the content token, width and height. The cast below needs pd to be a
     * PictureDescriptionItem whenever a row matches. Calls are serialized because the method is
     * synchronized.
     */
    private synchronized boolean isStoredInAccount(DescriptionItem pd) {
        String fileChecksum = security.hashFile(pd.getTranscodedPath());
        pd.setChecksum(fileChecksum);
        FileDetailQueryParameters fileQuery = new FileDetailQueryParameters();
        List<Path> listBranches = new ArrayList<Path>();
        Path pa = new Path(pd.getTranscodedPath());
        listBranches.add(pa);
        fileQuery.setListOfBranches(listBranches);
        SQLiteDatabase db = vaultDatabase.getReadableDatabase();
        ContentQueryResponse item = null;
        String queryselection[] = {"contentToken", "width", "height"};
        // Only the first matching row is read, so duplicate checksums resolve to whichever row the
        // query returns first.
        Cursor query = db.query("file", queryselection, "checksum=?", new String[] { fileChecksum }, null, null, null);
        if (query != null && query.moveToFirst()) {
            int contentTokenIndex = query.getColumnIndex("contentToken");
            String contentToken = query.getString(contentTokenIndex);
            item = new ContentQueryResponse();
            item.setLocation(ContentQueryResponse.Location.ACCOUNT);
            item.setName(fileQuery.getListOfBranches().get(0).getPath());
            item.setDescription(pd);
            item.setContentToken(contentToken);
            pd.setContentToken(contentToken);
            pd.setChecksum(fileChecksum);
            PictureDescriptionItem pictDescItem = (PictureDescriptionItem) pd;
            pictDescItem.setWidth(query.getInt(query.getColumnIndex("width")));
            pictDescItem.setHeight(query.getInt(query.getColumnIndex("height")));
        }
        // The cursor is closed whether or not a row was found.
        LocalDescriptionHelper.closeCursor(query);
        if (item == null) {
            item = new ContentQueryResponse();
            item.setLocation(ContentQueryResponse.Location.NONE);
            item.setDescription(pd);
        }
        // The fallback response has location NONE, so the result is true exactly when the query
        // above produced a row.
        return ContentQueryResponse.Location.ACCOUNT == item.getLocation();
    }

    /**
     * Walks allUris in order and returns the kept items plus the number of URIs rejected as
     * non-images. For example, the list [null, a "text/plain" URI, a good "image/jpeg" URI] gives
     * one item and a count of 2. An image URI that still yields no item (its copy failed, its
     * extension type is not an image, or it has no data path) is dropped without being counted.
     */
    public final ScanResult scan(List<Uri> allUris) {
        List<ScannedDescriptionItem> scannedItems = new ArrayList<ScannedDescriptionItem>();

        int skippedNotImages = 0;

        for (Uri uri : allUris) {

            String type = null;
            boolean image = false;
            final boolean isContentUri;

            // A null URI, or a type the resolver cannot report, leaves image false, so from here
            // on uri is non-null.
            if (uri != null) {
                type = context.getContentResolver().getType(uri);
                if (type != null) {
                    image = imagePattern.matcher(type).matches();
                }
            }

            if (!image) {
                ++skippedNotImages;
                continue;
            }

            // The scheme is compared without regard to case. File and other non-content URIs are
            // used as they are, with no lookup or copy.
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                isContentUri = true;
            } else {
                isContentUri = false;
            }

            String path = null;

            if (isContentUri) {
                log.info("CloudPrintScanner", "starting uri=%s", uri);
                Cursor mediaCursor = context.getContentResolver().query(uri, dataColumn, null, null, null);
                // Some providers lack a "_data" column (its index is -1), and then path stays null
                // and the content is copied instead.
                if(mediaCursor != null && mediaCursor.moveToFirst() && mediaCursor.getColumnIndex("_data") >= 0){
                    path = mediaCursor.getString(mediaCursor.getColumnIndex("_data"));
                }

                LocalDescriptionHelper.closeCursor(mediaCursor);

                // A reported path whose file does not exist is discarded, so the copy below is
                // tried.
                if (path != null && toFile(path).exists()) {
                    log.info("CloudPrintScanner", "starting uri path=%s", path);
                } else {
                    path = null;
                }

                if (path == null) {
                    // copyContentToFile returns null on failure, which makes sourceUri null and
                    // drops this URI.
                    path = copyContentToFile(uri);
                }
            }

            final Uri sourceUri;
            if (isContentUri) {
                if (path == null) {
                    sourceUri = null;
                } else {
                    sourceUri = Uri.fromFile(toFile(path));
                }
            } else {
                sourceUri = uri;
            }

            PictureDescriptionItem item = null;

            if (sourceUri != null && sourceUri.getPath() != null) {
                String uriPath = sourceUri.getPath();
                // The extension is the text after the last dot: "/sdcard/DCIM/a.jpg" gives "jpg",
                // and a path with no dot keeps "Unknown".
                int extPosition = uriPath.lastIndexOf('.');

                String ext = "Unknown";
                if (extPosition > 0) {
                    ext = uriPath.substring(extPosition + 1);
                }
                log.verboseFormat("CloudPrintScanner", "ext=%s", ext);
                // This second type check uses the extension and the file, independent of the
                // resolver's MIME type; it must contain "image" for an item to be built.
                String recognizedType = apiConfigManager.getMimeTypeForFile(ext, toFile(uriPath));

                if (recognizedType.contains("image")) {

                    log.verboseFormat("CloudPrintScanner", "Uploading:  type=%s, recognizedType=%s, uri=%s, path=%s", null, recognizedType, sourceUri, uriPath);

                    item = new PictureDescriptionItem();
                    item.setIdPathFile(sourceUri.getPath());
                    File currentFile = toFile(uriPath);
                    item.setCreationDate(new Date(currentFile.lastModified()));
                    item.setFileName(currentFile.getName());
                    item.setContentType(new ContentType(recognizedType, currentFile.length()));
                    item.setTitle(Path.retrieveFileNameFromPath(uriPath));
                    // The path from the cursor or the copy is preferred, and for non-content URIs
                    // the URI's own path is used.
                    if (path != null) {
                        log.info("CloudPrintScanner", "starting uri path1=%s", path);
                        item.setLocalFilePath(path);
                    } else {
                        item.setLocalFilePath(uriPath);
                    }
                    item.setExtension(ext);

                    // The resolved data path becomes the transcoded path that isStoredInAccount
                    // hashes. Without an existing file there, the item is dropped.
                    String savedPath = descriptionHelper.resolveDataPath(context, item.getIdPathFile(), item.getFileType());
                    if (savedPath != null && toFile(savedPath).exists()) {
                        item.setTranscodedPath(savedPath);
                    } else {
                        item = null;
                    }
                }

            }


            if (item != null) {
                ScannedDescriptionItem asset = new ScannedDescriptionItem();

                if (isContentUri) {
                    PictureDescriptionItem p = item;
                    // Media details are only read for URIs whose host is "media".
                    if ("media".equals(uri.getHost())) {
                        Cursor cursor = context.getContentResolver().query(uri, mediaColumns, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            p.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                            int columnIndex = cursor.getColumnIndex("orientation");
                            // "0" is the default orientation when the provider has no orientation
                            // column.
                            String orientation = "0";
                            if (columnIndex > 0) {
                                orientation = cursor.getString(columnIndex);
                            }
                            int indexForHeight = cursor.getColumnIndex("height");
                            int indexForWidth = cursor.getColumnIndex("width");
                            if (indexForHeight > 0 && indexForWidth > 0) {
                                String height = cursor.getString(indexForHeight);
                                String width = cursor.getString(indexForWidth);
                                if (height != null && width != null) {
                                    // For example, width "4000" and height "3000" give "4000 x
                                    // 3000"; nothing is set if either value is null.
                                    p.setResolution(width + " x " + height);
                                }
                            }

                            if (!TextUtils.isEmpty(orientation)) {
                                p.setOrientation(orientation);
                            }
                        }
                        LocalDescriptionHelper.closeCursor(cursor);
                    }
                }

                asset.setDescriptionItem(item);
                // This runs one hash and one database query per kept item.
                asset.setStoredInAccount(isStoredInAccount(item));
                scannedItems.add(asset);
            }
        }

        // The count here is the number of non-image URIs, not the number of items.
        return new ScanResult(scannedItems, skippedNotImages);
    }

    /**
     * Streams the URI's content into a temporary file under the root path plus "Cache/.Temp", in a
     * folder named by the SHA-256 of the URI (so two pictures of the same name keep their own
     * copies), and returns its absolute path. It returns null if the stream cannot be opened or
     * anything throws outside the copy loop. A write error inside the loop is only logged, and the
     * path is returned anyway.
     */
    private String copyContentToFile(Uri uri) {
        String sourcePath = null;
        try {
            InputStream is = context.getContentResolver().openInputStream(uri);
            log.info("CloudPrintScanner", "is: %s", is);
            if (is != null) {
                String fullDirPath = dataStorage.getRootPath() + "Cache/.Temp/" + security.hashBytes(uri.toString().getBytes());
                log.info("CloudPrintScanner", "full dir path=%s", fullDirPath);
                // If getTemporaryFile returns null, the FileOutputStream constructor throws, the
                // outer catch logs it, and null is returned.
                File file = getTemporaryFile(fullDirPath, uri);

                OutputStream outputStream = new FileOutputStream(file);
                try {
                    final byte[] buf = new byte[1024];
                    int bytesRead = 0 ;
                    // The copy goes in 1 KB chunks until read reports end of stream with -1.
                    while ( -1 != (bytesRead = is.read(buf))) {
                        outputStream.write(buf, 0, bytesRead);
                    }
                    outputStream.flush();
                }catch(Exception ex){
                    log.verboseWithThrowable("CloudPrintScanner", " File write error : ",ex);
                }finally {
                	IOUtils.closeQuietly(outputStream);
                    is.close();
                }

                sourcePath = file.getAbsolutePath();
            }
        } catch (Exception e) {
            log.verboseWithThrowable("CloudPrintScanner", "Can't save file from content Uri", e);
        }
        return sourcePath;
    }

    /**
     * Creates the directory if needed and returns an empty file inside it, named after the
     * provider's display name or else the URI's last path segment. Any existing file of that name
     * is deleted and recreated, and the file is marked for deletion when the VM exits. Any
     * exception gives null.
     */
    private File getTemporaryFile(String fullDirPath, Uri uri) {
        File file = null ;
        try {
            File dirs = new File(fullDirPath);
            dirs.mkdirs();
            // String.valueOf turns a null name into "null", and getName keeps only the last path
            // component.
            String name = new File(String.valueOf(getDisplayName(uri.getLastPathSegment(), uri))).getName();
            file = new File(fullDirPath + "/" + name);
            // The canonical parent check rejects a name that resolves outside the directory: a
            // name of ".." makes the file resolve above fullDirPath, so it throws.
            if (!file.getCanonicalFile().getParentFile().equals(dirs.getCanonicalFile())) {
                throw new IOException("invalid file name: " + name);
            }
            if(file.exists()){
                file.delete();
            }
            file.createNewFile();
            file.deleteOnExit();
        } catch (Exception e) {
            log.verboseWithThrowable("CloudPrintScanner", "getTemporaryFile error while creating file: ", e);
            file = null;
        }
        return file;
    }

    /**
     * Returns the provider's DISPLAY_NAME only when the query returns exactly one row; otherwise
     * it returns the given path unchanged, which may be null.
     */
    private String getDisplayName(String path, Uri uri){
        final String columns[] = new String[] { OpenableColumns.DISPLAY_NAME };
        Cursor fileCursor = context.getContentResolver().query(uri, columns, null, null, null);
        try{
           if(fileCursor != null && 1 == fileCursor.getCount()){
               fileCursor.moveToFirst();
               path = fileCursor.getString(0);
           }
        }finally{
            LocalDescriptionHelper.closeCursor(fileCursor);
        }
        return path;
    }


    /**
     * Fills in width and height only for items where either one is 0, by the checksum already
     * stored on the item, such as the one isStoredInAccount sets. Items with no matching row keep
     * their zeros. Every item must be a PictureDescriptionItem.
     */
    protected final void loadDimensions(List<DescriptionItem> items) {
        SQLiteDatabase db = vaultDatabase.getReadableDatabase();
        for (DescriptionItem item : items) {
            PictureDescriptionItem pictureDescriptionItem = (PictureDescriptionItem) item;

            if (pictureDescriptionItem.getWidth() == 0 || pictureDescriptionItem.getHeight() == 0) {

                String queryselection[] = {"width", "height"};
                Cursor sizeCursor = db.query("file", queryselection, "checksum=?", new String[] { pictureDescriptionItem.getChecksum() }, null, null, null);
                if (sizeCursor != null && sizeCursor.moveToFirst()) {
                    pictureDescriptionItem.setWidth(sizeCursor.getInt(sizeCursor.getColumnIndex("width")));
                    pictureDescriptionItem.setHeight(sizeCursor.getInt(sizeCursor.getColumnIndex("height")));
                }
                LocalDescriptionHelper.closeCursor(sizeCursor);
            }
        }
    }

    /**
     * Holds the outcome of scan: the kept items, and in count the number of URIs skipped as
     * non-images.
     */
    public static class ScanResult {

        private final List<ScannedDescriptionItem> items;
        private final int count;

        public ScanResult(List<ScannedDescriptionItem> items, int count) {
            this.items = items;
            this.count = count;
        }

        public final List<ScannedDescriptionItem> getItems() {
            return items;
        }

        public final int getCount() {
            return count;
        }

    }
}
