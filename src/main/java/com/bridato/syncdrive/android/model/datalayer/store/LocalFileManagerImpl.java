/*
 * Writes a remote file's content stream to a local file in chunks and lets other threads pause,
 * resume or cancel that write. saveFile reads into a 32 KB buffer, writes through a
 * RandomAccessFile at the offset kept in bytesDownloaded, and reports progress to the callback
 * through one reused DownloadStatus. Progress survives a short stream or an exception, so a later
 * saveFile call on the same instance seeks past the bytes already written. reset clears that
 * progress and the cancel flag before the instance is reused. Pause, resume and cancel coordinate
 * with the copy loop through this object's monitor.
 */
package com.bridato.syncdrive.android.model.datalayer.store;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileContentInfo;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.store.exceptions.LocalFileException;
import com.bridato.syncdrive.android.model.manager.dto.FileCacheInfo;
import com.bridato.syncdrive.android.model.transport.FileTask;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.FileOutputStream;
import com.bridato.syncdrive.android.model.util.FileOutputStreamFactory;
import com.bridato.syncdrive.android.model.util.IOUtils;
import com.bridato.syncdrive.android.model.util.RandomAccessFile;
import com.bridato.syncdrive.android.model.util.RandomAccessFileFactory;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ConcurrentModificationException;

import javax.inject.Inject;

public class LocalFileManagerImpl implements LocalFileManager {

	// Constants part
	// --------------------------------------------------------------------------

	private final static String tag = LocalFileManager.class.getSimpleName();


	// Fields part
	// --------------------------------------------------------------------------

	private volatile boolean paused;

	/**
	 * If ALLOCATE_FILE_SPACE enabled, LocalFileManager will fill up the file with "garbage" content
	 * before doing the actual download.
	 **/
	private final boolean allocateFileSpace;

	/**
	 * Taken from the status passed to saveFile and changed in place, so the callback always
	 * receives this same object with updated counts.
	 */
	private DownloadStatus downloadStatus;
	private final Log log;
	private final DataStorage dataStorage;
	private final Storage storage;
	private final FileOutputStreamFactory fileOutputStreamFactory;
	private final RandomAccessFileFactory randomAccessFileFactory;
	private final ApiConfigManager apiConfigManager;

	private String filePath;
	/**
	 * Byte offset where the next saveFile resumes writing; kept after a partial transfer or an
	 * exception and set to 0 once the whole content has arrived.
	 */
	public long bytesDownloaded;

	// A flag meaning file downloading is in progress
	private volatile boolean downloading;

	/**
	 * True when the content info reports complete content; it enables pre-filling and the
	 * non-default storage handling.
	 */
	private boolean newFile;
	private int state;
	private volatile boolean cancelled;

	/**
	 * Mutable progress record; saveFile writes its fields directly before each callback.
	 */
	public static class DownloadStatus implements RemoteFileManager.Status {

		private long bytesTransferred;
		private long totalBytes;

		@Override
		public long getBytesTransferred() {
			return bytesTransferred;
		}

		@Override
		public long getTotalBytes() {
			return totalBytes;
		}

	}


	@Inject
	public LocalFileManagerImpl(Build build, Log log, DataStorage dataStorage,
								Storage storage,
								FileOutputStreamFactory fileOutputStreamFactory,
								RandomAccessFileFactory randomAccessFileFactory,
								ApiConfigManager apiConfigManager) {
		// String comparison, not numeric: a release such as "2.1" sorts before "2.2.1" and enables
		// allocation, while "2.3" does not.
		allocateFileSpace = Build.getVersionRelease().compareTo("2.2.1") < 0;
		this.log = log;
		this.dataStorage = dataStorage;
		this.storage = storage;
		this.fileOutputStreamFactory = fileOutputStreamFactory;
		this.randomAccessFileFactory = randomAccessFileFactory;
		this.apiConfigManager = apiConfigManager;
	}

	@Override
	public synchronized int getState() {
		return state;
	}

	@Override
	public synchronized void setState(int state) {
		this.state = state;
	}

	/**
	 * Blocks the caller on this object's monitor until resumeDownload or cancelDownload calls
	 * notify; an interrupt is logged and the method simply returns.
	 */
	@Override
	public void waitUntilNotified() {
		try {
			log.debug(tag, "waitUntilNotified()...");
			synchronized (this) {
				wait();
			}
			log.debug(tag, "waitUntilNotified(): go");
		} catch (InterruptedException e) {
			log.debug(tag, "waitUntilNotified(): InterruptedException");
			e.printStackTrace();
		}
	}

	@Override
	public Path saveFile(RemoteFileManager.Status status, final FileContentInfo fci, String path, final FileTask.Callback<Path> cb, File[] pfff)
			throws LocalFileException, ModelException {
		FileOutputStream os = null;
		RandomAccessFile raf = null;
		InputStream is = null;
		File file = null;
		downloading = true;
		log.debug(tag, "> saveFile(), this=%s, ALLOCATE_FILE_SPACE = %b", this, allocateFileSpace);
		// The cast means only a DownloadStatus is accepted; a different object replaces the stored
		// one.
		if(downloadStatus != status) {
			downloadStatus = (DownloadStatus)status;
		}
		newFile = fci.isComplete();
		// Once cancelDownload has run, and until reset, no file is generated or written.
		if (cancelled) {
			log.debug(tag, "< saveFile(): null");
			return null;
		}

		file = dataStorage.generateFile(fci.getName(), path, false);
		// Out parameter: the caller sees the generated file, or null when generation failed or the
		// download is later cancelled.
		pfff[0] = file;
		
		if (file == null) {
			log.debug(tag, "< saveFile(): null");
			return null;
		}

		// Set path name to the one of the file that we were able to save in the chosen path.
		filePath = file.getAbsolutePath();
		// Only for complete content saved outside the read-write external storage, detected by a
		// substring match on that storage's path.
		if (newFile
				&& !filePath.contains(storage.getExternalStorageFile(HandsetStorageHandler.DetectionReason.READ_WRITE_ACCESS).getAbsolutePath())) {
			dataStorage.handleNonDefaultStorage();
		}
		// An earlier call already wrote every byte, e.g. size 1000 and bytesDownloaded 1000:
		// report 1000 of 1000, clear the offset and return without reading the stream.
		if ((file.exists()) && (0 != bytesDownloaded) && (bytesDownloaded == fci.getContentType().getSize())) {
			long available = fci.getContentType().getSize();
			downloadStatus.bytesTransferred = available;
			downloadStatus.totalBytes = available;
			cb.onStatus(downloadStatus);
			bytesDownloaded = 0;
			String absolutePath = file.getAbsolutePath();
			log.debug(tag, "< saveFile(): %s", absolutePath);
			return new Path(absolutePath);
		}
			

		is = fci.getInputStream();
		// Read until end of stream(IS) or until problem occurs.
		try {
			if (!file.exists()) {
				log.debug(tag, "file does not exist, creatin a new one");
				file.createNewFile();
			} else {
				log.debug(tag, "file already exists");
			}
			long available = fci.getContentType().getSize();
			log.debug(tag, "available = %d, getSum() = %d", available, bytesDownloaded);
			byte[] bytes = new byte[32768];
			if (allocateFileSpace) {
				if (newFile && 0 == bytesDownloaded) {
					// Pre-fill a new, not partially downloaded file up to its full size
					os = fileOutputStreamFactory.create(file, 0 < bytesDownloaded);
					log.debug(tag, "filling the file with garbage");
					long filled = 0;
					// Writes whole buffers, then the remainder: for 70000 bytes that is 32768,
					// 32768 and 4464. The buffer is still freshly allocated, so the filler is zero
					// bytes.
					while (filled < available) {
						long seatLeft = available - filled;
						if (bytes.length <= seatLeft) {
							os.write(bytes);	
							filled += bytes.length;
						} else {
							os.write(bytes, 0, (int) seatLeft);
							filled += seatLeft;
						}
					}
					os.close();
					os = null;
				}
			}
			raf = randomAccessFileFactory.create(file, "rw");
			long sum = bytesDownloaded;
			// Resumes after bytes kept from an earlier call; with pre-fill the file already has
			// full length, so writes overwrite the filler in place.
			raf.seek(sum);

			log.debug(tag, "entering 'while' loop");
			int bytesRead = -1;
			while (true) {
				// Progress is reported before each read, so the callback sees the count from
				// before the chunk now being read.
				downloadStatus.bytesTransferred = sum;
				downloadStatus.totalBytes = available;
				cb.onStatus(downloadStatus);
				try {
					bytesRead = is.read(bytes);
				} catch (IOException e) {
					log.debug(tag, "IOException: %s", e);
					e.printStackTrace();
					throw e;
				}
				// The pause check comes after the read, so one chunk stays in the buffer while
				// paused and is written after resume; an interrupt ends the wait early.
				synchronized (this) {
					while (paused) {
						try {
							wait();	
						} catch (InterruptedException e) {
							break;
						}
					}
				}
				// Cancel wins over data just read: the partial file is deleted and both the return
				// value and the out parameter become null.
				if (cancelled) {
					log.error(tag, "cancelled");
					raf.close();
					file.delete();
					file = null; // final return value
					pfff[0] = null; // from ref parameter
					raf = null;
					break;
				}				
				if (0 == bytesRead) { // nothing read
					log.debug(tag, "bytesRead==0, continuing loop");
					continue;
				}
				if (0 > bytesRead) { // end of stream
					log.debug(tag, "EOF(bytesRead==-1), breaking loop");
					break;
				}
				raf.write(bytes, 0, bytesRead);
				// Updated per chunk, so an exception thrown later leaves the offset at the last
				// written byte for the next call.
				sum = bytesDownloaded + bytesRead;
				bytesDownloaded = sum;
			}
			log.debug(tag, "after 'while' loop");
			downloadStatus.bytesTransferred = sum;
			downloadStatus.totalBytes = available;
			cb.onStatus(downloadStatus);
			if (null != raf) {
				raf.close();	
			}
			log.debug(tag, "after 'while' loop: available = %d, sum = %d", available, sum);
			// A short stream keeps the offset for a later resume and a full one clears it; e.g.
			// size 1000 with 600 received leaves 600.
			if (available > bytesDownloaded) {
				bytesDownloaded = sum;
				log.debug(tag, "part of file is missing, available: %d, sum: %d", available, sum);
			} else {
				bytesDownloaded = 0;
				log.debug(tag, "sum 0 file downloaded successfully");
			}

		} catch (ConcurrentModificationException e) {
			log.warn(tag, "ConcurrentModificationException: %s", e.getMessage());
			throw new LocalFileException("ERROR_002_LCL_FILE", e.getMessage());
		} catch (SocketTimeoutException e) {
			log.warn(tag, "SocketTimeoutException: %s", e.getMessage());
			throw new LocalFileException("ERROR_002_LCL_FILE", e.getMessage());
		} catch (IOException e) {
			log.warn(tag, "I/O Exception: %s", e.getMessage());
			throw new LocalFileException("ERROR_002_LCL_FILE", e.getMessage());
		} catch (SecurityException e) {
			log.warn(tag, "SecurityException: %s", e.getMessage());
			throw new LocalFileException("ERROR_002_LCL_FILE", e.getMessage());
		} finally {
			// Close the input stream and file output stream
			// before exit from this method!!!
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
			log.debug(tag, "finally block, net stream closed");
			// raf may already be closed after the loop; closing it quietly again swallows any
			// error.
			org.apache.commons.io.IOUtils.closeQuietly(raf);
			log.debug(tag, "end of finally block");
		}
		// Here file is null only after cancellation.
		if (null != file) {
			String absolutePath = file.getAbsolutePath();
			log.debug(tag, "< saveFile(): %s", absolutePath);
			return new Path(absolutePath);
		} else {
			log.debug(tag, "< saveFile(): null");
			return null;
		}
	}


	// Other public methods
	// --------------------------------------------------------------------------

	@Override
	public boolean isPaused() {
		// Reports paused only once a download has started; downloading is set by saveFile and
		// cleared only by reset.
		return paused && downloading;
	}

	@Override
	public void pauseDownload() {
		log.debug(tag, "pauseDownload()");
		// The flag takes effect at the copy loop's next check, after its current read returns.
		setState(0);
		synchronized (this) {
			paused = true;
		}
	}

	@Override
	public void resumeDownload() {
		log.debug(tag, "resumeDownload()");
		synchronized (this) {
			// notify wakes one thread waiting on this monitor, either the copy loop or
			// waitUntilNotified; nothing happens when not paused.
			if (paused) {
				notify();
				paused = false;
			}
		}
	}

	@Override
	public void cancelDownload() {
		// cancelled is set before the wake-up so the woken loop exits. It stays set until reset,
		// so every later saveFile returns null.
		synchronized (this) {
			log.debug(tag, "cancelDownload()");
			cancelled = true;
			synchronized (this) {
				notify();
			}
			// Clearing paused keeps the woken copy loop from waiting again before it reaches the
			// cancelled check.
			paused = false;
		}
	}


    /**
     * True when fileSize is below getConfigIntM() times 1024; with 2048 that is 2,097,152, so
     * 1,000,000 gives true and 2,097,152 gives false.
     */
    @Override
    public boolean hasEnoughSpace(long fileSize) {
        //we check if in the user's space we have enough free space, user max space minus User configManager M for all users
        return (0 > fileSize - apiConfigManager.getConfigIntM()*1024L);
    }

    /**
     * Checks the read-write storage through
     * {@link DataStorage#chooseStorageWithAvailableSpace(HandsetStorageHandler.DetectionReason, Long)}
     * @param spaceNeeded in bytes
     */
    @Override
    public Boolean checkStorage(long spaceNeeded){
        return dataStorage.chooseStorageWithAvailableSpace(HandsetStorageHandler.DetectionReason.READ_WRITE_ACCESS, spaceNeeded);
    }


    @Override
    public boolean fileExists(String filePath) {
        return new File(filePath).exists();
    }

    @Override
    public boolean isCached(FileCacheInfo fileCacheInfo) {
        File file = new File(fileCacheInfo.getCacheFileName());
        // A file of a different length, such as a partial download, counts as not cached.
        return file.exists() && (file.length() == fileCacheInfo.getFileSize());
    }

    @Override
	public long getBytesDownloaded() {
		// Zero after a completed or not yet started download; otherwise the offset a later
		// saveFile resumes from.
		return bytesDownloaded;
	}

	@Override
	public void reset(boolean resetState) {
		// Clears per-download progress and flags so the instance can run a new saveFile; state is
		// kept unless resetState is true.
		bytesDownloaded = 0L;
		paused = false;
		cancelled = false;
		downloading = false;
		filePath = null;
		newFile = false;
		if (resetState) {
			state = 0;
		}

	}
}
