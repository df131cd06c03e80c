/*
 * Forwards to Thread for sleeping, getting the current thread, creating threads, and reading or
 * replacing the process-wide default uncaught exception handler.
 */
package com.minonia.mockable.java.lang;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ThreadUtils {
    @Inject
    public ThreadUtils() {
    }

    public static void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    public static Thread currentThread() {
        return Thread.currentThread();
    }

    /**
     * Thread.interrupted also clears the current thread's interrupt flag, so a second call in a
     * row returns false.
     */
    public static boolean interrupted() {
        return Thread.interrupted();
    }

    public static void dumpStack() {
        Thread.dumpStack();
    }

    public static Thread.UncaughtExceptionHandler getDefaultUncaughtExceptionHandler() {
        return Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * This replaces the handler for every thread in the process that has no handler of its own.
     */
    public static void setDefaultUncaughtExceptionHandler(Thread.UncaughtExceptionHandler eh) {
        Thread.setDefaultUncaughtExceptionHandler(eh);
    }

    /**
     * The new thread is not started; the caller must call start().
     */
    public static Thread newThread(Runnable runnable) {
        return new Thread(runnable);
    }
}
