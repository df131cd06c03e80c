/*
 * Shares the entity's public link with the Pinterest app: start runs share, which requests the
 * link, and onLink hands it to sendToApp, which fails through the callback when no activity of
 * that package accepts the intent.
 */
package com.altarel.IMP.ui.action.share.publicshare;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.util.URL;

/**
 * Sends the public link of the entity to the Pinterest app ("PINTEREST_LINK").
 */
public class PinterestSharer extends ShareLinkAction {

    public PinterestSharer(MediaEntity item, String trackingId, ActionManager.ActionCompletionCallback callback) {
        super(item, trackingId, callback);
    }

    @Override
    public String getServiceName() {
        return "PINTEREST_LINK";
    }

    public void start() {
        share();
    }

    @Override
    protected void onLink(URL link) {
        sendToApp("com.pinterest", link);
    }
}
