package com.altarel.IMP.ui.action.share.publicshare;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.util.URL;

/**
 * Sends the public link of the entity to the Kakao app ("KAKAO_SHARE_LINK").
 */
public class KakaoShareLinkAction extends ShareLinkAction {

    public KakaoShareLinkAction(MediaEntity item, String trackingId, ActionManager.ActionCompletionCallback callback) {
        super(item, trackingId, callback);
    }

    @Override
    public String getServiceName() {
        return "KAKAO_SHARE_LINK";
    }

    @Override
    protected void onLink(URL link) {
        sendToApp("com.kakao.talk", link);
    }
}
