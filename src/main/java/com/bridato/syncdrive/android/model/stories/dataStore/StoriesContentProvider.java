/*
 * Serves the stories, mediaItems, customization and scenes tables of StoriesDataBase through one
 * content authority. Each operation first calls ensureInitialized, which injects the fields and
 * registers the URI patterns once. The matched code then selects the table. Insert, update and
 * delete notify observers of the URI, and query attaches that URI to its cursor so the cursor
 * learns of those changes.
 */
package com.bridato.syncdrive.android.model.stories.dataStore;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.minonia.android.di.InjectedContentProvider;
import com.minonia.mockable.android.stories.SQLiteQueryBuilderFactory;

import javax.inject.Inject;

public class StoriesContentProvider extends InjectedContentProvider {

    @Inject
    SQLiteQueryBuilderFactory mSQLiteQueryBuilder;

    @Inject
    UriMatcher mUriMatcher;

    @Inject
    StoriesDataBase storiesDataBase;

    private boolean initialized;

    /**
     * Injects the fields and registers eight patterns, and the flag keeps this from running more
     * than once. The method is synchronized, so concurrent first calls cannot inject twice. Each
     * table path gets code N000 and its numeric-id path gets N001; for example, .../scenes/7
     * matches 4001. No operation here handles the N001 codes.
     */
    private synchronized void ensureInitialized() {
        if (!initialized) {
            inject();

            mUriMatcher.addURI("com.example.smartalbumcontentprovider", "stories", 1000);
            mUriMatcher.addURI("com.example.smartalbumcontentprovider", "stories/#", 1001);

            mUriMatcher.addURI("com.example.smartalbumcontentprovider", "mediaItems", 2000);
            mUriMatcher.addURI("com.example.smartalbumcontentprovider", "mediaItems/#", 2001);

            mUriMatcher.addURI("com.example.smartalbumcontentprovider", "customization", 3000);
            mUriMatcher.addURI("com.example.smartalbumcontentprovider", "customization/#", 3001);

            mUriMatcher.addURI("com.example.smartalbumcontentprovider", "scenes", 4000);
            mUriMatcher.addURI("com.example.smartalbumcontentprovider", "scenes/#", 4001);

            initialized = true;
        }
    }

    /**
     * Only reports success; injection and URI setup wait until the first operation.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        ensureInitialized();
        SQLiteDatabase database = null;
        switch (mUriMatcher.match(uri)) {
            case 1000:
                database = storiesDataBase.getWritableDatabase();
                if (null != database && null != values && values.size() > 0) {
                    database.insert("stories", null, values);
                }
                break;
            case 2000:
                database = storiesDataBase.getWritableDatabase();
                if (null != database && null != values && values.size() > 0) {
                    database.insert("mediaItems", null, values);
                }
                break;
            case 3000:
                database = storiesDataBase.getWritableDatabase();
                if (null != database && null != values && values.size() > 0) {
                    database.insert("customization", null, values);
                }
                break;
            case 4000:
                database = storiesDataBase.getWritableDatabase();
                if (null != database && null != values && values.size() > 0) {
                    database.insert("scenes", null, values);
                }
                break;
            default:
                break;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return null;
    }


    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        ensureInitialized();
        int match = mUriMatcher.match(uri);
        int deleteCount = 0;
        String tableName = null;
        SQLiteDatabase database = storiesDataBase.getWritableDatabase();
        if (null != database) {
            switch (match) {
                case 1000:
                    tableName = "stories";
                    break;
                case 2000:
                    tableName = "mediaItems";
                    break;
                case 3000:
                    tableName = "customization";
                    break;
                case 4000:
                    tableName = "scenes";
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported URI: " + uri);
            }
            deleteCount = database.delete(tableName, selection, selectionArgs);
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return deleteCount;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ensureInitialized();
        int match = mUriMatcher.match(uri);
        int updateCount = 0;
        SQLiteDatabase database = storiesDataBase.getWritableDatabase();
        String tableName = null;
        // With a null database, no update runs, no observer is notified and 0 is returned.
        if (null != database) {
            switch (match) {
                case 1000:
                    tableName = "stories";
                    break;

                case 2000:
                    tableName = "mediaItems";
                    break;

                case 3000:
                    tableName = "customization";
                    break;

                case 4000:
                    tableName = "scenes";
                    break;

                default:
                    break;
            }

            // Unmatched URIs update nothing but still notify observers
            if (tableName != null) {
                updateCount = database.update(tableName, values, selection, selectionArgs);
            }

            getContext().getContentResolver().notifyChange(uri, null);
        }
        return updateCount;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ensureInitialized();
        Cursor cursor = null;
        int match = mUriMatcher.match(uri);
        SQLiteQueryBuilder sqLiteQueryBuilder = SQLiteQueryBuilderFactory.createQueryBuilder();
        SQLiteDatabase mSqLiteDatabase = storiesDataBase.getReadableDatabase();
        if (null != mSqLiteDatabase) {
            switch (match) {
                case 1000:
                    sqLiteQueryBuilder.setTables("stories");
                    break;
                case 2000:
                    sqLiteQueryBuilder.setTables("mediaItems");
                    break;
                case 3000:
                    sqLiteQueryBuilder.setTables("customization");
                    break;
                case 4000:
                    sqLiteQueryBuilder.setTables("scenes");
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported URI: " + uri);
            }
            cursor = sqLiteQueryBuilder.query(mSqLiteDatabase, projection, selection, selectionArgs, null, null, sortOrder);
            if (null != cursor) {
                // Ties the cursor to this URI, so notifyChange from insert, update or delete on
                // the same URI reaches it.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
            }
        }
        return cursor;
    }

}
