/*
 * Records tracking events and hands them to a listener. The public methods only queue tasks on a
 * single-thread executor, so session writes and event records run in the order they were called;
 * init must run before getInstance returns anything but null. track builds a JSON record from its
 * arguments plus a snapshot of the session values, stores it in the persistent queue under the
 * next number, and flushes the queue when the device is online. A connectivity change schedules
 * the same flush on the worker, and awaitReady blocks on lock until loaded is set or the timeout
 * passes.
 */
package com.queue;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The event tracker's core, written from the queue tasks that call it (the tracking network itself is
 * not rebuilt): every call runs as a task on one worker thread, tracked events are kept in the
 * PersistentQueue and, while the device is online, handed one by one to the QueueListener and
 * removed from the queue.
 */
public class AdCore {
    /**
     * Null until init runs; each init call replaces it with the core it builds.
     */
    static AdCore instance;

    final AdSession session = new AdSession();
    final Object lock = new Object();
    volatile boolean connected;
    /**
     * Copied into every record track builds, as its flagged value.
     */
    volatile boolean flagged;
    volatile boolean loaded;
    /**
     * True only while a caller is inside awaitReady; the finally block resets it even when the
     * wait is interrupted.
     */
    volatile boolean pending;
    volatile boolean notified;

    private final Context context;
    private final PersistentQueue queue;
    /**
     * One thread runs the tasks in submission order, so no two of them ever run at the same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile QueueListener listener;

    private AdCore(Context context) {
        this.context = context;
        queue = new PersistentQueue(context, this);
    }

    /** Builds the tracker for an advertiser; later calls of getInstance() return it. */
    public static synchronized AdCore init(Context context, String advertiserId, String key) {
        // Only the application context is kept, so the long-lived core holds no activity.
        AdCore core = new AdCore(context.getApplicationContext());
        instance = core;
        core.worker.execute(new StaticCallTask("advertiser_id", advertiserId));
        core.worker.execute(new StaticCallTask("key", key));
        new Handler(Looper.getMainLooper()).post(new UserAgentLoader(core.session, core.context));
        core.context.registerReceiver(new ConnectivityReceiver(core), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        core.connected = true;
        return core;
    }

    public static synchronized AdCore getInstance() {
        return instance;
    }

    public void setListener(QueueListener listener) {
        this.listener = listener;
    }

    /** Sets a session value; the tag and label go with every tracked event. */
    public void set(String key, String value) {
        worker.execute(new StaticCallTask(key, value));
    }

    public void setLogging(boolean logging) {
        worker.execute(new LogFlagTask(this, logging));
    }

    public void setFlagged(boolean value) {
        worker.execute(new FlagSetTask(this, value));
    }

    public void clear(String name) {
        worker.execute(new ClearTask(this, name));
    }

    public void sendMessage(String text) {
        worker.execute(new MessageTask(this, text));
    }

    public void trackSession() {
        worker.execute(new SessionTask(this));
    }

    public void trackEvent(String event) {
        worker.execute(new LoadUrlTask(this, event));
    }

    public void trackEvent(String event, double revenue, String reference) {
        worker.execute(new EventTask(this, event, null, revenue, currentTag(), reference, null, null));
    }

    /** Reports a result of the tracker and wakes the callers waiting for it. */
    public void ready(String result, int code) {
        worker.execute(new ReadyNotifier(this, result, code));
    }

    /** Waits up to timeoutMs for a ready result; true once one came. */
    public boolean awaitReady(long timeoutMs) throws InterruptedException {
        // The check of loaded and the wait both happen while holding lock, so a notify on lock
        // cannot arrive between them; wait releases lock while blocked. A timeoutMs of 0 waits
        // with no limit, as Object.wait does.
        synchronized (lock) {
            pending = true;
            try {
                if (!loaded)
                    lock.wait(timeoutMs);
            } finally {
                pending = false;
            }
            // After a timeout this is still false unless something set loaded meanwhile.
            return loaded;
        }
    }

    /**
     * Writes the session directly on the caller's thread, not through the worker.
     */
    void submit(String key, String value) {
        session.set(key, value);
    }

    String currentTag() {
        return session.get("tag");
    }

    String currentLabel() {
        return session.get("label");
    }

    void track(String url, JSONArray payload, double amount, String tag, String label, String type, String extra) {
        try {
            JSONObject event = new JSONObject();
            event.put("event", url);
            event.put("data", payload);
            event.put("revenue", amount);
            event.put("tag", tag);
            event.put("label", label);
            event.put("device", type);
            event.put("network", extra);
            event.put("flagged", flagged);
            // Session values are added after the fixed fields, so a session value named "tag"
            // overwrites the tag argument in the record.
            for (Map.Entry<String, String> value : session.snapshot().entrySet())
                event.put(value.getKey(), value.getValue());
            // Entries are numbered from 1. With 3 queued, the new record is saved under "4" and
            // then the size becomes 4; the entry is written before the size.
            int size = queue.getQueueSize();
            queue.saveEntry(event, Integer.toString(size + 1));
            queue.setQueueSize(size + 1);
        } catch (JSONException e) {
            // A record that cannot be built is reported as a null item and is not stored.
            if (listener != null)
                listener.onItemFailed(null);
            return;
        }
        // Flushes on the thread that called track.
        if (online())
            dump();
    }

    /**
     * Tests connectivity on the caller's thread, then runs the flush on the worker so it comes
     * after the tasks already queued.
     */
    void handleConnectivityChange() {
        if (online()) {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    dump();
                }
            });
        }
    }

    private boolean online() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager or no active network counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Hands the queued events, oldest first, to the listener and removes each. */
    private void dump() {
        QueueListener target = listener;
        // If another flush holds the queue's lock, this one returns instead of waiting; with no
        // listener set, entries stay queued.
        if (target == null || !queue.lock.tryAcquire())
            return;
        try {
            int size = queue.getQueueSize();
            // Walks keys "1" to size in order. Each entry is removed before its callback, so it is
            // gone even if the callback throws; a missing or unparsable entry is reported through
            // onItemFailed(null), and onItemRemoved follows every key.
            for (int i = 1; i <= size; i++) {
                String key = Integer.toString(i);
                String entry = queue.loadEntry(key);
                queue.removeEntry(key);
                try {
                    if (entry != null)
                        target.onItemReady(new JSONObject(entry));
                    else
                        target.onItemFailed(null);
                } catch (JSONException e) {
                    target.onItemFailed(null);
                }
                target.onItemRemoved(key);
            }
        } finally {
            // Released in finally so a listener that throws does not block later flushes.
            queue.lock.release();
        }
    }
}
