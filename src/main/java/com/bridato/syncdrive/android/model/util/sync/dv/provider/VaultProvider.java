/*
 * Exposes the vault database read-only through a content provider. Queries are matched against the
 * repository, file and api URIs and turned into SQL by a SelectionBuilder, while insert, delete
 * and update throw. Injection and UriMatcher setup happen lazily on first use rather than in
 * onCreate, so each entry point that touches them must call ensureInitialized first. The api URI
 * returns only file rows with a checksum, wrapped in a MetadataCursor that is given a
 * ThumbnailBuilder.
 */
package com.bridato.syncdrive.android.model.util.sync.dv.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.sdk.MetadataCursor;
import com.bridato.syncdrive.android.model.sdk.ThumbnailBuilder;
import com.bridato.syncdrive.android.model.thumbnails.LocalFileCache;
import com.bridato.syncdrive.android.model.util.sync.dv.util.SelectionBuilder;
import com.minonia.android.di.InjectedContentProvider;

import javax.inject.Inject;
import javax.inject.Provider;

public class VaultProvider extends InjectedContentProvider {
	@Inject
	ContentResolver mContentResolver;
	@Inject
	UriMatcher mUriMatcher;
	@Inject
	VaultDatabase mDatabaseHelper;
	@Inject
	Provider<SelectionBuilder> mSelectionBuilderProvider;
	@Inject
	AuthenticationManager mAuthenticationManager;
	@Inject
	VaultContract mVaultContract;
	@Inject
	ApiConfigManager mApiConfigManager;
	@Inject
	LocalFileCache mlocalFileCache;

	/**
	 * Read and set only inside the synchronized ensureInitialized; once true, injection and URI
	 * registration are not repeated, so the matcher never gets duplicate entries.
	 */
	private boolean initialized;

	private synchronized void ensureInitialized() {
		if (!initialized) {
			// perform injection of dependencies
			inject();
			// initialize the UriMatcher
			String authority = mVaultContract.getAuthority();
			mUriMatcher.addURI(authority, VaultContract.PATH_REPOSITORY, VaultContract.REPOSITORY_DIR);
			mUriMatcher.addURI(authority, VaultContract.PATH_REPOSITORY + "/*", VaultContract.REPOSITORY_ITEM);
			mUriMatcher.addURI(authority, VaultContract.PATH_FILE, VaultContract.FILE_DIR);
			mUriMatcher.addURI(authority, VaultContract.PATH_FILE + "/*", VaultContract.FILE_ITEM);
			mUriMatcher.addURI(authority, VaultContract.PATH_API, VaultContract.API_DIR);
			initialized = true;
		}
	}

	@Override
	public boolean onCreate() {
		// Returns true without touching the database or injection; the first getType or query call
		// does that work.
		return true;
	}

	@Override
	public String getType(Uri uri) {
		String type;
		ensureInitialized();
		switch (mUriMatcher.match(uri)) {
		case VaultContract.REPOSITORY_DIR:
			type = "vnd.android.cursor.dir/vnd.vaultsyncadapter.repository";
			break;
		case VaultContract.REPOSITORY_ITEM:
			type = "vnd.android.cursor.item/vnd.vaultsyncadapter.repository";
			break;
		case VaultContract.FILE_DIR:
		// The api URI reports the same directory type as the file URI, since both return rows of
		// the file table.
		case VaultContract.API_DIR:
			type = "vnd.android.cursor.dir/vnd.vaultsyncadapter.file";
			break;
		case VaultContract.FILE_ITEM:
			type = "vnd.android.cursor.item/vnd.vaultsyncadapter.file";
			break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		return type;
	}

	/**
	 * Default projection columns for api queries.
	 */
	public static final String[] PROJECTION_COLUMNS = { VaultContract.File._ID, "checksum",
			"contentToken", "name",
			"extension", "size",
			"width", "height",
			"versionCreated", "timelineDate", "orientation" };

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		ensureInitialized();
		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
		Cursor cursor;
		// A SelectionBuilder is taken per query; the switch below adds any id filter, the table
		// and the caller's selection to it before running the query.
		SelectionBuilder builder = mSelectionBuilderProvider.get();

		switch (mUriMatcher.match(uri)) {
		case VaultContract.REPOSITORY_ITEM:
			// The id comes from the last path segment, so repository/7 filters on _id=7; the case
			// then falls through to set the table and add the caller's selection as a second where
			// clause.
			builder.where("_id=?", uri.getLastPathSegment());
			// no break; fall through

		case VaultContract.REPOSITORY_DIR:
			builder.table("repository");
			builder.where(selection, selectionArgs);
			cursor = builder.query(db, projection, sortOrder);
			// Registers the cursor to watch this URI, so observers are told when its data changes.
			cursor.setNotificationUri(mContentResolver, uri);
			break;
		case VaultContract.FILE_ITEM:
			builder.where("_id=?", uri.getLastPathSegment());
			// no break; fall through
		case VaultContract.FILE_DIR:
			builder.table("file");
			builder.where(selection, selectionArgs);
			cursor = builder.query(db, projection, sortOrder);
			cursor.setNotificationUri(mContentResolver, uri);
			break;
		case VaultContract.API_DIR:
			String alteredSelection;
			// The checksum filter always applies. A caller selection is appended after it, e.g.
			// "name=?" becomes "checksum NOT NULL AND (name=?)".
			if (selection == null || selection.isEmpty()) {
				alteredSelection = "checksum" + " NOT NULL ";
			} else {
				alteredSelection = "checksum" + " NOT NULL " + "AND (" + selection + ")";
			}

			builder.table("file");
			builder.where(alteredSelection, selectionArgs);

			String groupBy;
			// With no projection given, the default columns are used and rows are grouped by
			// contentToken, so files sharing a content token come back as one row; a caller's own
			// projection gets no grouping.
			if (projection == null || projection.length == 0) {
				projection = PROJECTION_COLUMNS;
				groupBy = "contentToken"; // do a
										// group
										// by
										// when
										// using
										// our
										// projection
										// columns
			} else {
				groupBy = null; // no grouping here when projection has been
								// defined by calling method
			}
			cursor = builder.queryWithGroupBy(db, projection, groupBy, null, sortOrder, null);
			// The raw cursor is wrapped, and the notification URI is set on the wrapper, which is
			// what the caller receives.
			MetadataCursor retVal = new MetadataCursor(cursor, new ThumbnailBuilder(mlocalFileCache, mApiConfigManager,
					mAuthenticationManager));
			retVal.setNotificationUri(mContentResolver, uri);
			cursor = retVal;
			break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}

		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The provider is read-only through this interface, so any write attempt fails with
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

}
