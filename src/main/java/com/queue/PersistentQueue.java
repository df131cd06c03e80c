/*
 * Persists queue items as JSON strings in a private SharedPreferences file named mat_queue, each
 * under its own key, beside an item count under queuesize. Every method is synchronized and writes
 * with commit, so changes reach storage before returning.
 */
package com.queue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.Semaphore;

import org.json.JSONObject;

public class PersistentQueue {
	private SharedPreferences prefs;
	Semaphore lock;
	static long nextId = 0;
	AdCore listener;

	public PersistentQueue(Context context, AdCore listener) {
		prefs = context.getSharedPreferences("mat_queue", Context.MODE_PRIVATE);
		lock = new Semaphore(1, true);
		this.listener = listener;
	}

	protected synchronized final int getQueueSize() {
		return prefs.getInt("queuesize", 0);
	}

	protected synchronized final void setQueueSize(int size) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("queuesize", size < 0 ? 0 : size);
		editor.commit();
	}

	protected synchronized final void removeEntry(String queueItemKey) {
		// The count drops by one even if the key is absent, clamped at zero by setQueueSize.
		setQueueSize(getQueueSize() - 1);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(queueItemKey);
		editor.commit();
	}

	protected synchronized final void saveEntry(JSONObject object,
			String queueItemKey) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(queueItemKey, object.toString());
		editor.commit();
	}

	protected synchronized final String loadEntry(String queueItemKey) {
		return prefs.getString(queueItemKey, null);
	}
}
