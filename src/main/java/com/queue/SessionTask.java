/*
 * Starts a new session round: clears the notified flag so ReadyNotifier can wake waiters again,
 * then tracks a "session" event with the current tag and label.
 */
package com.queue;

final class SessionTask implements Runnable {
    final AdCore host;

    SessionTask(AdCore adCore) {
        host = adCore;
    }

    @Override
    public final void run() {
        host.notified = false;
        host.track("session", null, 0.0, host.currentTag(), host.currentLabel(), null, null);
    }
}
