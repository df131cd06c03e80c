/*
 * Runs an Android Looper on its own thread and turns numbered messages posted to its handler into
 * callbacks on registered listeners. Listeners are held through weak references, either in a list
 * that receives every broadcast code or in a map keyed by a string for targeted refreshes. Each
 * collection is guarded by locking on itself. The thread must be started before getHandler returns
 * a handler. shutdown posts the quit code and drops the list listeners.
 */
package com.bridato.syncdrive.android.model.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.minonia.android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Singleton;

@Singleton
public class MessageLooperThread extends Thread {
    /**
     * Weak references let listeners be collected without unregistering. Cleared entries stay in
     * the list and are only logged when a broadcast reaches them.
     */
    private final List<WeakReference<MessageLooperListener>> listeners;
    /**
     * One listener per key; the key comes from msg.obj of code 240 messages.
     */
    private final Map<String, WeakReference<MessageLooperListener>> keyedListeners;
    private MessageLooperHandler handler;
    private final Log log;

    public static class MessageLooperHandler extends Handler {
        private final MessageLooperThread looperThread;

        public MessageLooperHandler(MessageLooperThread looperThread) {
            this.looperThread = looperThread;
        }

        @Override
        public void handleMessage(Message msg) {
            // Codes 1 to 4 go to the list listeners. 240 goes only to the listener stored under
            // the key carried in msg.obj. 65535 quits this looper so run returns, and any other
            // code falls through to Handler's default.
            switch (msg.what) {
                case 1:
                case 2:
                case 3:
                case 4:
                    this.looperThread.notifyListeners(msg.what);
                    break;
                case 240:
                    this.looperThread.notifyKeyedListener(msg.what, (String) msg.obj);
                    break;
                case 65535:
                    getLooper().quit();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    public interface MessageLooperListener {
    }

    public interface RefreshListener extends MessageLooperListener {
        void onRefresh();
    }

    public interface RestoreActionListener extends MessageLooperListener {
        void onRestoreEnd();

        void onRestoreStart();
    }

    public interface SyncCheckingListener extends MessageLooperListener {
        void onSyncCheckEnd();

        void onSyncCheckStart();
    }

    public MessageLooperThread(Log log) {
        this.listeners = new ArrayList();
        this.keyedListeners = new HashMap();
        this.log = log;
    }

    private void notifyListeners(int what) {
        synchronized (this.listeners) {
            for (WeakReference<MessageLooperListener> weakReference : this.listeners) {
                MessageLooperListener mll = weakReference.get();
                if (mll != null) {
                    switch (what) {
                        case 1:
                            // Each code reaches only listeners of the matching interface: 1 and 2
                            // the sync-check callbacks, 3 and 4 the restore callbacks. Other
                            // listener types in the list are skipped without a log line.
                            if ((mll instanceof SyncCheckingListener)) {
                                ((SyncCheckingListener) mll).onSyncCheckStart();
                            }
                            break;
                        case 2:
                            if ((mll instanceof SyncCheckingListener)) {
                                ((SyncCheckingListener) mll).onSyncCheckEnd();
                            }
                            break;
                        case 3:
                            if ((mll instanceof RestoreActionListener)) {
                                ((RestoreActionListener) mll).onRestoreStart();
                            }
                            break;
                        case 4:
                            if ((mll instanceof RestoreActionListener)) {
                                ((RestoreActionListener) mll).onRestoreEnd();
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // Logged for each entry whose listener has been collected; the entry itself is
                    // left in the list.
                    this.log.verboseFormat("MessageLooperThread", "listener is null");
                }
            }
        }
    }

    private void notifyKeyedListener(int what, String key) {
        synchronized (this.keyedListeners) {
            WeakReference<MessageLooperListener> weakReference = this.keyedListeners.get(key);
            if (weakReference != null) {
                MessageLooperListener messageLooperListener = weakReference.get();
                if (messageLooperListener != null) {
                    switch (what) {
                        // The stored listener is cast to RefreshListener, so a keyed listener must
                        // implement it. Otherwise the cast throws out of loop, and run logs it and
                        // loops again.
                        case 240:
                            ((RefreshListener) messageLooperListener).onRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Compares by identity against live referents, so registering the same object twice keeps one
     * entry and one callback per broadcast.
     */
    public final void addListener(MessageLooperListener messageLooperListener) {
        synchronized (this.listeners) {
            for (WeakReference weakReference : this.listeners) {
                if (messageLooperListener == weakReference.get()) {
                    return;
                }
            }
            this.listeners.add(new WeakReference(messageLooperListener));
        }
    }

    /**
     * A put under an existing key replaces the earlier listener for that key.
     */
    public final void putKeyedListener(String key, MessageLooperListener messageLooperListener) {
        synchronized (this.keyedListeners) {
            this.keyedListeners.put(key, new WeakReference<>(messageLooperListener));
        }
    }

    public final void removeKeyedListener(String key) {
        synchronized (this.keyedListeners) {
            this.keyedListeners.remove(key);
        }
    }

    /**
     * Removes entries whose referent is this exact object, compared by identity.
     */
    public final void removeListener(MessageLooperListener messageLooperListener) {
        synchronized (this.listeners) {
            for (int i = 0; i < this.listeners.size(); i++) {
                if (messageLooperListener == ((WeakReference) this.listeners.get(i)).get()) {
                    this.listeners.remove(i);
                }
            }
        }
    }

    /**
     * The quit message is queued behind messages already waiting, but the list is cleared at once,
     * so those earlier broadcasts may reach no list listener. Keyed listeners are kept. If run has
     * not yet built the handler, nothing is sent.
     */
    public final void shutdown() {
        if (this.handler != null) {
            this.handler.sendEmptyMessage(65535);
        }
        synchronized (this.listeners) {
            this.listeners.clear();
        }
    }

    @Override
    public void run() {
        try {
            // prepare must run before the handler is built, because the no-argument Handler
            // constructor binds to the calling thread's looper.
            Looper.prepare();
            this.handler = new MessageLooperHandler(this);
            while (true) {
                try {
                    // loop returns only after quit, so the break ends the thread. An exception
                    // thrown from handleMessage escapes loop, is logged below, and loop is entered
                    // again on the same looper.
                    Looper.loop();
                    break;
                } catch (Exception e) {
                    // A failing listener must not end the thread; keep handling later messages.
                    this.log.verboseFormat("MessageLooperThread", "Exc: %s", new Object[]{e});
                }
            }
        } catch (Exception t) {
            this.log.verboseFormat("MessageLooperThread", "Exc: %s", new Object[]{t});
        }
    }

    /**
     * Null until run has built the handler, so a caller that posts right after starting the thread
     * may get null.
     */
    public final MessageLooperHandler getHandler() {
        return this.handler;
    }
}
