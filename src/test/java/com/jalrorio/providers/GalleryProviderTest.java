/*
 * Checks the gallery's content provider as a view over the media store. setUp fills the media
 * store with three images in two albums. The third image points at a file that is never written.
 * The test then queries the provider's photos path with a projection, with a selection, with a
 * single id and with an unknown path. It expects the thumbnail column to be dropped from the
 * projection and GalleryProvider.filExists to tell the row with the missing file apart. An unknown
 * path must give a null cursor and an empty type.
 */
package com.jalrorio.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The gallery's own provider over the device's media store (the host's, stubs/media/MediaStoreStandIn)
 * holding a few images, some of whose files exist.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryProviderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ContentResolver resolver;
	private long beachId;

	/**
	 * Inserts one image row and returns the id that the media store assigned, parsed from the URI
	 * it returns.
	 */
	private long insertImage(String title, String album, File file) throws Exception {
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		v.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
		v.put(MediaStore.MediaColumns.TITLE, title);
		v.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, album);
		return ContentUris.parseId(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v));
	}

	/**
	 * Writes three bytes so that the file exists on disk, and returns the same file so the call
	 * can be nested inside insertImage.
	 */
	private static File writeFile(File f) throws Exception {
		try (FileOutputStream os = new FileOutputStream(f)) {
			os.write(new byte[] { 1, 2, 3 });
		}
		return f;
	}

	@Before
	public void setUp() throws Exception {
		// The media store is set up before any row is inserted through the resolver.
		start.Host.mediaStore();
		Context context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
		beachId = insertImage("Beach", "Holiday", writeFile(folder.newFile("beach.jpg")));
		insertImage("Dog", "Pets", writeFile(folder.newFile("dog.jpg")));
		// "Gone" gets a path inside the temporary folder that is never created, so it is the only
		// row whose file is missing.
		insertImage("Gone", "Pets", new File(folder.getRoot(), "deleted.jpg"));
	}

	@Test
	public void photosComeFromTheMediaStoreWithoutTheThumbnailColumn() {
		Uri photos = Uri.parse("content://com.jalrorio.GalleryProvider/" + UriHelper.PHOTOS);
		String[] projection = { "_id", "thumbnail", "_data", "title" };

		Cursor all = resolver.query(photos, projection, null, null, "title");
		assertEquals(3, all.getCount());
		// Four columns are asked for and three come back: "thumbnail" is dropped, so
		// getColumnIndex gives -1 for it.
		assertEquals(3, all.getColumnCount());
		assertEquals(-1, all.getColumnIndex("thumbnail"));
		int existing = 0;
		while (all.moveToNext()) {
			// Files were written only for Beach and Dog, so two of the three rows count as
			// existing.
			if (GalleryProvider.filExists(all)) {
				existing++;
			}
		}
		all.close();
		assertEquals("the row whose file is gone is told apart", 2, existing);

		// The selection is passed through to the media store: Dog and Gone are in "Pets", which
		// gives 2.
		Cursor pets = resolver.query(photos, null, "bucket_display_name=?", new String[] { "Pets" }, null);
		assertEquals(2, pets.getCount());
		pets.close();

		// Appending beachId to the photos URI selects exactly one row, so moveToNext fails after
		// the first.
		Cursor one = resolver.query(ContentUris.withAppendedId(photos, beachId), projection, null, null, null);
		assertTrue(one.moveToFirst());
		assertEquals("Beach", one.getString(one.getColumnIndex("title")));
		assertFalse(one.moveToNext());
		one.close();
		assertEquals("image/jpeg", resolver.getType(ContentUris.withAppendedId(photos, beachId)));

		// "Pictures" is not a path the provider matches, so query returns null and getType returns
		// an empty string.
		assertNull("an unknown path is refused",
				resolver.query(Uri.parse("content://com.jalrorio.GalleryProvider/Pictures"), projection, null, null, null));
		assertEquals("", resolver.getType(Uri.parse("content://com.jalrorio.GalleryProvider/Pictures")));
	}
}
