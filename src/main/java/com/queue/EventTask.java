/*
 * Captures one tracking call's arguments at construction and replays them unchanged into
 * host.track when run, so the call can be queued and executed later.
 */
package com.queue;

import org.json.JSONArray;

final class EventTask implements Runnable {
    final AdCore host;
    private final String url;
    private final JSONArray payload;
    private final double amount;
    private final String tag;
    private final String label;
    private final String type;
    private final String extra;

    /**
     * Arguments map onto the fields in declaration order, which matches the parameter order of
     * track.
     */
    EventTask(AdCore adCore, String eventUrl, JSONArray data, double value, String category, String action, String device, String network) {
        host = adCore;
        url = eventUrl;
        payload = data;
        amount = value;
        tag = category;
        label = action;
        type = device;
        extra = network;
    }

    @Override
    public final void run() {
        host.track(url, payload, amount, tag, label, type, extra);
    }
}
