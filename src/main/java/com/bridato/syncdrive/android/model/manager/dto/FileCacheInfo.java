/*
 * Holds the cache metadata for one stored file: its name, etag, last-modified text, size and the
 * path of its cache copy. Strings start empty and size starts at zero, so unset fields read as
 * empty rather than null. The folder name is the exception, because it is derived only when a
 * cache path is set. The access stamp is taken once, at construction.
 */
package com.bridato.syncdrive.android.model.manager.dto;

import com.minonia.mockable.android.text.TextUtils;

public class FileCacheInfo {
	protected String fileName = "";
	
	protected String etag = "";
	
	protected String lastModified = "";
	
	protected String cacheFileName = "";
	
	protected long fileSize = 0;
	
	/**
	 * Stays null until setCacheFileName gets a path containing '/'; a later path without '/'
	 * leaves the earlier folder in place.
	 */
	protected String folderName;

	protected long lastAccessTimeStamp = System.currentTimeMillis();

	public final String getFileName() {
		return fileName;
	}

	public final void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public final long getFileSize() {
		return fileSize;
	}

	public final void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public final String getEtag() {
		return etag;
	}

	public final void setEtag(String etag) {
		this.etag = etag;
	}

	public final String getLastModified() {
		return lastModified;
	}

	public final void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public final String getCacheFileName() {
		return cacheFileName;
	}

	public final void setCacheFileName(TextUtils textUtils, String cacheFileName) {
		this.cacheFileName = cacheFileName;
		if (!TextUtils.isEmpty(cacheFileName)) {
			// Last separator used "/" occurrence to cut where the folder name stops,
			// end must take the "/" occurrence too.
			int lastSeparatorIndex = this.cacheFileName.lastIndexOf('/');						
			if (-1 != lastSeparatorIndex) {
				// Keeps the trailing slash: for "a/b/c.dat" the last '/' is at index 3, so the
				// folder becomes "a/b/".
				folderName = this.cacheFileName.substring(0, lastSeparatorIndex + 1);
			}
		}
	}
	
	@Override
	public String toString() {		
		return String.format("{ mFileName=%s, mEtag=%s, mLastModified=%s, mCacheFileName=%s, mFileSize=%d, mFolderName=%s, mLastAccessTimeStamp=%d }",
				fileName, etag, lastModified, cacheFileName, fileSize, folderName, lastAccessTimeStamp);		
	}

    public final String getFolderName () {
        return folderName;
    }
}
