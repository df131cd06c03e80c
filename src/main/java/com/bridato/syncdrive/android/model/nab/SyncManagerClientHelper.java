/*
 * Keeps one process-wide SyncManager, bound from SyncManagerService, in a static markable
 * reference whose mark is true only while a connected manager is published. A constructor call
 * with a non-null context stores that context and the service intent statically and starts a bind.
 * A background task calls bindService and waits; onServiceConnected publishes and marks the
 * manager, then wakes every thread waiting on the reference. getSyncManager returns the marked
 * manager or blocks on the same monitor until a timeout, and unbindSyncManager clears the
 * reference and stops the service. All instances share this static state.
 */
package com.bridato.syncdrive.android.model.nab;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.minonia.mockable.android.os.LooperUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicMarkableReference;

import javax.inject.Inject;

@AutoFactory
public class SyncManagerClientHelper {
	
	public static final String TAG = "SyncManagerClientHelper" ;
	
    /**
     * The reference doubles as the monitor for every wait and notifyAll, so waiters in
     * getSyncManager and in the bind task are woken by the same connection event.
     */
    private static final AtomicMarkableReference<SyncManager> SyncMgrRef = new AtomicMarkableReference<>(null, false);
    @SuppressLint("StaticFieldLeak")
	private static Context context;
    private static final ServiceConnection baSyncMgrConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            try {
                synchronized (SyncMgrRef) {
                    final SyncManager mgr = ((SyncManagerService.SyncManagerLocalBinder) service).getService();
                    // Succeeds only when the reference is null and unmarked, so a manager that is
                    // already published is not replaced; a disconnect resets it and lets the next
                    // connection publish again.
                    SyncMgrRef.compareAndSet(null, mgr, false, true);
                    SyncMgrRef.notifyAll();
                }
            } catch (Throwable t) {
                Log.d(TAG, "SyncManagerClientHelper", t);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Clearing the mark makes the next getSyncManager call start a new bind and wait.
            SyncMgrRef.set(null, false);
        }
    };

    private static Intent SrvcBindIntent;
    /**
     * Set when a bind task starts and cleared in onPostExecute, so at most one bind task is in
     * flight at a time.
     */
    private static AtomicBoolean bindInProgress = new AtomicBoolean(false);

    private final LooperUtils mLooperUtils;
    protected final com.minonia.android.util.Log mLog;
    
	@Inject
    SyncManagerClientHelper(@Provided LooperUtils looperUtils, 
    		@Provided com.minonia.android.util.Log log, 
    		Context context) {
        this.mLooperUtils = looperUtils;
        this.mLog = log;

        // With a null context the static context and intent keep their earlier values and no bind
        // is started.
        if (context != null) {
	        SyncManagerClientHelper.context = context;
	        SrvcBindIntent = new Intent(context, SyncManagerService.class);
	        rebindWithSyncManager();
        }
    }

    public SyncManager getSyncManager() throws NabException {
        final boolean[] marked = new boolean[1];
        // Reads the manager and its mark together; an unmarked result falls through to a 3000 ms
        // wait.
        final SyncManager mgr = SyncMgrRef.get(marked);
        return marked[0] ? mgr : getSyncManager(3000);
    }

    public SyncManager getSyncManager(final long timeout) throws NabException {
        if (!SyncMgrRef.isMarked()) {
            rebindWithSyncManager(); //kick off bind in a background thread
            long waitTime = timeout;
            long endTime = System.currentTimeMillis() + waitTime;
            synchronized (SyncMgrRef) {
                // Each wake-up rechecks the mark and recomputes the time left. For example, with a
                // 3000 ms timeout and a wake after 1200 ms, the next wait is 1800 ms.
                while (waitTime > 0 ) {  //not timed out
                	
                    if(SyncMgrRef.isMarked()){
                    	
                    	// If the probe call throws, the manager is not returned and the loop keeps
                    	// waiting for the remaining time.
                    	try {
                    		//probe the bound service before handing it out
                    		SyncMgrRef.getReference().isSyncServiceProvisioned();
                    		return SyncMgrRef.getReference();
                    	} catch (Throwable t) {
                    		t.printStackTrace();
                    	}
                    }
                    
                    try {
                        SyncMgrRef.wait(waitTime); //sleep this thread until manager bound!!
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    waitTime = endTime - System.currentTimeMillis();
                }
            }
            // Reached when the time runs out without a manager that passes the probe.
            throw new NabException("Could not connect to NAB Service.");
        } else {
            return SyncMgrRef.getReference();
        }
    }

    private void rebindWithSyncManager() {
        // Starts work only when no manager is marked and this call wins the flag, so concurrent
        // callers start one bind.
        if (!SyncMgrRef.isMarked() && bindInProgress.compareAndSet(false, true)) {
            try {
                // A startService failure is only logged, and the bind task still runs.
                context.startService(SrvcBindIntent);
            } catch (Exception e) {
                mLog.verboseFormat(TAG, "Exception at startService(SyncManagerService.class)");
            }
            new BASyncManagerBindTask(mLog, mLooperUtils).execute();
        }
    }
    
    /**
     * Stops the SyncManager service.
     */
    public void unbindSyncManager() {
    	try {
    		// Android throws IllegalArgumentException when this connection is not registered, so
    		// that case is only logged.
    		context.unbindService(baSyncMgrConnection);
    	} catch (IllegalArgumentException e) {
    		mLog.verboseFormat(TAG, "SyncManager service was not bound");
    	}
    	SyncMgrRef.set(null, false);
    	context.stopService(SrvcBindIntent);
    }

    private static class BASyncManagerBindTask extends AsyncTask<Object, Void, Void> {

        public BASyncManagerBindTask(com.minonia.android.util.Log log, LooperUtils looperUtils) {
            super(log, looperUtils);
        }

        @Override
        protected final Void doInBackground(Object... params) {
            return bindService();
        }

        /**
         * Waiting up to 60 s keeps bindInProgress set until the connection arrives or the wait
         * ends, which stops repeated binds from being queued meanwhile.
         */
        private static Void bindService() {
            context.bindService(SrvcBindIntent, baSyncMgrConnection, Context.BIND_AUTO_CREATE);
            synchronized (SyncMgrRef) {
                if (!SyncMgrRef.isMarked()) {
                    try {
                        SyncMgrRef.wait(60000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
        	super.onPostExecute(result);
        	
        	bindInProgress.set(false);
        }
    }
}
