/*
 * Resolves a request's contact key to a display name and photo through the PhoneLookup provider,
 * keeping metadata, lookup URIs and not-found keys in static collections shared by every instance
 * under one lock. isCachedContactValid answers from these caches alone, while loadContact queries
 * the provider, fills the request and leaves the photo for getBitmapDrawable. A ContentObserver
 * flags contact changes, which mark cached metadata dirty so the next load rechecks the raw
 * contact version. A delayed ClearRunnable empties every cache once 60 seconds pass without a
 * load. setHandler and setBitmapCache need to run first, as loadContact and isCachedContactValid
 * use those fields without null checks.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.minonia.android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class ContactLookupLoader {

    /**
     * Column order matters: loadContact reads the name at index 0, the thumbnail URI at 1 and the
     * id at 2.
     */
    private static final String[] contactProjection = new String[]{
            PhoneLookup.DISPLAY_NAME,
            PhoneLookup.PHOTO_THUMBNAIL_URI,
            PhoneLookup._ID
    };

    private static final String[] versionProjection = new String[] { RawContacts.VERSION };

    private final ContentResolver contentResolver;
    private final Log log;
    /**
     * Per-instance result of the latest loadContact, read back through getBitmapDrawable.
     */
    private BitmapDrawable bitmapDrawable;

    private static BitmapCache bitmapCache;

    private static Handler handler;

    /**
     * Keyed by contact key; the stored version is what the bitmap cache key is built from.
     */
    private static final Map<String, ContactMetaData> metaDataCache = new ConcurrentHashMap<String, ContactMetaData>();
    /**
     * Lets the key be URL-encoded into a filter URI once, until ClearRunnable empties the map.
     */
    private static final Map<String, Uri> lookupUriCache = new ConcurrentHashMap<String, Uri>();
    /**
     * Holds hash codes of keys whose lookup returned no rows; it is a plain HashSet, so every
     * access goes through the lock.
     */
    private static final Set<Integer> missingContactIds = new HashSet<Integer>();

    /**
     * Non-null while an observer is registered; ClearRunnable sets it to null, and the next
     * constructor creates and registers a fresh one.
     */
    private static volatile ClearRunnable clearRunnable;

    /**
     * Stamped when a change is seen or a key is found missing; missing keys count as valid for 20
     * seconds after it.
     */
    private static volatile long lastContactChangeTime = System.currentTimeMillis();
    private static final Object lock = new Object();

    public ContactLookupLoader(ContentResolver contentResolver, Log log) {
        this.contentResolver = contentResolver;
        this.log = log;

        // Double-checked creation: the volatile field lets the unlocked check skip the lock once
        // an instance is published, and the second check stops two constructors from registering
        // two observers.
        if (null == clearRunnable) {
            synchronized (lock) {
                if (null == clearRunnable) {
                    clearRunnable = new ClearRunnable(contentResolver, handler, log);
                    log.debug("ContactLookupLoader", "new, mClearRunnable: %s", clearRunnable);
                }
            }
        }
    }

    static void setHandler(Handler h) {
        handler = h;
    }

    static void setBitmapCache(BitmapCache cache) {
        bitmapCache = cache;
    }

    /**
     * Returns true when the caches can serve the request without a provider query, copying the
     * display name and photo into it; false tells the caller a load is needed.
     */
    static boolean isCachedContactValid(ThumbnailCacheManagerImpl.ContactLoadRequest request) {
        boolean valid = false;
        String key = request.getContactKey();

        if (null != key) {

            boolean missing;
            synchronized (lock) {
                missing = missingContactIds.contains(key.hashCode());
            }
            if (missing) {
                // With a change stamped at 0 s, a check at 15 s gives true and one at 25 s gives
                // false, so the missing key gets looked up again.
                valid = 20 * 1000 > (System.currentTimeMillis() - lastContactChangeTime); // 20 seconds from last change
            } else {
                ContactMetaData metaData = metaDataCache.get(key);
                // Metadata older than 20 seconds is treated as stale even when present.
                if (null != metaData && 20 * 1000 > (System.currentTimeMillis() - metaData.timestamp)) {
                    request.displayName = metaData.displayName;
                    if (metaData.hasPhoto) {
                        // The bitmap key pairs the request's cache key with the metadata version,
                        // so a newer version never finds an older photo.
                        String k = buildBitmapKey(request.cacheKey, metaData.version);
                        if (bitmapCache.contains(k)) {
                            request.photo = bitmapCache.get(k, true);
                            valid = true; // contact valid if bitmap avail otherwise invalid
                        }
                    } else {
                        valid = true;
                    }
                }
            }
        } else {
            valid = true; // no key, nothing to load
        }

        return valid;
    }

    /**
     * For example, cache key "k" and version 7 give "k$7".
     */
    private static String buildBitmapKey(String lookupKey, int version) {
        return lookupKey + "$" + version;
    }

    /**
     * Returns the VERSION of the first raw contact for the id, or -1 when there are no rows or the
     * query throws; the cursor is closed either way.
     */
    private int queryRawContactVersion(int contactId) {
        Cursor cursor = null;
        int v = -1;
        try {
            cursor = contentResolver.query(RawContacts.CONTENT_URI,
                    versionProjection,
                    RawContacts.CONTACT_ID + "= ?",
                    new String[] { String.valueOf(contactId) },
                    null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                v = cursor.getInt(0);
            }
        } catch (Exception e) {
            log.debug("ContactLookupLoader", "error: %s", e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return v;
    }

    /**
     * Fills the request's display name and photo URI and sets the instance drawable, skipping the
     * provider when cached metadata is still usable.
     */
    final void loadContact(ThumbnailCacheManagerImpl.ContactLoadRequest request) throws UnsupportedEncodingException {
        synchronized (lock) {

            // Null after ClearRunnable ran and before a new instance is built; rescheduling and
            // change handling are then skipped.
            if (null != clearRunnable) {
                handler.removeCallbacks(clearRunnable);
                // Every load pushes the clear back to 60 seconds from now, so the caches live only
                // while loads keep arriving.
                handler.postDelayed(clearRunnable, 60 * 1000);

                // A change wipes the not-found set and marks all metadata dirty, then carries on
                // to load this request rather than returning.
                if (clearRunnable.observer.changed) {
                    log.debug("ContactLookupLoader", "contact changed");

                    missingContactIds.clear();

                    Collection<ContactMetaData> metaDataCollection = metaDataCache.values();
                    if (!metaDataCollection.isEmpty()) {
                        for (ContactMetaData metaData : metaDataCollection) {
                            metaData.dirty = true;
                        }
                    }
                    lastContactChangeTime = System.currentTimeMillis();
                    clearRunnable.observer.changed = false;
                } else {
                    String key = request.getContactKey();
                    if (null == key) {
                        return;
                    }

                    // A key known to be missing is not queried again; restamping the time keeps
                    // isCachedContactValid answering true for another 20 seconds.
                    boolean previouslyMissing = missingContactIds.contains(key.hashCode());

                    if (previouslyMissing) {
                        lastContactChangeTime = System.currentTimeMillis();
                        return;
                    }
                }
            }
        }

        String key = request.getContactKey();
        if (null != key) {
            int newVersion = -1;
            ContactMetaData oldMetaData;
            boolean dirty = false;

            // The dirty flag is read and cleared under the lock, so only one concurrent load of
            // the same key does the version recheck; the timestamp refresh also restarts the
            // 20-second window.
            synchronized (lock) {
                oldMetaData = metaDataCache.get(key);
                if (oldMetaData != null) {
                    dirty = oldMetaData.dirty;
                    oldMetaData.timestamp = System.currentTimeMillis();
                    oldMetaData.dirty = false;
                }
            }

            if (null != oldMetaData) {
                if (dirty) {
                    newVersion = queryRawContactVersion(oldMetaData.contactId);
                    // An unchanged version reuses the cached name and photo; a changed one, or a
                    // missing bitmap, falls through to the full reload below.
                    if (newVersion == oldMetaData.version) {
                        request.displayName = oldMetaData.displayName;
                        if (!oldMetaData.hasPhoto) {
                            return; // already loaded and determine it has no photo
                        }

                        bitmapDrawable = bitmapCache.get(buildBitmapKey(request.cacheKey, oldMetaData.version), true);

                        if (null != bitmapDrawable) {
                            return; // already loaded and cached
                        }
                    }
                } else {
                    // Not dirty: the metadata is trusted. If the bitmap was evicted, execution
                    // falls through to a full reload.
                    request.displayName = oldMetaData.displayName;
                    if (oldMetaData.hasPhoto) {
                        bitmapDrawable = bitmapCache.get(buildBitmapKey(request.cacheKey, oldMetaData.version), true);
                    }
                    if (!oldMetaData.hasPhoto || null != bitmapDrawable) {
                        return; // already loaded and determine it has no photo or only need to do a cache lookup
                    }
                }
            }

            log.debug("ContactLookupLoader", "different version: %d, oldVersion: %d, key: %s, displayName: %s,  bitmap: %s",
                    newVersion, (null == oldMetaData ? -1 : oldMetaData.version), request.cacheKey, null == oldMetaData ? null : oldMetaData.displayName, bitmapDrawable);

            Uri lookupUri = lookupUriCache.get(key);
            if (null == lookupUri) {
                // The key is URL-encoded with UTF-8 into the filter URI; the encoding exception is
                // what this method declares.
                lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, URLEncoder.encode(key, "UTF-8"));

                lookupUriCache.put(key, lookupUri);
            }

            Cursor cursor = null;
            try {
                cursor = contentResolver.query(lookupUri, contactProjection, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    request.displayName = cursor.getString(0);
                    String contactId = cursor.getString(2);

                    long i = -1;
                    int version = -1;
                    // A non-numeric id leaves both the id and version at -1, so no metadata is
                    // stored below.
                    if (TextUtils.isDigitsOnly(contactId)) {
                        i = Long.parseLong(contactId);
                        version = queryRawContactVersion((int) i);
                    }

                    request.photoUri = cursor.getString(1);
                    boolean exception = false;
                    try {
                        log.debug("ContactLookupLoader", "loadContact, key: %s, photoUri: %s, version: %d, displayName: %s", key, request.photoUri, version, request.displayName);
                        if (request.photoUri != null) {
                            // The stream is closed in the finally block even when decoding throws.
                            InputStream in = contentResolver.openInputStream(Uri.parse(request.photoUri));
                            Bitmap image;
                            try {
                                image = BitmapFactory.decodeStream(in);
                            } finally {
                                if (null != in) {
                                    in.close();
                                }
                            }
                            bitmapDrawable = bitmapCache.put(buildBitmapKey(request.cacheKey, version), image, System.currentTimeMillis(), true);
                            // Despite its name, the flag becomes true only once the photo is
                            // decoded and cached, and it is stored as hasPhoto.
                            exception = true;
                        }
                    } catch (Exception e) {
                        // Photo errors are logged rather than thrown, so the metadata below is
                        // still saved with hasPhoto false.
                        log.error("ContactLookupLoader", "loadContact: %s, %s", request.photoUri, e);
                    }

                    if (-1 != i) {
                        synchronized (lock) {
                            metaDataCache.put(key, new ContactMetaData(version, (int) i, request.displayName, exception,
                                    System.currentTimeMillis()));
                        }
                    }

                } else {
                    // No matching contact: remember the key's hash and stamp the time so repeat
                    // requests stay cheap for 20 seconds.
                    synchronized (lock) {
                        lastContactChangeTime = System.currentTimeMillis();
                        missingContactIds.add(key.hashCode());
                    }
                }
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
    }

    final BitmapDrawable getBitmapDrawable() {
        return bitmapDrawable;
    }

    private static class ContactContentObserver extends ContentObserver {

        private volatile boolean changed;

        public ContactContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Only raises the flag; loadContact consumes and resets it under the lock.
            this.changed = true;
        }
    }
    private static class ContactMetaData {
        /**
         * Volatile because it is set for all entries on a change and read again by later loads.
         */
        public volatile boolean dirty;
        public int version = -1;
        public int contactId = -1;
        public String displayName;
        public boolean hasPhoto;
        public long timestamp;

        public ContactMetaData(int version, int contactId, String displayName, boolean hasPhoto, long timestamp) {
            this.version = version;
            this.contactId = contactId;
            this.displayName = displayName;
            this.hasPhoto = hasPhoto;
            this.timestamp = timestamp;
        }
    }

    private static class ClearRunnable implements Runnable {
        private final ContentResolver contentResolver;
        private final Log log;
        private final ContactContentObserver observer;

        ClearRunnable(ContentResolver contentResolver, Handler handler, Log log) {
            this.contentResolver = contentResolver;
            this.log = log;
            observer = new ContactContentObserver(handler);
            // Watches the contacts URI and its descendants, so any contact edit raises the
            // observer's flag.
            this.contentResolver.registerContentObserver(Contacts.CONTENT_URI, true, observer);
        }

        @Override
        public void run() {
            // Empties every cache, unregisters the observer and drops the field so the next
            // constructor registers anew.
            synchronized (lock) {
                metaDataCache.clear();
                lookupUriCache.clear();
                missingContactIds.clear();
                contentResolver.unregisterContentObserver(observer);
                log.debug("ContactLookupLoader", "run, mClearRunnable: %s", clearRunnable);
                clearRunnable = null;
            }
        }
    }
}
