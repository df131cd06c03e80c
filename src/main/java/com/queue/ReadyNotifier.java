/*
 * Records a result message and numeric level on the session, marks the host loaded, then wakes any
 * threads waiting on the host lock.
 */
package com.queue;

final class ReadyNotifier implements Runnable {
    final AdCore host;
    private final String message;
    private final int level;

    ReadyNotifier(AdCore adCore, String result, int code) {
        host = adCore;
        message = result;
        level = code;
    }

    @Override
    public final void run() {
        host.session.setMessage(message);
        host.session.setLevel(Integer.toString(level));
        host.loaded = true;
        if (host.pending && !host.notified) {
            synchronized (host.lock) {
                AdCore core = host;
                host.lock.notifyAll();
                // Setting notified makes later runs skip the wake-up until SessionTask resets the
                // flag for a new round.
                core.notified = true;
            }
        }
    }
}
