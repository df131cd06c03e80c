/* Stand-in for the Samsung MultiScreen SDK (not served by any registry): talks to the stand-in TVs of standin.tv.StandInTv. */
package com.samsung.multiscreen;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.tv.StandInTv;

/** A message channel to a TV's app; its callbacks come on the main thread. */
public class Channel {
    public interface OnConnectListener {
        void onConnect(Client client);
    }

    public interface OnDisconnectListener {
        void onDisconnect(Client client);
    }

    public interface OnErrorListener {
        void onError(Error error);
    }

    public interface OnMessageListener {
        void onMessage(Message message);
    }

    protected final StandInTv tv;
    protected final String channelId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Client self = new Client(this);
    private final List<OnConnectListener> connectListeners = new ArrayList<>();
    private final List<OnDisconnectListener> disconnectListeners = new ArrayList<>();
    private final List<OnErrorListener> errorListeners = new ArrayList<>();
    private final Map<String, List<OnMessageListener>> messageListeners = new HashMap<>();
    private boolean connected;
    private int timeout;

    private final StandInTv.Link link = new StandInTv.Link() {
        @Override
        public void onMessage(final String event, final String data) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    List<OnMessageListener> listeners = messageListeners.get(event);
                    if (listeners != null) {
                        for (OnMessageListener listener : new ArrayList<>(listeners)) {
                            listener.onMessage(new Message(event, data));
                        }
                    }
                }
            });
        }

        @Override
        public void onClosed() {
            main.post(new Runnable() {
                @Override
                public void run() {
                    dropped();
                }
            });
        }
    };

    Channel(StandInTv tv, String channelId) {
        this.tv = tv;
        this.channelId = channelId;
    }

    /** Whether the channel is connected. */
    public boolean isConnected() {
        return connected;
    }

    /** Debug logging on or off. */
    public void setDebug(boolean debug) {
    }

    /**
     * Each call adds one more listener, and all of them are called, whereas the SDK's setters
     * replace the listener set before.
     */
    public void setOnConnectListener(OnConnectListener listener) {
        connectListeners.add(listener);
    }

    public void setOnDisconnectListener(OnDisconnectListener listener) {
        disconnectListeners.add(listener);
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListeners.add(listener);
    }

    /** Listens for the messages of one event. */
    public void addOnMessageListener(String event, OnMessageListener listener) {
        List<OnMessageListener> listeners = messageListeners.get(event);
        if (listeners == null) {
            listeners = new ArrayList<>();
            messageListeners.put(event, listeners);
        }
        listeners.add(listener);
    }

    /** The connection timeout, in ms. */
    public void setConnectionTimeout(int timeout) {
        this.timeout = timeout;
    }

    /** Connects with the given attributes (the client's name…). */
    public void connect(final Map<String, String> attributes, final Result<Client> result) {
        // The attributes are ignored in this stub, while the SDK sends them to the TV with the
        // connection request.
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!tv.isOnNetwork()) {
                    Error error = new Error(404, "TV not reachable");
                    result.onError(error);
                    for (OnErrorListener listener : errorListeners) {
                        listener.onError(error);
                    }
                    return;
                }
                opened();
                connected = true;
                tv.connect(link);
                result.onSuccess(self);
                for (OnConnectListener listener : connectListeners) {
                    listener.onConnect(self);
                }
            }
        });
    }

    /** Disconnects; forceStop also closes the TV's app. */
    public void disconnect(final boolean forceStop, final Result<Client> result) {
        main.post(new Runnable() {
            @Override
            public void run() {
                tv.disconnect(link);
                if (forceStop) {
                    closed();
                }
                boolean was = connected;
                connected = false;
                result.onSuccess(self);
                if (was) {
                    for (OnDisconnectListener listener : disconnectListeners) {
                        listener.onDisconnect(self);
                    }
                }
            }
        });
    }

    /** Sends a message of an event to a target ("host": the TV's app). */
    public void publish(String event, Object data, String target) {
        // The target is ignored here, so every message goes to the TV's app, whereas the SDK
        // delivers it to the named target; while not connected, the message is dropped.
        if (connected) {
            tv.receive(event, data == null ? null : data.toString());
        }
    }

    private void dropped() {
        if (connected) {
            connected = false;
            for (OnDisconnectListener listener : disconnectListeners) {
                listener.onDisconnect(self);
            }
        }
    }

    /** Connecting opens the app on the TV (see Application). */
    protected void opened() {
    }

    protected void closed() {
    }
}
