package com.altarel.IMP.medialibrary.executor;

/**
 * Task that marks a point in the queue; running it clears the pending flag
 * and notifies threads waiting on it.
 *
 */
public class ReconciliationTask extends MediaLibraryTask {

	boolean pending = true;
	
	public ReconciliationTask(){
		super(1, null, null);
	}
	
	/**
	 * Marks the task as no longer pending and wakes a thread waiting on it.
	 */
	public void run() {

		// A waiter should synchronize on this task and wait while isPending is true. notify wakes
		// only one such waiter.
		synchronized (this) {
			
			pending = false;
			
			notify();
		}
			
	}

	public boolean isPending() {
		return pending;
	}

}
