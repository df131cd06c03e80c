/*
 * Sends the public link through the messaging app. Once the base class delivers the link, onLink
 * checks that there is an activity and that the intent-based SMS sender is supported, then opens
 * the message and reports.
 */
package com.altarel.IMP.ui.action.share.publicshare;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.sms.IntentSmsSender;
import com.altarel.IMP.sms.SmsSender;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.action.share.ShareException;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.util.URL;

/**
 * Opens the messaging app with a message holding the entity's title and public link
 * ("SMS_SHARE_LINK"); the user picks the recipients there.
 */
public class SmsShareLinkAction extends ShareLinkAction {

    public SmsShareLinkAction(MediaEntity item, String trackingId, ActionManager.ActionCompletionCallback callback) {
        super(item, trackingId, callback);
    }

    @Override
    public String getServiceName() {
        return "SMS_SHARE_LINK";
    }

    @Override
    protected void onLink(URL link) {
        // Without a current activity the support check is skipped and the share fails at once.
        if (AppContext.getInstance().getActivity() == null
                || !SmsSender.isSupported(SmsSender.SmsSenderType.SMS_INTENT_SENDER, AppContext.getInstance().getActivity())) {
            reportFailure(new ShareException("No messaging app", 0));
            return;
        }

        IntentSmsSender sender = new IntentSmsSender(item);
        sender.sendMessage(link.toString());
        sender.send();
        // Success follows as soon as send returns, with no send result awaited;
        // ParticipantShareLinkAction reports under this same service name.
        reportSuccess();
    }
}
