/*
 * Acts as the handler behind a dynamic Analytics proxy and runs every call on the injected
 * analytics executor against the "analytics-iml" implementation. invoke wraps the method and
 * arguments in an Event and submits it while holding a lock. For a non-void method it then blocks
 * on the future and returns the result, while void methods return null at once. Failures are
 * logged, and the target method's own exception is rethrown to the caller.
 */
package com.bridato.syncdrive.android.model.analytics;

import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class AnalyticsInvocationHandler implements InvocationHandler {

    /**
     * Guards only Event creation and submission, so events from concurrent callers are queued one
     * at a time; waiting for results happens outside the lock.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final ExecutorService executor;
    private final Analytics analytics;
    private final Log log;

    @Inject
    public AnalyticsInvocationHandler(final Log log,
                                      @Named("analytics_executor") final ExecutorService executor,
                                      @Named("analytics-iml") final Analytics analytics) {
        this.log = log;
        this.executor = executor;
        this.analytics = analytics;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Future<?> future;
        Event event;
        lock.lock();
        try {
            event = new Event(log, analytics, method, args);
            log.debug("Analytics", "queuing event: %s", event);
            future = executor.submit(event);
        } finally {
            lock.unlock();
        }
        try {
            // For void methods this returns without waiting, so an exception thrown by a void call
            // is never rethrown here.
            return event.getResult(future);
        } catch (InterruptedException e) {
            log.verboseWithThrowable("Analytics", "event execution failed: %s", e, event);
            throw e;
        } catch (ExecutionException e) {
            log.verboseWithThrowable("Analytics", "event execution failed: %s", e, event);
            // Rethrows what the target method threw. Method.invoke reports an exception from the
            // target method as InvocationTargetException, which is unwrapped here.
            throw e.getCause() instanceof InvocationTargetException
                    ? e.getCause().getCause() : e.getCause();
        }
    }

    /**
     * Work item that reflectively invokes one proxied method on the real Analytics implementation.
     */
    static final class Event implements Callable {
        private final Log log;
        private final Analytics analytics;
        private final Method method;
        private final Object[] args;

        public Event(final Log log, final Analytics analytics, final Method method, final Object[] args) {
            this.log = log;
            this.analytics = analytics;
            this.method = method;
            this.args = args;
        }


        @Override
        public final String toString() {
            // Renders the call for logs. For example, trackCode with args 1 and "x" gives "void
            // trackCode(1, x)", and null args give "void flush()".
            final StringBuilder builder = new StringBuilder(method.getReturnType().getSimpleName())
                    .append(" ")
                    .append(method.getName())
                    .append("(");
            for (int i = 0; args != null && i < args.length; i++) {
                if (i > 0) {
                    builder.append(", ");
                }
                builder.append(args[i]);
            }
            return builder.append(")").toString();
        }

        @Override
        public final Object call() throws Exception {
            log.debug("Analytics", "executing event: %s", this);
            return method.invoke(analytics, args);
        }

        // Void methods don't wait for the queued call to finish
        final Object getResult(final Future<?> future) throws InterruptedException, ExecutionException {
            return Void.TYPE.equals(method.getReturnType())? null: future.get();
        }
    }
}
