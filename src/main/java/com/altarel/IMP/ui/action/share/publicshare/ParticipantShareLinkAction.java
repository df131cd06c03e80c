/*
 * Texts one public link to each distinct participant number and tells the callback once, after
 * every number has a send result. shareToParticipants collects the numbers into results and checks
 * for SEND_SMS permission. It then asks the base class for the link. onLink sends to all collected
 * numbers and registers with SmsMessagingResultHandler, whose per-recipient results flow into
 * onResult. The results map is the shared state: a null value means still waiting, and the
 * listener is removed once no value is null.
 */
package com.altarel.IMP.ui.action.share.publicshare;

import android.Manifest;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.sms.SmsManagerSender;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.action.share.ShareException;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Texts the entity's public link to each participant with a phone number, straight through the
 * SMS manager ("SMS_SHARE_LINK"). The callback hears once every message has its send result:
 * success when all went out, else a failure naming the numbers that did not.
 */
public class ParticipantShareLinkAction extends ShareLinkAction implements SmsMessagingResultHandler.Listener {

    private List<ShareParticipant> participants = new ArrayList<ShareParticipant>();
    /** Recipient number to its result: null while waiting, then sent or not. */
    private final Map<String, Boolean> results = new LinkedHashMap<String, Boolean>();

    public ParticipantShareLinkAction(MediaEntity item, String trackingId, ActionManager.ActionCompletionCallback callback) {
        super(item, trackingId, callback);
    }

    @Override
    public String getServiceName() {
        return "SMS_SHARE_LINK";
    }

    public void setParticipants(List<ShareParticipant> participants) {
        this.participants = participants != null ? participants : new ArrayList<ShareParticipant>();
    }

    public void shareToParticipants() {
        for (ShareParticipant participant : participants) {
            String number = participant.getMdn();
            if (number != null && !number.isEmpty()) {
                // Numbers are keys, so a number shared by two participants gets one entry and one
                // message; participants with a null or empty number are skipped.
                results.put(number, null);
            }
        }

        // Checked before the permission, so a list with no numbers fails as such even without
        // SEND_SMS.
        if (results.isEmpty()) {
            reportFailure(new ShareException("No participant has a phone number", 0));
        } else if (AppContext.getInstance().isPermissionMissing(Manifest.permission.SEND_SMS)) {
            reportFailure(new ShareException("SMS may not be sent", 0));
        } else {
            requestLink();
        }
    }

    @Override
    protected void onLink(URL link) {
        SmsManagerSender sender = new SmsManagerSender(item);
        for (String number : results.keySet()) {
            sender.addRecipient(number);
        }
        sender.sendMessage(link.toString());

        // Registered before send, so results reported once sending starts reach onResult.
        SmsMessagingResultHandler.getInstance().addListener(this);
        sender.send();
    }

    @Override
    public void onMessageSent(int messageUid, String recipient) {
        onResult(recipient, true);
    }

    @Override
    public void onMessageFailed(int messageUid, String recipient) {
        onResult(recipient, false);
    }

    private void onResult(String recipient, boolean sent) {
        // Ignores numbers this action did not send to, and a second result for a number already
        // decided.
        if (!results.containsKey(recipient) || results.get(recipient) != null) {
            return;
        }
        results.put(recipient, sent);

        List<String> failed = new ArrayList<String>();
        for (Map.Entry<String, Boolean> entry : results.entrySet()) {
            // Any number still waiting ends the check, so only the last result to arrive reports.
            // Example: with numbers A and B, A sent leaves B null and returns; B failed then gives
            // failed = [B] and a failure.
            if (entry.getValue() == null) {
                return;
            }
            if (!entry.getValue()) {
                failed.add(entry.getKey());
            }
        }

        SmsMessagingResultHandler.getInstance().removeListener(this);
        if (failed.isEmpty()) {
            reportSuccess();
        } else {
            reportFailure(new ShareException("SMS not sent to " + failed, 0));
        }
    }
}
