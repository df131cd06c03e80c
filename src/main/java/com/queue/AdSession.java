package com.queue;

import java.util.HashMap;
import java.util.Map;

/**
 * The tracking session's parameters (written from the queue tasks that call it): each value is kept
 * under its name and sent with every tracked event.
 */
public class AdSession {
    volatile String userAgent;
    private final Map<String, String> values = new HashMap<String, String>();

    synchronized void set(String name, String value) {
        values.put(name, value);
    }

    synchronized String get(String name) {
        return values.get(name);
    }

    synchronized void clear(String name) {
        values.remove(name);
    }

    void setLogging(String logging) {
        set("logging", logging);
    }

    void sendMessage(String message) {
        set("sent_message", message);
    }

    void setMessage(String message) {
        set("message", message);
    }

    void setLevel(String level) {
        set("level", level);
    }

    synchronized Map<String, String> snapshot() {
        Map<String, String> copy = new HashMap<String, String>(values);
        if (userAgent != null)
            copy.put("user_agent", userAgent);
        return copy;
    }
}
