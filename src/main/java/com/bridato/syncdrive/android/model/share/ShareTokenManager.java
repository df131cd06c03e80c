/*
 * Caches one auth token per share on disk and hands it out, asking the remote controller for a new
 * or refreshed token when none is cached or a refresh is forced. getToken first gets a per-share
 * lock object from obtainLockObject, then reads the cache, drops a stale token, fetches a
 * replacement and stores it back. Every disk access goes through getCachedToken,
 * storeTokenInCache, removeTokenFromCache and clearCache; each holds cacheLock and calls initCache
 * first, which opens the DiskLruCache lazily under the share state path. A ModelException with
 * code err_share_not_found is passed to ShareUnsyncHandler before it is rethrown.
 */
package com.bridato.syncdrive.android.model.share;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.thumbnails.DiskLruCache;
import com.bridato.syncdrive.android.model.thumbnails.DiskLruCacheFactory;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.IOUtils;
import com.minonia.android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A single injected instance, so the lockObjects map and the disk cache are shared by all getToken
 * calls made through it.
 */
@Singleton
public class ShareTokenManager {

	private static final String CLASSTAG = "ShareTokenManager";

	/**
	 * One value per cache key; storing and reading both use index 0.
	 */
	private static final int CACHE_VALUE_COUNT = 1;
	/**
	 * Maximum cache size passed to the factory: 1024 * 64 = 65536 bytes.
	 */
	private static final long DISK_CACHE_SIZE = 1024 * 64;
	
	private final ShareUnsyncHandler unsyncHandler;
	
	/**
	 * inUse is set true when the last getToken call holding the object finishes and false when it
	 * is handed out again. Entries left true are pruned by obtainLockObject.
	 */
	private static class LockObject {
		volatile boolean inUse;
		/**
		 * Number of getToken calls currently holding this object; incremented in obtainLockObject
		 * and decremented in getToken's finally block, both under the lockObjects monitor.
		 */
		int users;
	}

    /**
     * Maps a share's secureId to its lock object; every read and write is synchronized on the map
     * itself.
     */
    private final HashMap<String, LockObject> lockObjects;
	
	private final Log log;
	private final DataStorage dataStorage;
	
	/**
	 * Guards diskCache and all cache file IO; initCache reads and replaces diskCache, so it must
	 * only run with this lock held.
	 */
	private final Object cacheLock = new Object();
	/**
	 * Created lazily by initCache; null before first use and briefly during clearCache.
	 */
	private DiskLruCache diskCache;

	private final RemoteShareTokenController remoteController;

	private final DiskLruCacheFactory diskCacheFactory;

	@Inject
	public ShareTokenManager(Log log,
                             DataStorage dataStorage,
                             ShareUnsyncHandler unsyncHandler,
                             RemoteShareTokenController remoteController,
                             DiskLruCacheFactory diskCacheFactory) {
		this.log = log;
		this.dataStorage = dataStorage;
		this.unsyncHandler = unsyncHandler;
		this.remoteController = remoteController;
		this.diskCacheFactory = diskCacheFactory;
		this.lockObjects = new LinkedHashMap<String, LockObject>();
	}
	
	/**
	 * Returns the single lock object for a share, creating it on first request, and counts the
	 * caller as a user. Reusing an entry resets inUse to false so it cannot be pruned while a
	 * caller holds or waits on it. Pruning only happens here, so an idle entry stays in the map
	 * until a call for another share arrives.
	 */
	private LockObject obtainLockObject(String secureId) {
		synchronized (lockObjects) {
			LockObject lockObject = lockObjects.get(secureId);
			if (lockObject == null) {
				lockObject = new LockObject();
				lockObjects.put(secureId, lockObject);
			} else {
				lockObject.inUse = false;
			}
			lockObject.users++;
							
			final int before = lockObjects.size();
			// Pruning needs at least two entries. Example: map {A: inUse true, B: inUse false} and
			// a call for C gives before = 3; A is removed and now = 2.
			if (1 < before) {
				// avoid possible memory leaks caused by lockObjects
				// accumulation 
				List<String> unusedIds = new ArrayList<String>(); 
				// Ids are collected first and removed afterwards because removing from the map
				// while iterating its keySet would throw ConcurrentModificationException.
				for (String id : lockObjects.keySet()) {
					if (!id.equals(secureId)
							&& lockObjects.get(id).inUse) {
						unusedIds.add(id);
					}
				}
				for (String id : unusedIds) {
					lockObjects.remove(id);
				}
				final int now = lockObjects.size();
				log.verboseFormat(CLASSTAG, "live objects before: %d, now: %d", 
						before, now);
			}	
			return lockObject;
		}		
	}
	
	/**
	 * Only carries the lock object into the log line at the end of getToken.
	 */
	private class TokenHelper {
		Object lockObject;
		public TokenHelper(Object lockObject) {
			this.lockObject = lockObject;
		}
	}
	
	/**
	 * Returns the cached token of the share, or fetches a new one from the
	 * share manager when none is cached or forceRemote is set.
	 * Calls for the same share are serialized on a per-share lock object.
	 */
	public final String getToken(String secureId, boolean forceRemote)
            throws ModelException {
        String newToken = null;
        boolean fromCache = true;
        // users is incremented here before this thread waits on the monitor, so a thread blocked
        // behind another caller still keeps the entry from being pruned.
        final LockObject lockObject = obtainLockObject(secureId);
		// Calls for the same secureId share this object and run one at a time; calls for different
		// shares run in parallel but still serialize on cacheLock for disk access.
		synchronized (lockObject) {
            try {
				TokenHelper helper = new TokenHelper(lockObject); 
				String oldToken = getCachedToken(secureId);
				
				// Example: cached "abc" with forceRemote false is returned as-is with fromCache
				// true; with forceRemote true it is removed and then refreshed.
				boolean shouldFetchNewToken =
					TextUtils.isEmpty(oldToken) || forceRemote;
				
				if (!shouldFetchNewToken) {
					newToken = oldToken;
				} else {
					fromCache = false;
					
					// The old token is dropped before renewal. If renewal throws, the next call
					// finds no cached token and uses getAuthTokenOfShare instead of renewing again.
					if (!TextUtils.isEmpty(oldToken)) {
						removeTokenFromCache(secureId);
					}
				
					// With no cached token, a new one is requested with null extras. Otherwise the
					// share's token is renewed (the controller refreshes by share uid).
					if (TextUtils.isEmpty(oldToken)) {
						newToken = remoteController.getAuthTokenOfShare(secureId, null, null, null);
					} else {
						newToken = remoteController.refreshShareTokenOfShare(secureId);
					}
					
					// A null or empty token is never cached; the exception carries
					// err_illegalargument, so the catch below rethrows it without scheduling an
					// unsync.
					if (!TextUtils.isEmpty(newToken)) {
						log.verboseFormat(CLASSTAG,
	                            "getNewTokenFromShareManager(%s, %s): " +
											  "returning %s",
								secureId, "***", "***");
						// The boolean result is not checked, so a token that fails to store is
						// still returned and the next call fetches again.
						storeTokenInCache(secureId, newToken);
					} else {
						throw new ModelException("err_illegalargument",
								"ShareManager did not return a token");
					}
				}
				
				log.verboseFormat(CLASSTAG, "getToken(%s, %b): "
						+ "%s (fromCache==%b), lockObj: %s",
				secureId, forceRemote, "***", fromCache, helper.lockObject);
			} catch (ModelException e) {
				// Only a missing-share error schedules an unsync; every ModelException is
				// rethrown.
				if ("err_share_not_found".equals(e.getCode())) {
					unsyncHandler.scheduleUnsync(secureId, e);
				}
				throw e;
			} finally {
				// Runs on success and on failure, so the last finished call leaves its lock object
				// eligible for pruning.
				synchronized (lockObjects) {
					// Decremented under the same monitor that obtainLockObject increments under,
					// so the count and inUse change together.
					if (--lockObject.users == 0) {
						lockObject.inUse = true;
					}
				}
			}
		}
		return newToken;
	}	
	
	/**
	 * Opens the cache when diskCache is null or closed, creating the share state directory first;
	 * for an open cache it only calls mkdirsIfRequired and checks the directory. Returns false
	 * when the directory is missing or opening throws, and every caller then skips its cache
	 * operation.
	 */
	private boolean initCache() {
		boolean result = true;
		String cachePath = dataStorage.getShareStatePath();
        File cacheDir = new File(cachePath);

        if (diskCache == null || diskCache.isClosed()) {
            File cacheDirectory = new File(cachePath);
            boolean dirCreated = true;
            if (!cacheDir.exists()) {
            	// The mkdirs result is ignored; isDirectory is checked afterwards instead, which
            	// also succeeds if the directory appeared by other means.
            	cacheDir.mkdirs(); 
            	dirCreated = cacheDir.isDirectory();
            	if(!dirCreated) {
                    log.verboseFormat(CLASSTAG,
                            "Could not create share token cache folder");
                    result = false;
            	}
            }

			if (dirCreated) {
                //cacheValueCount - maximum of values under one key - 1.		
                try {
                    final long startTime = System.currentTimeMillis();
                    diskCache = diskCacheFactory.createCache(cacheDirectory,
                            cacheDir, 4, cacheValueCount(), diskCacheSize());
                    // Resets result to true once the cache opens.
                    result = true;
                    final long time = System.currentTimeMillis()
                            - startTime;
                    log.verboseFormat(CLASSTAG,
                            "Share disk cache initialized, " +
                                    "took: %dms, size: %dbytes", time,
                            diskCacheSize());
                } catch (IOException e) {
                    result = false;
                    e.printStackTrace();
                    log.verboseFormat(CLASSTAG,
                            "Could not open share token cache");
                }
            }
        } else {
            diskCache.mkdirsIfRequired();
            if (!cacheDir.isDirectory()) {
                log.verboseFormat(CLASSTAG,
                        "Could not create share token cache folder " +
								"using mkdirsIfRequired()");
                // The open cache is kept even when the directory check fails; only this call
                // reports false.
                result = false;
			}
		}
		log.verboseFormat(CLASSTAG, "initCache(%s): %b", cachePath, result);
        return result;
	}	
	
	private long diskCacheSize() {
		return DISK_CACHE_SIZE;
	}

	private int cacheValueCount() {
		return CACHE_VALUE_COUNT;
	}
	
	/**
	 * Writes the token as the single value for secureId and returns true only after commit and
	 * flush succeed. An empty id or token does nothing and returns false. A write failure closes
	 * the stream and aborts the edit before rethrowing to the outer catch, where the IOException
	 * is printed and logged.
	 */
	private boolean storeTokenInCache(String secureId, String token) {
		boolean result = false;		
		synchronized(cacheLock) {
			if (initCache()) {
				if (!TextUtils.isEmpty(secureId) && !TextUtils.isEmpty(token)) {
					try {									 
						DiskLruCache.Snapshot snapshot = diskCache.get(secureId);
						if(snapshot != null) {
							// release the stream of the previous entry
							snapshot.getInputStream(0).close();
						}
						DiskLruCache.Editor editor = 
                                diskCache.edit(secureId);
						// A null editor ends the store with false and nothing written.
						if(editor == null) {
                            log.verboseFormat(CLASSTAG,
                                    "storeTokenInCache(%s, %s): "
											  + "failed, editor is null",
                                    secureId, "***");
                            return false;
						}
						OutputStream stream = editor.newOutputStream(0);
						// Encodes with the platform default charset; getCachedToken decodes with
						// the same default, so the two must stay matched.
						byte[] data = token.getBytes();
						try {
							stream.write(data);
						} catch (IOException e) {
							IOUtils.closeQuietly(stream);
							editor.abort();
							throw e;
						}
						// Commit happens before the stream is closed, and the flush after both.
						editor.commit();
						stream.close();
						diskCache.flush();
						result = true;
                        log.verboseFormat(CLASSTAG,
                                "storeTokenInCache(%s, %s): success",
                                secureId, "***");
					} catch (IOException e) {
						e.printStackTrace();
                        log.verboseFormat(CLASSTAG,
                                "storeTokenInCache(%s, %s): "
										  + "failed, got io exception",
								secureId, "***");
					}
                }
				
			}
		}	
		return result;
	}

	/**
	 * Returns true when the remove call completed without an IOException, whether or not an entry
	 * existed; isRemoved is only logged.
	 */
	private boolean removeTokenFromCache(String secureId) {
		boolean result = false;
		synchronized(cacheLock) {		
			if (initCache()) {
				try {	
                    final boolean isRemoved = diskCache.remove(secureId);
                    result = true;
                    log.verboseFormat(CLASSTAG,
                            "removeTokenFromCache(%s): success "
									  + "(isRemoved=%b)",
							secureId, isRemoved);
				} catch (IOException e) {
					e.printStackTrace();
                    log.verboseFormat(CLASSTAG,
                            "removeTokenFromCache(%s): failed, got io "
									  + "exception", secureId);
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns null when the cache cannot be opened, no entry exists, the stream is null or reading
	 * fails; getToken treats null and empty the same and fetches a token.
	 */
	private String getCachedToken(String secureId) {
		String result = null;
		synchronized(cacheLock) {
            InputStream is = null;
            if (initCache()) {
                try {
                    DiskLruCache.Snapshot snapshot = diskCache.get(
                            secureId);
                    if (snapshot == null) {
                        log.verboseFormat(CLASSTAG,
                                "getCachedToken(%s): no value for key",
                                secureId);
                    } else {
                        is = snapshot.getInputStream(0);
                        if (is == null) {
                            log.verboseFormat(CLASSTAG,
                                    "getCachedToken(%s): got null inputstream",
                                    secureId);
                        } else {
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            IOUtils.copy(is, buffer);
                            result = new String(buffer.toByteArray());

                            buffer.close();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    log.verboseFormat(CLASSTAG,
                            "Could not read token from share token cache");
                } finally {
                    // Closed in finally so the snapshot stream is released even when the copy
                    // throws.
                    IOUtils.closeQuietly(is);
                }
            }
            log.verboseFormat(CLASSTAG, "getCachedToken(%s): returning %s",
                    secureId, "***");
		}		
		return result;
	}
	
	/**
     * Deletes the token cache and initializes it again.
     */
    public final void clearCache() {
		// Deletes the cache files and then reopens an empty cache. Nulling diskCache forces
		// initCache to create a new instance. An IOException is only printed.
		synchronized(cacheLock) {
			try {
				if (initCache()) {
					diskCache.delete();
					diskCache = null;
					// The result of this second initCache is ignored; if it fails, diskCache stays
					// null and the next cache operation tries to open it again.
					initCache();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
