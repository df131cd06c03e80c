/*
 * Logs AdCore queue callbacks under the "RP-Application" tag: ready items and removed IDs at
 * verbose level, failed items at error level, and any null argument as a plain "Error" message at
 * error level.
 */
package com.altarel.IMP.analytics;

import com.queue.QueueListener;
import com.altarel.util.TagLogger;

import org.json.JSONObject;

public class TrackerCallback implements QueueListener {
  @Override
  public void onItemReady(JSONObject jsonObject) {
    if (jsonObject != null) {
      TagLogger.verbose("RP-Application", jsonObject.toString());
    } else {
      TagLogger.error("RP-Application", "Error");
    }
  }

  @Override
  public void onItemFailed(JSONObject jsonObject) {
    if (jsonObject != null) {
      TagLogger.error("RP-Application", jsonObject.toString());
    } else {
      TagLogger.error("RP-Application", "Error");
    }
  }

  @Override
  public void onItemRemoved(String id) {
    if (id != null) {
      TagLogger.verbose("RP-Application", id);
    } else {
      TagLogger.error("RP-Application", "Error");
    }
  }
}
