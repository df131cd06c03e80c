/*
 * Runs in the background to fill in missing user ids on share participants, using an address-book
 * contact match service, and then saves the changed participants. Participants are grouped by
 * display name with honorific. A group that already has a user id passes it on to its members that
 * lack one; a group without one has its phone numbers and emails sent for matching. With
 * includeActiveMatches, the search strings of resolved participants are also matched, and those
 * with no match anywhere in their group lose their user id. Each match request waits on a latch
 * with a timeout, and an atomic flag decides whether the callback or the waiting thread owns the
 * result. Cancellation is checked between stages, and the optional callback is notified at most
 * once.
 */
package com.altarel.IMP.ui.viewcontroller.sharing;

import android.os.AsyncTask;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.cloud.AddressBookMatcher;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaLibraryNotification;
import com.altarel.IMP.medialibrary.MediaSaveListener;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.util.IMPUtil;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class ShareParticipantReconciler extends AsyncTask<Void, Void, Void>
{
    /**
     * Receives null on success or cancellation, or the exception that escaped doInBackground.
     */
    interface ReconcileCallback
    {
        void onComplete(Exception ex);
    }

    /**
     * Participants sharing one display-name key; resolvedId holds the last non-null user id seen
     * among them, or one applied from a contact match.
     */
    class ParticipantGroup
    {
        String key; // grouping key
        String resolvedId; // matching userId used for updating unresolved participants
        ArrayList<ShareParticipant> participants;

        public ParticipantGroup(String key)
        {
            this.key = key;
            this.participants = new ArrayList<ShareParticipant>();
        }
    }

    /**
     * Cleared after its first use, so onComplete runs at most once per task.
     */
    private ReconcileCallback callback;
    /**
     * Copied list, but the ShareParticipant objects themselves are shared with the caller and
     * changed in place.
     */
    private final List<ShareParticipant> participants;
    /**
     * When true, already resolved participants are also searched and may have their user id
     * removed if nothing in their group matches.
     */
    private final boolean includeActiveMatches;

    ShareParticipantReconciler(List<ShareParticipant> participants, boolean includeActiveMatches)
    {
        this(participants, includeActiveMatches, null);
    }

    ShareParticipantReconciler(List<ShareParticipant> participants, boolean includeActiveMatches, ReconcileCallback callback)
    {
        this.participants = new ArrayList<ShareParticipant>(participants);
        this.callback = callback;
        this.includeActiveMatches = includeActiveMatches;
    }

    @Override
    protected final Void doInBackground(Void... params)
    {
        // Each round sends at most 50 search strings, over at most 2 rounds.
        final int MAX_SEARCH_RESULTS = 50;
        final int SEARCH_ROUND_COUNT = 2;

        try
        {
            // Keyed by display name with honorific, so participants with the same name are treated
            // as the same person.
            HashMap<String, ParticipantGroup> groups = new HashMap<String, ParticipantGroup>();

            // group participants by display name
            for (ShareParticipant participant : this.participants)
            {
                String key = participant.getDisplayNameWithHonorific();
                String resolvedId = participant.getUserId();
                ParticipantGroup group = groups.get(key);

                if (group == null)
                {
                    group = new ParticipantGroup(key);

                    groups.put(key, group);
                }

                group.participants.add(participant);

                // if one of the participants is resolved, store resolvedId for entire group
                if (resolvedId != null)
                {
                    // If several members have user ids, the one met last in list order wins.
                    group.resolvedId = resolvedId;
                }
            }

            HashMap<String, AddressBookMatcher.ContactMatchInfo> matchedItems = new HashMap<String, AddressBookMatcher.ContactMatchInfo>();

            ArrayList<ShareParticipant> newParticipantsToReconcile = new ArrayList<ShareParticipant>();

            HashMap<String, String> emailNameMap = new HashMap<String, String>();
            HashMap<String, String> activeMatchNameMap = new HashMap<String, String>();
            HashMap<String, String> phoneNameMap = new HashMap<String, String>();

            ArrayList<String> emails = new ArrayList<String>();
            ArrayList<String> phones = new ArrayList<String>();

            // collect search strings, keyed by group
            for (ParticipantGroup group : groups.values())
            {
                // the group already has a user id
                if (group.resolvedId != null)
                {
                    // give participants without a user id the group's user id
                    for (ShareParticipant participant : group.participants)
                    {
                        String mdn = participant.getMdn();
                        String email = participant.getEmail();

                        if (participant.getUserId() == null)
                        {
                            // The share id type is set from the contact fields: 512 for a phone,
                            // then 1024 for an email, so when both are present 1024 is kept.
                            participant.setUserId(group.resolvedId);

                            if (mdn != null)
                            {
                                participant.setShareIdType(512);
                            }

                            if (email != null)
                            {
                                participant.setShareIdType(1024);
                            }

                            newParticipantsToReconcile.add(participant);
                        }
                        else if (this.includeActiveMatches)
                        {
                            // get addressbook match
                            if (mdn != null)
                            {
                                // Digits are normalized first and the number second; the
                                // normalized form is the search string, and phoneNameMap maps it
                                // back to the raw number.
                                String normalizedMdn = IMPUtil.normalizePhoneDigits(mdn);
                                normalizedMdn = IMPUtil.normalizePhoneNumber(normalizedMdn);

                                phoneNameMap.put(normalizedMdn, mdn);
                                phones.add(normalizedMdn);
                                activeMatchNameMap.put(normalizedMdn, group.key);
                            }

                            if (email != null)
                            {
                                emails.add(email);
                                activeMatchNameMap.put(email, group.key);
                            }
                        }
                    }
                }
                else
                {
                    // Both search strings of every member are collected, since any one of them may
                    // produce a match for the whole group.
                    for (ShareParticipant participant : group.participants)
                    {
                        String mdn = participant.getMdn();
                        String email = participant.getEmail();

                        if (mdn != null)
                        {
                            String normalizedMdn = IMPUtil.normalizePhoneDigits(mdn);
                            normalizedMdn = IMPUtil.normalizePhoneNumber(normalizedMdn);
                            phoneNameMap.put(normalizedMdn, mdn);
                            phones.add(normalizedMdn);
                            // Keyed by the raw number, not the normalized one: a match on the
                            // normalized number goes through phoneNameMap to the raw number and
                            // then to the group key.
                            emailNameMap.put(mdn, group.key);
                        }

                        if (email != null)
                        {
                            emails.add(email);
                            emailNameMap.put(email, group.key);
                        }
                    }
                }
            }

            int emailCount = emails.size();
            int phoneCount = phones.size();

            // A single timestamp, so every participant updated by a match gets the same
            // modification date.
            final Date now = new Date();

            // if no more search strings remain, we are done
            for (int i = 0; i < SEARCH_ROUND_COUNT && (emailCount != 0 || phoneCount != 0) ; ++i)
            {
                // compose a search request from the remaining emails, or from the phones once no emails remain
                String[] emailRequest = null;
                String[] phoneRequest = null;

                // Emails are used up before any phone is sent. Example: with 60 emails and 10
                // phones, round one sends 50 emails, round two sends the other 10, and the phones
                // are never searched.
                if (emailCount != 0)
                {
                    int searchCount = Math.min(emailCount, MAX_SEARCH_RESULTS);

                    emailRequest = new String[searchCount];

                    Iterator<String> iter = emails.iterator();
                    for (int j = 0; iter.hasNext() && j < searchCount; ++j)
                    {
                        emailRequest[j] = iter.next();

                        // Removing each sent string shrinks the list, so the next round starts
                        // from the strings not yet sent.
                        iter.remove();
                    }
                }
                else
                {
                    int searchCount = Math.min(phoneCount, MAX_SEARCH_RESULTS);

                    phoneRequest = new String[searchCount];

                    Iterator<String> iter = phones.iterator();
                    for (int j = 0; iter.hasNext() && j < searchCount; ++j)
                    {
                        phoneRequest[j] = iter.next();

                        iter.remove();
                    }
                }

                if (this.isCancelled())
                {
                    return null;
                }

                // Counted down by the callback after it has applied its matches, which lets this
                // thread wait for that thread's work.
                CountDownLatch latch = new CountDownLatch(1);

                // Set by whichever side comes first: the callback applying its matches, or this
                // thread giving up after the timeout.
                final AtomicBoolean claimed = new AtomicBoolean(false);

                AddressBookMatcher.getInstance().requestContactMatch(new AddressBookMatcher.ContactRequestCallback()
                {
                    @Override
                    public void didCompleteContactRequest(Device device, HashMap<String, Object> userInfo, Exception error)
                    {
                        // Whichever side first flips the flag owns the outcome: if the waiting
                        // thread already timed out and claimed it, the callback drops its results
                        // and leaves the latch untouched.
                        if (!claimed.compareAndSet(false, true))
                        {
                            // the background thread has already moved on after the timeout
                            return;
                        }

                        if (error != null)
                        {
                            TagLogger.error("RP-RealTimes", "Contact match request failed", error);
                        }

                        try
                        {
                            HashMap<String, AddressBookMatcher.ContactMatchInfo> newMatchedItems = new HashMap<String, AddressBookMatcher.ContactMatchInfo>();

                            if (userInfo != null)
                            {
                                try
                                {
                                    // A missing or wrongly typed matched_item entry is swallowed,
                                    // so newMatchedItems ends up null or empty, and an empty
                                    // result applies nothing.
                                    newMatchedItems = (HashMap<String, AddressBookMatcher.ContactMatchInfo>)userInfo.get("matched_item");

                                    // Every match is kept for the active-match pass, including
                                    // matches for groups that are already resolved.
                                    matchedItems.putAll(newMatchedItems);
                                }
                                catch (Exception e)
                                {
                                }
                            }

                            // assign matched userId's to the participants of the corresponding groups, and schedule a database update for those participants
                            for (Map.Entry pair : newMatchedItems.entrySet())
                            {
                                try
                                {
                                    // get group for search string match pair
                                    String nameKey = phoneNameMap.get((String) pair.getKey());

                                    // A phone match maps back to its raw number; any other key is
                                    // taken to be an email and is used as is.
                                    if (nameKey == null)
                                    {
                                        nameKey = (String) pair.getKey();
                                    }

                                    ParticipantGroup group = groups.get(emailNameMap.get(nameKey));

                                    // Already resolved groups are skipped, so only the first match
                                    // applied to a group sets its members' ids.
                                    if (group != null && group.resolvedId == null)
                                    {
                                        AddressBookMatcher.ContactMatchInfo contactMatchInfo = (AddressBookMatcher.ContactMatchInfo) pair.getValue();
                                        // The match's display name is what gets stored as the user
                                        // id.
                                        String resolvedId = contactMatchInfo.getDisplayName();

                                        for (ShareParticipant participant : group.participants)
                                        {
                                            participant.setUserId(resolvedId);

                                            // use the same modification date for every updated participant
                                            participant.setLastModificationDate(now);

                                            // add participant to batch save
                                            newParticipantsToReconcile.add(participant);

                                            // An existing image URL is kept; otherwise one is
                                            // built from the match's photo URI.
                                            if (participant.getImageUrl() == null)
                                            {
                                                // convert into a URL
                                                participant.setImageUrl(new URL(contactMatchInfo.getPhotoUri()));
                                            }

                                            // Names are overwritten only when source bit 4 is
                                            // clear and the last name is blank.
                                            if ((participant.getSources() & 4) == 0 && IMPUtil.isBlank(participant.getLastName()))
                                            {
                                                // fill in the name when source flag 4 is not set and no last name is present
                                                participant.setFirstName(contactMatchInfo.getGivenName());
                                                participant.setLastName(contactMatchInfo.getFamilyName());
                                            }

                                            // set shareIdType
                                            String mobile = participant.getMdn();
                                            String email = participant.getEmail();

                                            if (mobile != null)
                                            {
                                                participant.setShareIdType(512);
                                            }

                                            if (email != null)
                                            {
                                                participant.setShareIdType(1024);
                                            }

                                            // set auth mode from contactMatchInfo.sourceType
                                            participant.setAuthMode(contactMatchInfo.getSourceType());
                                        }

                                        // update group resolvedId
                                        group.resolvedId = resolvedId;
                                    }
                                }
                                catch (Exception e)
                                {
                                    // A failure on one match pair is logged and the loop moves on
                                    // to the remaining pairs.
                                    TagLogger.error("RP-RealTimes", "Applying contact match failed", e);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            TagLogger.error("RP-RealTimes", "Applying contact matches failed", e);
                        }

                        // Runs after the caught exceptions, so a failure inside the callback
                        // still releases the wait.
                        latch.countDown();
                    }
                }, emailRequest, phoneRequest);

                // After 30 seconds the loop moves on without matches, unless the callback has
                // already started applying them, in which case it is waited for.
                if (!latch.await(30, TimeUnit.SECONDS) && !claimed.compareAndSet(false, true))
                {
                    // The wait timed out but the callback had already claimed the result, so this
                    // thread waits without a limit until the callback finishes applying it.
                    latch.await();
                }

                if (this.isCancelled())
                {
                    return null;
                }

                // Recomputed from the shrunken lists; when both reach zero the loop stops before
                // its round limit.
                emailCount = emails.size();
                phoneCount = phones.size();
            }

            if (this.isCancelled())
            {
                return null;
            }

            // for already resolved groups, reset participants when none of the group's search strings was matched
            try
            {
                // Only search strings from already resolved participants are in
                // activeMatchNameMap, so only their groups are checked; a group with several such
                // strings is checked once per string.
                for (Map.Entry pair : activeMatchNameMap.entrySet())
                {
                    ParticipantGroup group = groups.get(activeMatchNameMap.get(pair.getKey()));

                    if (group != null)
                    {
                        ArrayList<ShareParticipant> consolidationList = new ArrayList<ShareParticipant>();

                        for (ShareParticipant participant : group.participants)
                        {
                            String mobile = participant.getMdn();
                            String email = participant.getEmail();

                            // The lookup key is built the same way as the search string: the
                            // normalized phone if there is one, otherwise the email.
                            if (matchedItems.get(mobile != null ? IMPUtil.normalizePhoneNumber(IMPUtil.normalizePhoneDigits(mobile)) : email) != null)
                            {
                                // A single matched member keeps the whole group resolved, so the
                                // list is emptied and no member is reset.
                                consolidationList.clear();

                                break;
                            }

                            consolidationList.add(participant);
                        }

                        if (!consolidationList.isEmpty())
                        {
                            // remove the userId of participants without a match
                            for (ShareParticipant participant : consolidationList)
                            {
                                // Unmatched members lose their id and auth mode; the share id type
                                // becomes 128 if a phone is present, otherwise 4.
                                participant.setUserId(null);
                                participant.setAuthMode(0);
                                participant.setShareIdType(participant.getMdn() != null ? 128 : 4);
                            }

                            // Reset participants join the same batch as newly resolved ones, so a
                            // single save covers both.
                            newParticipantsToReconcile.addAll(consolidationList);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                TagLogger.error("RP-RealTimes", "Consolidate matched results with active participants failed", e);
            }

            if (this.isCancelled())
            {
                return null;
            }

            // save the accumulated participants to the database
            if (!newParticipantsToReconcile.isEmpty())
            {
                // Nothing is saved when no participant changed; after a save, the notification
                // lists every participant in the batch.
                MediaLibrary mediaLibrary = MediaLibrary.getInstance();

                try
                {
                    mediaLibrary.saveEntities(newParticipantsToReconcile, new MediaSaveListener()
                    {
                        @Override
                        public void mediaLibraryDidSave(MediaLibrary ml, Exception error)
                        {
                            // notify
                            MediaLibraryNotification.notifyTertiary(newParticipantsToReconcile, this, null);
                        }
                    });
                }
                catch (Exception e)
                {
                    TagLogger.error("RP-RealTimes", "Consolidate newParticipantsToReconcile failed", e);
                }
            }

            if (this.isCancelled())
            {
                return null;
            }

            // Reached only when no stage saw a cancellation; a cancelled task is reported through
            // onCancelled instead.
            this.notifyCallback(null);
        }
        catch (Exception e)
        {
            // Any exception not caught by the inner handlers ends the task early, and the callback
            // receives it.
            this.notifyCallback(e);
        }

        return null;
    }

    @Override
    protected final void onCancelled(Void result)
    {
        super.onCancelled(result);

        // Cancellation reports null, the same as success, so callers cannot tell the two apart by
        // the argument.
        this.notifyCallback(null);
    }

    private void notifyCallback(Exception ex)
    {
        if (this.callback != null)
        {
            this.callback.onComplete(ex);

            this.callback = null;
        }
    }
}
