package com.torsavio.dsp.service.executor;

/**
 * Runs tasks on a pool of threads; tasks with the same lock name run one at a time.
 */
public interface ExecutorService {

    /**
     * The pid of the thread pool's registration, which carries its "numthreads".
     */
    String THREAD_POOL_EXECUTOR = "com.torsavio.dsp.service.executor.ThreadPoolExecutor";

    String PID = THREAD_POOL_EXECUTOR;

    void execute(Runnable target, ExecutorListener listener, String lockName);
}
