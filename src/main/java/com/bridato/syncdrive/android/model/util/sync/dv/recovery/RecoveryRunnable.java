/*
 * Runs one files-create request for a batch on an executor thread and relays its result to a
 * RecoveryCallback. A successful response reaches the callback as onSuccess after the base class
 * has handled it.
 */
package com.bridato.syncdrive.android.model.util.sync.dv.recovery;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.dv.model.Files;
import com.bridato.syncdrive.android.model.util.sync.dv.DvOperationExecutor;
import com.bridato.syncdrive.android.model.util.sync.dv.recovery.utils.FilesCreateOperation;
import com.bridato.syncdrive.android.model.util.sync.dv.recovery.utils.RecoveryCallback;

@AutoFactory
public class RecoveryRunnable extends DvOperationExecutor.VaultLCCCallback implements Runnable {
	public final String tag = "Recovery" + RecoveryRunnable.class.getSimpleName();
	/**
	 * Set once by the constructor; uploadPath is handed unchanged to createFiles.
	 */
	FilesCreateOperation createOperation;
	RecoveryCallback callback;
	Files files;
	String uploadPath;

	RecoveryRunnable(@Provided FilesCreateOperation createOp,
            Files f,
            RecoveryCallback c,
            String uploadPath) {
		this.createOperation = createOp;
		this.callback = c;
		this.files = f;
		this.uploadPath = uploadPath;
	}

	/**
	 * createFiles reports its outcome through this object's onResponse or onError. Only a thrown
	 * exception or onResponse reaches the recovery callback.
	 */
	@Override
	public void run() {
		try {
			createOperation.createFiles(files, this, uploadPath);
		} catch (Throwable e) {
			// the thrown error reaches the recovery callback
			callback.onError(e);
		}
	}

	@Override
	public final void onError(Throwable e) {
		super.onError(e);
	}

	@Override
	public final void onResponse(LCCResponse response) {
		// The base class handles the response first; the callback then continues its recovery
		// sequence, for example FileRecoveryHelper moving on to its next file.
		super.onResponse(response);
		callback.onSuccess();
	}
}
