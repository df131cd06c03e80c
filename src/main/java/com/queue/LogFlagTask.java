/*
 * Deferred toggle of session logging: when run, it passes the string "1" if enabled and "0" if
 * disabled.
 */
package com.queue;

final class LogFlagTask implements Runnable {
    final AdCore host;
    private final boolean enabled;

    LogFlagTask(AdCore adCore, boolean logging) {
        host = adCore;
        enabled = logging;
    }

    @Override
    public final void run() {
        if (enabled)
            host.session.setLogging(Integer.toString(1));
        else
            host.session.setLogging(Integer.toString(0));
    }
}
