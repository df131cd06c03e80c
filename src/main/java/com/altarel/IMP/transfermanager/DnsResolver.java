/*
 * Resolves a host name on a background pool thread so the caller can bound the wait. resolveHost
 * submits a DnsResolver, waits up to waitMs, and returns true only when the lookup stored an
 * address. The static pool is created on first use and discarded by shutdownExecutor, after which
 * the next resolveHost builds a new one. The resolved address is not returned to the caller; only
 * whether one was found.
 */
package com.altarel.IMP.transfermanager;

import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.altarel.util.TagLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class DnsResolver implements Runnable {

    private String host;
    private InetAddress address;
    private long startTime;
    
    private static ExecutorService executor;

    public DnsResolver(String host) {
        super();
        this.host = host;
    }

    @Override
    public void run() {
        InetAddress address;
        try {
            this.startTime = SystemClock.elapsedRealtime();
            address = InetAddress.getByName(this.host);
            TagLogger.debug("RP-Transfer", "DNS resolve succeeded; " +
                    "elapsed time = " + (SystemClock.elapsedRealtime() - this.startTime));
            this.setAddress(address);
        }
        catch (UnknownHostException e) {
            TagLogger.debug("RP-Transfer", "DNS resolve failed; " +
                    "elapsed time = " + (SystemClock.elapsedRealtime() - this.startTime));
        }    	
    }

    /**
     * Synchronized because run writes the address on a pool thread while resolveHost reads it on
     * the calling thread.
     */
    public synchronized void setAddress(InetAddress address) {
        this.address = address;
    }

    public synchronized InetAddress getAddress() {
        return this.address;
    }

    public static boolean resolveHost(String host, int waitMs) {
        DnsResolver request;
        Future<?> future;
        boolean success = false;

        TagLogger.debug("RP-Transfer", "Resolving " + host);
        if (executor == null)
            executor = Executors.newCachedThreadPool(new ResolverThreadFactory());

        try {
            request = new DnsResolver(host);
            future = executor.submit(request);
            // On timeout, get throws TimeoutException, which is caught below so the method returns
            // false. The lookup is not cancelled and may still finish later on its pool thread.
            future.get(waitMs, TimeUnit.MILLISECONDS);
            if (request.getAddress() != null)
                success = true;
        }
        catch (Exception e) {
            TagLogger.error("RP-Transfer", "DNS Failure: " + e.getMessage());
        }
        return(success);
    }

    public static void shutdownExecutor() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }    	
    }

    private static class ResolverThreadFactory implements ThreadFactory {

        private static int threadCount = 1;

        @Override
        public Thread newThread(@NonNull Runnable r) {
            // The static counter outlives each pool, so threads are named Resolver-1, Resolver-2
            // and so on across every pool created.
            String name = "Resolver-"+threadCount++;
            return new Thread(r, name);
        }

    }
}
