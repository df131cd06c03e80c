package com.bridato.syncdrive.android.model.util.sync.dv.recovery;

import android.database.sqlite.SQLiteDatabase;

import com.bridato.lcc.LCCException;
import com.bridato.lcc.dv.model.File;
import com.bridato.lcc.dv.model.Files;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.sync.dv.recovery.utils.RecoveryCallback;
import com.bridato.syncdrive.android.model.util.sync.dv.recovery.utils.VaultDbRecoveryCopy;
import com.minonia.android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

/**
 * Retries a failed batch one file at a time. Each create runs on a single-thread executor, and the
 * callback either retries the file or advances to the next.
 */
public class FileRecoveryHelper implements RecoveryCallback {
	public final String tag = "Recovery" + FileRecoveryHelper.class.getSimpleName();
	private final VaultDbRecoveryCopy dbRecoveryCopy;
	private final Log log;

	private RecoveryCallback callback;
	protected ExecutorService executor = Executors.newSingleThreadExecutor();
	private final RecoveryRunnableFactory runnableFactory;
	Files batch;
	File currentFile;
	String uploadPath;
	private int retryCount;
	private ApiConfigManager apiConfigManager;
	private String uploadFolderBase;

	@Inject
	FileRecoveryHelper(Log log, VaultDbRecoveryCopy dbRecoveryCopy, RecoveryRunnableFactory runnableFactory,
			ApiConfigManager apiConfigManager) {
		this.runnableFactory = runnableFactory;
		this.dbRecoveryCopy = dbRecoveryCopy;
		this.log = log;
		this.apiConfigManager = apiConfigManager;
	}

	/**
	 * Overwrites any previous callback and batch. The batch's list is consumed in place as files
	 * finish.
	 */
	public final void start(Files batch, String uploadPath, RecoveryCallback callback) {
		this.callback = callback;
		this.batch = batch;
		this.uploadPath = uploadPath;
		processNext();
	}

	/**
	 * Takes the head file without removing it; advance removes it once its outcome is known. A
	 * null or empty batch reports onSuccess at once and clears the callback.
	 */
	private void processNext() {
		boolean done;
		Files f = null;

		// obtain the next batch of files from the file set
		if (batch != null && !batch.getFiles().isEmpty()) {
			// log the batch size
			log.verboseFormat(tag, "batch size: %d", batch.getFiles().size());
			// prepare current batch of files
			currentFile = (File) batch.getFiles().get(0);
			log.verboseFormat(tag, "current file: %s", currentFile.getName());

			// place the current file in a files container (becomes its own
			// batch)
			f = new Files();
			f.addProperty("file", currentFile);
		}

		done = f == null || f.getFiles().isEmpty();

		// is this recovery session complete?
		if (done) {
			// send notification to recover callback
			callback.onSuccess();
			// clear the recover callback
			callback = null;
		}

		if (!done) {
			// run the current file create operation in a separate thread
			executor.execute(runnableFactory.create(f, this, uploadPath));
		}
	}

	/**
	 * Clears the retry state before the next file. The current file's row is removed from vault.db
	 * only if the database opens.
	 */
	private void advance() {
		retryCount = 0;
		uploadFolderBase = null;
		// remove the current file from the database
		SQLiteDatabase db = dbRecoveryCopy.openRecoveryDatabase("vault.db");
		if (db != null) {
			dbRecoveryCopy.deleteFileFromDatabase(db, currentFile);
			db.close();
		}

		// advance the batch
		batch.getFiles().remove(0);

		processNext();
	}

	@Override
	public final void onError(Throwable e) {
		boolean handled2Retry = false;

		log.verboseWithThrowable(tag, "onError: ", e);
		if (e instanceof LCCException) {
			// On a 413 with retries left, "_" plus the retry count is appended to the original
			// folder, not the last one, e.g. base "Photos" gives "Photos_1", then "Photos_2". The
			// same file is then resubmitted.
			if (413 == ((LCCException) e).getStatusCode()
					&& apiConfigManager.getMaxRecoveryRetries() > retryCount) {
				// failed to create file due to being too large and
				// haven't exceeded the max number of retry attempts
				retryCount++;
				if (uploadFolderBase == null) {
					uploadFolderBase = currentFile.getUploadFolder();
				}
				if (uploadFolderBase != null) {
					// mutate the upload folder to make it unique
					StringBuilder uploadFolder = new StringBuilder(uploadFolderBase);
					uploadFolder.append("_").append(retryCount);
					String s = uploadFolder.toString();
					currentFile.setUploadFolder(s);
					log.verboseFormat(tag, "incrementUploadFolderIndex: %s", s);

					// place the current file in a files container (becomes
					// its own
					// batch)
					Files f = new Files();
					f.addProperty("file", currentFile);

					// retry by creating file in vault again
					executor.execute(runnableFactory.create(f, this, uploadPath));

					handled2Retry = true;
				}
			} else {
				// Other LCC errors delete the file from vault.db before advancing. Non-LCC errors
				// advance without this delete.
				dbRecoveryCopy.deleteFileFromVault(currentFile, "vault.db");
			}
		}

		if (!handled2Retry) {
			// reset retry state
			advance();
		}
	}
	
	@Override
	public final void onSuccess () {
		log.verboseFormat(tag, "onSuccess: ");
		// reset retry state
		advance();
	}
}
