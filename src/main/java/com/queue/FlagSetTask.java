/*
 * Deferred write of the given boolean into the host's flagged field, applied when run.
 */
package com.queue;

final class FlagSetTask implements Runnable {
    final AdCore host;
    private final boolean flag;

    FlagSetTask(AdCore adCore, boolean value) {
        host = adCore;
        flag = value;
    }

    @Override
    public final void run() {
        host.flagged = flag;
    }
}
