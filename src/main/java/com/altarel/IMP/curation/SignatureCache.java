/*
 * Persists Signature objects with Java serialization, one file per media item, in one of two
 * subdirectories chosen from the item's device type mask. initDirectories must run before save,
 * load or clear, because the directory fields stay null until then. The file name is the URL-safe
 * Base64 of the SHA-1 of the item's global persistent ID, so an item with the same ID and mask
 * always maps to the same file, and save replaces it. A cache version number is kept in AppConfig,
 * separately from the files.
 */
package com.altarel.IMP.curation;

import android.util.Base64;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.realtimes.Signature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stores signatures of media items on disk, keyed by a hash of the global ID.
 */
public final class SignatureCache {
	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static SignatureCache instance = null;

	public static SignatureCache getInstance() {
		if (instance == null) {
			instance = new SignatureCache();
		}

		return instance;
	}

	private File localDir = null, cloudDir = null;

	/**
	 * Creates both subdirectories if they are missing; mkdirs returns false when they already
	 * exist, and that result is ignored.
	 */
	public final void initDirectories(File parent) {
		localDir = new File(parent, "local");
		cloudDir = new File(parent, "cloud");

		localDir.mkdirs();
		cloudDir.mkdirs();
	}

	/**
	 * Closing the object stream first flushes the serialized data to the file, and the finally
	 * block closes the file stream even if writing throws. Every failure propagates to the caller.
	 */
	public final void save(MediaItem mediaItem, Signature signature) throws Exception {
		File outputFile = cacheFileFor(mediaItem);
		FileOutputStream fos = new FileOutputStream(outputFile);
		try {
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(signature);
			oos.close();
		} finally {
			fos.close();
		}
	}

	/**
	 * Throws if no file exists yet for the item, and throws ClassCastException if the stored
	 * object is not a Signature.
	 */
	public final Signature load(MediaItem mediaItem) throws Exception {
		File inputFile = getInstance().cacheFileFor(mediaItem);
		FileInputStream fis = new FileInputStream(inputFile);
		try {
			ObjectInputStream ois = new ObjectInputStream(fis);
			Signature result = (Signature) ois.readObject();
			ois.close();
			return result;
		} finally {
			fis.close();
		}
	}

	private File cacheFileFor(MediaItem mediaItem) throws NoSuchAlgorithmException {
		// Items with any bit of 0x8003 set in their device type mask go under "local", and all
		// others go under "cloud".
		File dir = (mediaItem.getDeviceTypeMask() & 0x8003) != 0 ? localDir : cloudDir;

		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(mediaItem.getGlobalPersistentID().getBytes(), 0, mediaItem.getGlobalPersistentID().getBytes().length);
		byte[] sha1hash = md.digest();
		// A 20-byte SHA-1 digest encodes to 28 Base64 characters ending in one '=' pad. URL_SAFE
		// uses '-' and '_' instead of '+' and '/', so no path separator appears in the name.
		return new File(dir, Base64.encodeToString(sha1hash, Base64.URL_SAFE) + ".chc");
	}

	public final int getCacheVersion() {
		// Falls back to 8 when nothing is stored; the stored long is narrowed to int.
		return (int) AppConfig.getLong("cache_version_shared_pref", 8);
	}

	public final void setCacheVersion(int cacheVersion) {
		AppConfig.putLong("cache_version_shared_pref", cacheVersion);
	}

	public final void clear() {
		// Deletes the files directly inside each directory and keeps the directories themselves.
		for (File f : localDir.listFiles()) {
			f.delete();
		}

		for (File f : cloudDir.listFiles()) {
			f.delete();
		}
	}
}
