/*
 * Queues repository names for recovery and runs them one at a time: addRepo enqueues a name, and
 * retrieveNextRepo starts the queue head through repoRecoveryHelper, passing this object as the
 * RecoveryCallback. onSuccess then runs restoreFinalizeTask on a new thread. Both finalize
 * outcomes and onError end in finishCurrentRepo, which drops the repo from the queue and starts
 * the next one. The queue and the running flag are static, so every instance shares them, while
 * currentRepo belongs to the instance. When the queue empties, the recovery database copy is
 * deleted.
 */
package com.bridato.syncdrive.android.model.util.sync.dv.recovery;

import com.bridato.lcc.dv.DVOperationFactory;
import com.bridato.syncdrive.android.model.util.sync.dv.recovery.utils.RecoveryCallback;
import com.bridato.syncdrive.android.model.util.sync.dv.recovery.utils.VaultDbRecoveryCopy;
import com.minonia.android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class SyncRecoveryHelper implements RestoreFinalizeTask.FinalizeTaskCallback, RecoveryCallback {
    public static final String logTag = "Recovery"+ SyncRecoveryHelper.class.getSimpleName();
    private static List<String> pendingRepos = new ArrayList<>();

    /**
     * Static and wrapped in a synchronized list, so all instances share one queue; the head stays
     * in it while its recovery runs and is removed only in finishCurrentRepo.
     */
    static List<String> repoQueue = Collections.synchronizedList(pendingRepos);

    DVOperationFactory dvOperationFactory;
    VaultDbRecoveryCopy vaultDbRecoveryCopy;
    Log log;
    RestoreFinalizeTask restoreFinalizeTask;
    /**
     * Read and written under the class monitor, which keeps a second repo from starting while one
     * is marked running.
     */
    static boolean recoveryRunning;
	String currentRepo;
	private final RepoRecoveryHelper repoRecoveryHelper;

    @Inject
	public SyncRecoveryHelper(Log log, DVOperationFactory dvOperationFactory,
							  RepoRecoveryHelper repoRecoveryHelper,
							  RestoreFinalizeTask restoreFinalizeTask, VaultDbRecoveryCopy vaultDbRecoveryCopy) {
        this.dvOperationFactory = dvOperationFactory;
		this.vaultDbRecoveryCopy = vaultDbRecoveryCopy;
        this.log = log;
		this.repoRecoveryHelper = repoRecoveryHelper;
		this.restoreFinalizeTask = restoreFinalizeTask;
    }


    public final void addRepo(String currentRepo) {
        if(!StringUtils.isEmpty(currentRepo)){
            // Only the repo that this instance is currently recovering is skipped; a name already
            // waiting in the queue is added again.
            if(StringUtils.isEmpty(this.currentRepo) || !this.currentRepo.equals(currentRepo)) {
                repoQueue.add(currentRepo);
                log.verboseFormat(logTag, "repo queued: " + currentRepo);
				retrieveNextRepo();
            }
        }

    }

	private void retrieveNextRepo() {
		boolean startNext = false;
		// The decision and the running flag are set under the class lock, so two callers cannot
		// both start a repo; the start itself happens after the lock is released.
		synchronized (SyncRecoveryHelper.class) {
			if(recoveryRunning){
				log.verboseFormat(logTag,"recovery already running!");
			}else if (!repoQueue.isEmpty()) {
				setRecoveryRunning(true);
				startNext = true;
			} else {
				setRecoveryRunning(false);
				if(repoRecoveryHelper.callback != null) {
					repoRecoveryHelper.callback = null;
				}

				if(restoreFinalizeTask.callback != null) {
					restoreFinalizeTask.callback = null;
				}
			}
		}
		if(startNext) {
			startNextRepo();
		}
	}

	private void startNextRepo() {

            String nextRepo = null;
            if(!repoQueue.isEmpty()) {
                nextRepo = repoQueue.get(0);
                log.verboseFormat(logTag, "retrieveNextRepo() : " + nextRepo);
            }
            this.currentRepo = nextRepo;
            repoRecoveryHelper.start(this.currentRepo, this);

    }

	@Override
	public final void onSuccess() {
		log.verboseFormat(logTag,"onSuccess()");
		// Finalize runs on its own thread; its onFinalizeSuccess or onFailure then finishes the repo.
		restoreFinalizeTask.setup(this.currentRepo, this);
		new Thread(restoreFinalizeTask).start();
	}



    @Override
    public final void onError(Throwable throwable) {
        log.verboseWithThrowable(logTag,"onError(): ", throwable);
        finishCurrentRepo();
    }

	private void finishCurrentRepo() {
		repoQueue.remove(this.currentRepo);
		this.currentRepo = null;
		// Must be cleared before retrieveNextRepo, which otherwise sees a run in progress and
		// starts nothing.
		setRecoveryRunning(false);
		if(repoQueue.isEmpty()){
			vaultDbRecoveryCopy.deleteVaultRecoveryCopy();
		}else{
			retrieveNextRepo();
		}
	}

	private void setRecoveryRunning(boolean value) {
		synchronized (SyncRecoveryHelper.class) {
			SyncRecoveryHelper.recoveryRunning = value;
		}
	}

	@Override
	public final void onFinalizeSuccess() {
		finishCurrentRepo();
	}


	@Override
	public final void onFailure() {
		finishCurrentRepo();
	}

}
