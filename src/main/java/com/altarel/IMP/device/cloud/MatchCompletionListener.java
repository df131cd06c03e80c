/*
 * Finishes a matching run. Unless the matcher was cancelled, it reconciles the answer into share
 * participants with AddressBookMatcher.reconcileMatchingResults. In every case it clears the
 * matcher's inProgress flag under its lock, so matchRecentContactsIfDue can admit the next run.
 */
package com.altarel.IMP.device.cloud;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.cloud.AddressBookMatcher.ContactRequestCallback;
import com.altarel.util.TagLogger;

import java.util.HashMap;
import java.util.LinkedHashMap;

class MatchCompletionListener implements ContactRequestCallback {
    final AddressBookMatchTask owner;
    final LinkedHashMap recipientsByKey;
    final HashMap recipientsByDestination;
    /**
     * Passed to reconcileMatchingResults as precisionMap, which maps matched keys back to the
     * original addresses.
     */
    final HashMap destinationAliases;
    final long startTimeMillis;
    final HashMap pendingEmails;
    final HashMap pendingPhones;

    MatchCompletionListener(AddressBookMatchTask owner, LinkedHashMap recipientsByKey, HashMap recipientsByDestination, HashMap destinationAliases, long startTimeMillis, HashMap pendingEmails, HashMap pendingPhones) {
        this.owner = owner;
        this.recipientsByKey = recipientsByKey;
        this.recipientsByDestination = recipientsByDestination;
        this.destinationAliases = destinationAliases;
        this.startTimeMillis = startTimeMillis;
        this.pendingEmails = pendingEmails;
        this.pendingPhones = pendingPhones;
    }

    @Override
    public void didCompleteContactRequest(Device remoteDevice, HashMap<String, Object> answer, Exception error) {
        try {
            if (!this.owner.matcher.isCancelled()) {
                // Copying the answer turns a null answer into an empty map, which has no
                // "matched_item" entry and so reconciles nothing.
                HashMap<String, Object> resultHashMap = new HashMap();
                if (answer != null) {
                    resultHashMap.putAll(answer);
                }
                AddressBookMatcher.reconcileMatchingResults(this.recipientsByKey, this.recipientsByDestination, this.destinationAliases, resultHashMap);
            }
        } catch (Exception e) {
            // logged; the matching is marked as finished below in any case
            TagLogger.error("RP-CONTACTS", "doAddressBookMatching reconciliation failed", e);
        } finally {
            synchronized (this.owner.matcher.lock) {
                // pendingEmails and pendingPhones serve only this logged count.
                TagLogger.debug("RP-CONTACTS", "doAddressBookMatching Completed in: " + (System.currentTimeMillis() - this.startTimeMillis) + "    count: " + (this.pendingEmails.size() + this.pendingPhones.size()));
                this.owner.matcher.inProgress = false;
            }
        }
    }
}
