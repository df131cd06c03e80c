/*
 * Runs CloudScannerTask over a scanner from ContentScannerFactory against content providers
 * registered in Robolectric. Results come back through a ScannerCallback whose two methods write
 * into one-element arrays that the test thread polls. GalleryProvider answers with a file path per
 * uri, while NamedProvider gives only a display name and an openable stream. The uri's last
 * segment indexes the shared files list, so files must be written in the order their uris number
 * them. holdInAccount puts a vault row for a file so the scanner can find its checksum there.
 */
package com.bridato.syncdrive.android.ui.printshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;

import com.bridato.syncdrive.android.model.util.Security;
import com.bridato.syncdrive.android.model.util.sync.dv.provider.VaultDatabase;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.AppGraph;

/**
 * The print shop's scan of the pictures it was handed (CloudScannerTask over CloudPrintScanner, as
 * PrintShopCloudActivity starts it): pictures become items, the one whose checksum the vault holds
 * counts as in the cloud, a non-picture and a missing uri are counted as skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudScannerTaskTest {

    /** A gallery app's provider: each picture's type and file path. */
    public static class GalleryProvider extends ContentProvider {
        /**
         * Static so that every provider instance Robolectric creates and every test, including
         * PrintShopCloudActivityTest, sees the same files; tests clear it before writing so the
         * first file is index 0.
         */
        static final List<File> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        private File file(Uri uri) {
            return files.get(Integer.parseInt(uri.getLastPathSegment()));
        }

        @Override
        public String getType(Uri uri) {
            // The type follows only the extension: beach.jpg gives image/jpeg, and notes.txt gives
            // text/plain.
            return file(uri).getName().endsWith(".jpg") ? "image/jpeg" : "text/plain";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Returns one row with a _data column holding the absolute path, whatever projection,
            // selection or sort is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
            cursor.addRow(new Object[] {file(uri).getAbsolutePath()});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes have no effect: no uri is inserted and no rows are deleted or updated.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static File write(File dir, String name, String content) throws Exception {
        File file = new File(dir, name);
        // The content is written as UTF-8 bytes and the stream is closed before the file is
        // registered, so its size and hash are final when a scan reads it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        // Appending gives the file the next index, so the first write after a clear is reached as
        // .../0.
        GalleryProvider.files.add(file);
        return file;
    }

    /** The account holds the file already: its row in the vault, under its checksum. */
    static void holdInAccount(VaultDatabase vaultDatabase, Security security, File file, String contentToken) {
        ContentValues row = new ContentValues();
        row.put("repository", "SyncDrive");
        row.put("name", file.getName());
        row.put("file", 1);
        row.put("databaseVersion", 1);
        row.put("contentToken", contentToken);
        // The checksum is Security's hash of the file as written, so the row matches only while
        // the file keeps that content.
        row.put("checksum", security.hashFile(file.getAbsolutePath()));
        row.put("width", 640);
        row.put("height", 480);
        // insertOrThrow makes a failed insert end the test with an exception rather than leave a
        // silently missing row.
        vaultDatabase.getWritableDatabase().insertOrThrow("file", null, row);
    }

    @Test
    public void scanFindsPicturesAndWhichAreInTheCloud() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Log log = AppGraph.get(Log.class);
        Security security = AppGraph.get(Security.class);
        VaultDatabase vaultDatabase = AppGraph.get(VaultDatabase.class);

        File dir = app.getDir("gallery", Context.MODE_PRIVATE);
        // Cleared so that beach.jpg, party.jpg and notes.txt get indices 0, 1 and 2.
        GalleryProvider.files.clear();
        File beach = write(dir, "beach.jpg", "beach pixels");
        write(dir, "party.jpg", "party pixels");
        write(dir, "notes.txt", "not a picture");
        Robolectric.setupContentProvider(GalleryProvider.class, "gallery");

        holdInAccount(vaultDatabase, security, beach, "token-beach");

        CloudPrintScanner scanner = AppGraph.get(ContentScannerFactory.class).create();
        // One-element arrays let the anonymous callback set results that the test thread reads,
        // since captured locals must be effectively final.
        final CloudPrintScanner.ScanResult[] result = new CloudPrintScanner.ScanResult[1];
        final boolean[] failed = new boolean[1];
        CloudScannerTask task = new CloudScannerTask(log, new LooperUtils(), scanner, new ScannerCallback() {
            @Override
            public void onScanComplete(CloudPrintScanner.ScanResult scanResult) {
                result[0] = scanResult;
            }

            @Override
            public void onScanFailed() {
                failed[0] = true;
            }
        });
        // Four inputs: two pictures, one text file and a null; the expected count of 2 is the two
        // pictures.
        List<Uri> uris = Arrays.asList(Uri.parse("content://gallery/0"), Uri.parse("content://gallery/1"),
                Uri.parse("content://gallery/2"), null);
        task.execute(uris);
        // Polls for up to 200 rounds of 25 ms, about five seconds, idling the main looper each
        // time so work the task posts there, such as the callback, can run. It stops as soon as
        // either callback fires.
        for (int i = 0; i < 200 && result[0] == null && !failed[0]; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(failed[0]);
        assertNotNull(result[0]);
        assertEquals(2, result[0].getCount());
        List<ScannedDescriptionItem> items = result[0].getItems();
        assertEquals(2, items.size());
        // Items keep the order of the input uris, so beach comes before party.
        assertEquals("beach.jpg", items.get(0).getDescriptionItem().getFileName());
        assertTrue(items.get(0).isInCloud());
        // The content token comes from the vault row that holdInAccount wrote, matched through the
        // checksum.
        assertEquals("token-beach", items.get(0).getDescriptionItem().getContentToken());
        assertEquals("party.jpg", items.get(1).getDescriptionItem().getFileName());
        assertFalse(items.get(1).isInCloud());
    }

    /**
     * A picture shared through a file-sharing provider, which gives no file path (the app's own
     * FileProvider answers only a name and a size): its content is copied, and it is scanned.
     */
    @Test
    public void scanCopiesAPictureSharedWithoutAPath() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // FileProvider.getUriForFile throws IllegalArgumentException when a file lies outside the
        // paths its provider is configured for, so the file's location matters.
        File picture = new File(app.getExternalFilesDir(null), "shared.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write("shared pixels".getBytes("UTF-8"));
        }
        // The authority must match the FileProvider the app declares.
        Uri shared = FileProvider.getUriForFile(app, "com.bridato.syncdrive.android.ui.fileprovider", picture);

        CloudPrintScanner scanner = AppGraph.get(ContentScannerFactory.class).create();
        final CloudPrintScanner.ScanResult[] result = new CloudPrintScanner.ScanResult[1];
        final boolean[] failed = new boolean[1];
        new CloudScannerTask(AppGraph.get(Log.class), new LooperUtils(), scanner, new ScannerCallback() {
            @Override
            public void onScanComplete(CloudPrintScanner.ScanResult scanResult) {
                result[0] = scanResult;
            }

            @Override
            public void onScanFailed() {
                failed[0] = true;
            }
        }).execute(Arrays.asList(shared));
        for (int i = 0; i < 200 && result[0] == null && !failed[0]; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(failed[0]);
        // A single item with the original's name shows that the copy kept the display name.
        assertEquals(1, result[0].getItems().size());
        assertEquals("shared.jpg", result[0].getItems().get(0).getDescriptionItem().getFileName());
    }

    /** A file-sharing app's provider: each picture's name and content, no file path. */
    public static class NamedProvider extends GalleryProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Only the DISPLAY_NAME column is returned, so a reader asking for _data gets no path
            // and must open the content instead.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {files.get(Integer.parseInt(uri.getLastPathSegment())).getName()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // A read-only descriptor over the indexed file; the type still comes from
            // GalleryProvider.getType, so .jpg files count as pictures.
            return ParcelFileDescriptor.open(files.get(Integer.parseInt(uri.getLastPathSegment())),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /** Two pictures shared without a path under the same name: each item keeps its own copy. */
    @Test
    public void scanKeepsACopyForEachOfTwoPicturesOfTheSameName() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GalleryProvider.files.clear();
        // Both files are named photo.jpg but live in different directories with different content,
        // at indices 0 and 1.
        write(app.getDir("beach", Context.MODE_PRIVATE), "photo.jpg", "beach pixels");
        write(app.getDir("party", Context.MODE_PRIVATE), "photo.jpg", "party pixels");
        Robolectric.setupContentProvider(NamedProvider.class, "named");

        CloudPrintScanner scanner = AppGraph.get(ContentScannerFactory.class).create();
        final CloudPrintScanner.ScanResult[] result = new CloudPrintScanner.ScanResult[1];
        final boolean[] failed = new boolean[1];
        new CloudScannerTask(AppGraph.get(Log.class), new LooperUtils(), scanner, new ScannerCallback() {
            @Override
            public void onScanComplete(CloudPrintScanner.ScanResult scanResult) {
                result[0] = scanResult;
            }

            @Override
            public void onScanFailed() {
                failed[0] = true;
            }
        }).execute(Arrays.asList(Uri.parse("content://named/0"), Uri.parse("content://named/1")));
        for (int i = 0; i < 200 && result[0] == null && !failed[0]; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(failed[0]);
        List<ScannedDescriptionItem> items = result[0].getItems();
        assertEquals(2, items.size());
        assertEquals("photo.jpg", items.get(0).getDescriptionItem().getFileName());
        // Reading each item's local copy back shows two distinct files: had one copy overwritten
        // the other, both would read the same text.
        assertEquals("beach pixels", new String(Files.readAllBytes(
                new File(items.get(0).getDescriptionItem().getLocalFilePath()).toPath()), "UTF-8"));
        assertEquals("party pixels", new String(Files.readAllBytes(
                new File(items.get(1).getDescriptionItem().getLocalFilePath()).toPath()), "UTF-8"));
    }
}
