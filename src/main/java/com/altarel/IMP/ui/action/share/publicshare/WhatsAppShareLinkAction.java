/*
 * Shares the entity's public link with the WhatsApp app: after the base class gets the link,
 * onLink passes it to sendToApp, which reports failure when no activity of that package accepts
 * it.
 */
package com.altarel.IMP.ui.action.share.publicshare;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.util.URL;

/**
 * Sends the public link of the entity to the WhatsApp app ("WHATS_APP_LINK").
 */
public class WhatsAppShareLinkAction extends ShareLinkAction {

    public WhatsAppShareLinkAction(MediaEntity item, String trackingId, ActionManager.ActionCompletionCallback callback) {
        super(item, trackingId, callback);
    }

    @Override
    public String getServiceName() {
        return "WHATS_APP_LINK";
    }

    @Override
    protected void onLink(URL link) {
        sendToApp("com.whatsapp", link);
    }
}
