package com.altarel.IMP.ui.action.share.publicshare;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the send results of the SMS messages the player sent (SmsSentReceiver reads them from
 * the broadcasts) to the listeners waiting for them.
 */
public final class SmsMessagingResultHandler {

    /** Told of each message's result: the uid it was sent with and its recipient. */
    public interface Listener {
        void onMessageSent(int messageUid, String recipient);

        void onMessageFailed(int messageUid, String recipient);
    }

    private static SmsMessagingResultHandler instance;

    private final List<Listener> listeners = new ArrayList<Listener>();

    private SmsMessagingResultHandler() {
    }

    public static synchronized SmsMessagingResultHandler getInstance() {
        if (instance == null) {
            instance = new SmsMessagingResultHandler();
        }
        return instance;
    }

    public synchronized void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private synchronized List<Listener> copyListeners() {
        return new ArrayList<Listener>(listeners);
    }

    public void onMessageSent(int messageUid, String recipient) {
        for (Listener listener : copyListeners()) {
            listener.onMessageSent(messageUid, recipient);
        }
    }

    public void onMessageFailed(int messageUid, String recipient) {
        for (Listener listener : copyListeners()) {
            listener.onMessageFailed(messageUid, recipient);
        }
    }
}
