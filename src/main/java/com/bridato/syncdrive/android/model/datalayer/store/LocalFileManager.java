package com.bridato.syncdrive.android.model.datalayer.store;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileContentInfo;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.store.exceptions.LocalFileException;
import com.bridato.syncdrive.android.model.manager.dto.FileCacheInfo;
import com.bridato.syncdrive.android.model.transport.FileTask;

import java.io.File;

import org.apache.http.HttpException;

/**
 * Manage the store of local file during transfer
 * or while stored on devise.
 */
public interface LocalFileManager {
	public int getState();
	public void setState(int state);
	public void waitUntilNotified();
	/**
	 * pfff[0] receives the target file as soon as it is known and is set back to null on
	 * cancellation. Returns null when cancelled or when no file can be obtained.
	 */
	public Path saveFile(RemoteFileManager.Status status, final FileContentInfo fci, String path, final FileTask.Callback<Path> cb, File[] pfff) throws LocalFileException, HttpException, ModelException;
	public boolean isPaused();
	public void pauseDownload();
	public void resumeDownload();
	public void cancelDownload();
	/**
	 * When resetState is false the state value survives the reset.
	 */
	public void reset(boolean resetState);

	/**
	 * Check if the available subscribers storage(from config manager)
	 * is greater than the fileSize
	 * to be stored in local storage
	 *
	 * @param fileSize size of the content to be stored on local storage
	 */
    public boolean hasEnoughSpace(long fileSize);
    public Boolean checkStorage(long spaceNeeded);

	/**
	 * Check if the given file path exists in the device filesystem
	 *
	 * @param filePath the location of the file to be checked
	 */
	public boolean fileExists(String filePath);

	/**
	 * Check if the content specified by the given fileCacheInfo
	 *  is already cached on local storage
	 *
	 * @param fileCacheInfo - file information
	 */
	public boolean isCached(FileCacheInfo fileCacheInfo);
	/**
	 * Offset of a partial download, used to resume it; 0 after a complete download.
	 */
	public long getBytesDownloaded();

}
