package com.torsavio.syncml.sdk.am;

import com.torsavio.syncml.sdk.F1Exception;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.http.HttpException;
import com.torsavio.syncml.sdk.transport.ConnectionTimeoutException;
import com.torsavio.syncml.sdk.transport.TransportException;

import java.io.IOException;

/**
 * A helper class for performing actual network communications.
 *
 * Implements worker thread mechanism and retries of failing connections.
 *
 * The use of methods is as follows:
 * <pre>
 * NetworkConnection connection = new NetworkConnection() {
 *     public void doWork() throws TransportException {
 *         //do actual networking
 *     }
 * };
 * connection.configure(0, 0, 16);
 * connection.runWithRetries();
 * </pre>
 *
 * The execution logic is as follows:
 * 1) doWork() is run on a worker thread, which is polled every 250ms until
 *    it finishes or, if a poll limit is configured, until the limit expires.
 * 2) If the worker times out or fails with a TransportException caused by an
 *    IOException, and retries remain, the work is retried after a pause.
 *    A failure whose detail looks like one of several HTTP status codes is
 *    not retried.
 * 3) Otherwise any failure is thrown to the caller; when the worker finishes
 *    without failure the work is assumed completed successfully.
 */
public abstract class NetworkConnection implements Runnable {

    /**
     * worker thread
     */
    private Thread worker;

    /**
     * completion flag
     */
    private boolean finished;

    /**
     * possible failure
     */
    private Throwable failure;
    
    /**
     * Runs the doWork() method, captures completion and possible failure
     * states.
     * 
     * @see Runnable#run()
     */
    @Override
    public void run() {
        try {
            doWork();
            synchronized (this) {
                // Only the thread still registered as worker records its outcome. A worker
                // abandoned after a timeout cannot overwrite the state of a later attempt.
                if (worker == Thread.currentThread()) {
                    // last updates inside a synchronized section 
                    // to guarantee memory flush
                    finished = true;
                    failure = null;
                }
            }
        } catch (Throwable t) {
            synchronized (this) {
                if (worker == Thread.currentThread()) {
                    finished = true;
                    failure = t;
                }
            }
        }
    }

    /**
     * Subclasses should override this with their specific logic, 
     * performing the connection. Any other state matters are not relevant.
     * The method should finish by returning or throwing an exception if 
     * the handled connection cannot be completed.
     */
    public abstract void doWork() throws TransportException;
    
    // configuration variables:
    private int maxRetries;
    private int pollsPerRetry;
    private int pollLimit;

    /**
     * Configures the internal state for retries etc of the connections
     *
     * @param retries number of retries the worker runs in case of failure
     * @param pollRetries seconds to pause between retries
     * @param maxPolls seconds to wait for the worker, 0 for no limit
     */
    public final void configure(int retries, int pollRetries, int maxPolls) {
        maxRetries = retries;
        // four polls of 250ms per second
        pollsPerRetry = pollRetries << 2;
        pollLimit = maxPolls << 2;
    }

    /**
     * Performs the actual worker thread -handling.
     * Creates the worker and performs polling until the thread has completed
     * or the polling limit has been hit. If the limit is hit, sets the
     * connection up for another "retry", consisting of 
     * <code>pollsPerRetry</code> polls and possible new creation of the worker
     * thread.  
     */
    protected final void runWithRetries() throws TransportException, 
                                                 OperationCancelledException {
        // Remaining retries; the work runs at most maxRetries + 1 times.
        int retry = maxRetries;
        for (;;) {
            failure = null;
            finished = false;
            int polls = pollLimit;
            // The monitor is held while polling. wait in pauseBriefly releases it, which lets the
            // worker enter its synchronized block and set finished.
            synchronized (this) {
                worker = new Thread(this);
                worker.start();
                try {
                    // With pollLimit 0, polls is never decremented and stays 0. Otherwise polls
                    // ends at -1 only when the limit expires: a limit of 4 checks 4, 3, 2, 1, 0
                    // and leaves -1. Finishing stops the loop before the decrement, so polls stays
                    // >= 0.
                    while (!finished && (0 == pollLimit || polls-- > 0)) {
                        pauseBriefly();
                    }
                } finally {
                    // Unregistering makes a late-finishing thread ignore its result. The thread
                    // itself is not stopped and may keep running.
                    worker = null;
                }
            }
            if (null == failure) {
                // No failure with polls >= 0 means the worker finished. Otherwise it timed out and
                // is retried only while retries remain.
                if (polls >= 0) {
                    break;
                } else if (retry <= 0) {
                    throw new ConnectionTimeoutException();
                }
            } else {
                // Security and HTTP failures are rethrown at once, without retry.
                if (failure instanceof SecurityException) {
                    throw (SecurityException) failure;
                } else if (failure instanceof HttpException) {
                    throw (HttpException) failure;
                } else if (failure instanceof TransportException) {
                    // Only a TransportException caused by an IOException, with retries left, can
                    // be retried. Any other TransportException is thrown at once.
                    if (retry > 0 && failure.getCause() instanceof IOException) {
                        String strExcDetail = String.valueOf(((F1Exception)failure).getExceptionDetail());
                                // A detail 4 or 5 characters long, or one containing any listed
                                // code, such as "404", ends retrying.
                                if(( (5 == strExcDetail.length() || (4 == strExcDetail.length())) ||
                                strExcDetail.contains("404") || strExcDetail.contains("401") || strExcDetail.contains("430") ||
                                strExcDetail.contains("403") || strExcDetail.contains("431") ||
                                strExcDetail.contains("433"))) {
                                throw (TransportException) failure;

                        }
                    } else {
                        System.out.println("NetworkConnection::failure instanceof TransportException " + failure + "detail = " +((F1Exception)failure).getExceptionDetail());
                        throw (TransportException) failure;
                    }
                } else {
                    // An IOException whose cause is a TransportException and that has no retries
                    // left rethrows that cause. Every other failure is wrapped and thrown without
                    // retry.
                    if (failure instanceof IOException && failure.getCause() instanceof TransportException && retry <= 0) {
                        System.out.println("NetworkConnection::failure instanceof IOException " + failure.getCause() + 
                            "detail = " +((TransportException)failure.getCause()).getExceptionDetail());
                            throw (TransportException) failure.getCause();
                    } else {
                        throw new TransportException("Connection failure", failure);
                    }
                }
            }
            // Uses up one retry, then pauses pollsPerRetry polls, e.g. 12 polls is about 3s.
            --retry;
            // pause before connecting again
            int j2 = pollsPerRetry;
            for (;j2 > 0;) {
                pauseBriefly();
                --j2;
            }
        }
    }

    /**
     * Query if the calling thread is still the active worker thread.
     *
     * @return true if the calling thread is the current worker
     */
    protected final synchronized boolean isWorkerCurrent() {
        // Lets doWork detect that it has been abandoned after a timeout.
        return worker == Thread.currentThread();
    }

    /**
     * Waits up to 250ms or until notified.
     * @throws TransportException if the wait is interrupted
     */
    private void pauseBriefly() throws TransportException {
        synchronized(this) {
            try {
                // May return early when notified or spuriously, so a pause can be shorter than
                // 250ms.
                wait(250L);
            } catch (InterruptedException e) {
                // An interrupt ends the whole retry loop with a TransportException.
                throw new TransportException("Connection interrupted");
            }
        }
    }
}
