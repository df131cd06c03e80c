package com.bridato.syncdrive.android.model.gui.description.local;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.thumbnails.LocalFileCache;

/**
 * Checks local documents against a file cache to decide whether anything still needs backing up.
 */
public interface LocalDocumentsBrowser 
{
	/**
	 * Indicates if there is a document on client storage that is not in the given file cache
	 * @throws ModelException 
	 */
	boolean hasFileNotBackedUp(final long lastRemoteId, final LocalFileCache fileCache) throws ModelException;
}
