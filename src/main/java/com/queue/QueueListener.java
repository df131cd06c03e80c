/*
 * Callbacks for a queued JSON item being ready, failing, or removed by key.
 */
package com.queue;

import org.json.JSONObject;

public interface QueueListener {

	public void onItemReady(JSONObject object);

	public void onItemFailed(JSONObject object);

	public void onItemRemoved(String queueItemKey);
}
