/*
 * Deferred submit of a key and value to the shared AdCore instance, which is looked up when run
 * rather than when constructed.
 */
package com.queue;

final class StaticCallTask implements Runnable {
    private final String key;
    private final String value;

    StaticCallTask(String param, String data) {
        key = param;
        value = data;
    }

    @Override
    public final void run() {
        AdCore.instance.submit(key, value);
    }
}
