/*
 * Callback that receives the map of ShareInfo results once share creation finishes.
 */
package com.elsadex.spa.verizonsdk.listeners;

import com.minonia.cloud.sdk.ShareInfo;

import java.util.Map;

public interface ShareCreationListener {
    void onShareCreated (Map<String, ShareInfo> info);
}
