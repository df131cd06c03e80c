/*
 * Deferred call that, when run, clears the given operation name on the host's session.
 */
package com.queue;

final class ClearTask implements Runnable {
    final AdCore host;
    private final String name;

    ClearTask(AdCore adCore, String operation) {
        host = adCore;
        name = operation;
    }

    @Override
    public final void run() {
        host.session.clear(name);
    }
}
