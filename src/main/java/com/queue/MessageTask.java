/*
 * Deferred call that, when run, passes the given text to the host session's sendMessage.
 */
package com.queue;

final class MessageTask implements Runnable {
    final AdCore host;
    private final String message;

    MessageTask(AdCore adCore, String text) {
        host = adCore;
        message = text;
    }

    @Override
    public final void run() {
        host.session.sendMessage(message);
    }
}
