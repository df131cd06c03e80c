package com.altarel.IMP.ui.action.share.publicshare;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.util.URL;

/**
 * Sends the public link of the entity to the Line app ("LINE_SHARE_LINK").
 */
public class LineShareLinkAction extends ShareLinkAction {

    public LineShareLinkAction(MediaEntity item, String trackingId, ActionManager.ActionCompletionCallback callback) {
        super(item, trackingId, callback);
    }

    @Override
    public String getServiceName() {
        return "LINE_SHARE_LINK";
    }

    @Override
    protected void onLink(URL link) {
        sendToApp("jp.naver.line.android", link);
    }
}
