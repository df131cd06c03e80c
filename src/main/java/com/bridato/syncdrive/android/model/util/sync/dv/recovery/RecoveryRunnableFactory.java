/*
 * Creates RecoveryRunnable instances, taking a FilesCreateOperation from an injected provider so
 * callers pass only the batch, callback and upload path.
 */
package com.bridato.syncdrive.android.model.util.sync.dv.recovery;

import com.bridato.lcc.dv.model.Files;
import com.bridato.syncdrive.android.model.util.sync.dv.recovery.utils.FilesCreateOperation;
import com.bridato.syncdrive.android.model.util.sync.dv.recovery.utils.RecoveryCallback;

import javax.inject.Inject;
import javax.inject.Provider;

public class RecoveryRunnableFactory  {

    private final Provider<FilesCreateOperation> createOperationProvider;
    
	@Inject
	public RecoveryRunnableFactory(Provider<FilesCreateOperation> createOperationProvider){
        this.createOperationProvider = createOperationProvider;
	}

	public final RecoveryRunnable create(Files files, RecoveryCallback callback,
			String uploadPath) {
		// A FilesCreateOperation is requested from the provider on every call, once per runnable.
		return new RecoveryRunnable(createOperationProvider.get(), files, callback,
				uploadPath);
	}

}
