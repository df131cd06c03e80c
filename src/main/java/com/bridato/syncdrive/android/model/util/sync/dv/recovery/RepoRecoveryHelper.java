/*
 * Drives repository recovery by repeatedly loading the pending files for one repository from the
 * recovery copy of vault.db. It sends them in a single create request on its own single-thread
 * executor and deletes them from the vault once that succeeds. If the bulk request fails, the same
 * batch goes to FileRecoveryHelper for one-by-one recovery with this object as its callback, so
 * completion returns through onSuccess. The loop continues until no files remain, and then the
 * caller's callback gets onSuccess.
 */
package com.bridato.syncdrive.android.model.util.sync.dv.recovery;

import com.bridato.lcc.dv.model.Files;
import com.bridato.syncdrive.android.model.util.sync.dv.recovery.utils.RecoveryCallback;
import com.bridato.syncdrive.android.model.util.sync.dv.recovery.utils.VaultDbRecoveryCopy;
import com.minonia.android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class RepoRecoveryHelper implements RecoveryCallback {

	public final static String TAG = "Recovery" + RepoRecoveryHelper.class.getSimpleName();

	public final Log log;
	RecoveryCallback callback;
	protected ExecutorService executor = Executors.newSingleThreadExecutor();
	RecoveryRunnableFactory runnableFactory;
	private final VaultDbRecoveryCopy dbRecoveryCopy;
	private final FileRecoveryHelper fileRecoveryHelper;

	Files files;
	String repoId;

	@Inject
	public RepoRecoveryHelper(RecoveryRunnableFactory rf,
                              Log log,
                              VaultDbRecoveryCopy dbRecoveryCopy,
                              FileRecoveryHelper fileRecoveryHelper) {
		this.runnableFactory = rf;
		this.fileRecoveryHelper = fileRecoveryHelper;
		this.dbRecoveryCopy = dbRecoveryCopy;
		this.log = log;
	}

	public final void start(String repo, RecoveryCallback callback) {
		// An empty repo or a null callback starts nothing and reports nothing.
		if (!StringUtils.isEmpty(repo) && callback != null) {
			this.callback = callback;
			this.repoId = repo;
			processNext();
		}
	}

	private void processNext() {
		boolean done;
		// The file set is reloaded on each pass, so files deleted in the previous pass drop out,
		// and the loop ends when the load returns null or an empty set.
		files = dbRecoveryCopy.loadRecoveryFiles("vault.db", repoId);
		done = ((files == null) || files.getFiles().isEmpty());

		if (done) {
			// send notification to recover callback
			if (callback != null) {
				callback.onSuccess();
			}

		} else {
			// The repository id is passed as the upload path.
			executor.execute(runnableFactory.create(files, this, repoId));
		}
	}

	@Override
	public final void onSuccess() {
		log.verboseFormat(TAG, "onSuccess: ");

		Files matches = files;
		dbRecoveryCopy.deleteFilesFromVault(matches.getFiles(), "vault.db");

		processNext();
	}

	@Override
	public final void onError(Throwable e) {
		log.verboseWithThrowable(TAG, "onError: ", e);
		fileRecoveryHelper.start(files, repoId, this);
	}
}
