/*
 * Reads address-book email and phone rows into recipient entries grouped by contact key, and
 * matches those addresses in batches through queryMatchedItems. matchRecentContactsIfDue admits at
 * most one run at a time, using lock and inProgress, and only once a day unless forced; it then
 * starts an AddressBookMatchTask thread. The content observer forces a run when the contact row
 * count changes. matchAgainstContacts walks MatchBatcher batches, sleeping between them, and hands
 * the merged matches to the callback through handleResponse. reconcileMatchingResults and
 * consolidateAndReconcileLocalAndDbRecipients turn matches and local edits into ShareParticipant
 * records for MediaLibrary, and sign-in and sign-out toggle the shared cancelled flag.
 */
package com.altarel.IMP.device.cloud;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.ex.chips.RecipientEntry;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceException;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaSaveListener;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.viewcontroller.DeviceHelper;
import com.altarel.IMP.ui.viewcontroller.SharingUtils;
import com.altarel.util.IMPUtil;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * getInstance creates the instance lazily. It owns the cancel flag, the inProgress flag and the
 * single MatchBatcher, so every run admitted through matchRecentContactsIfDue uses the same
 * batcher positions.
 */
public class AddressBookMatcher implements NotificationObserver {
    /**
     * Set on sign-out and cleared on sign-in. matchAgainstContacts reads it between batches and
     * MatchCompletionListener reads it before reconciling; both go through isCancelled under lock.
     */
    private volatile boolean cancelled;
    public interface ContactRequestCallback {
        /**
         * When answer is non-null it holds the merged matches under the key "matched_item".
         * handleResponse passes null for device in every branch.
         */
        void didCompleteContactRequest(final Device device, final HashMap<String, Object> answer, final Exception error);
    }

    public static class ContactsQueries {
        public static final class ContactsDataQuery {
            /**
             * Column order matters: ContactRecord reads these by position, from 0 for the display
             * name through 5 for the display-name source.
             */
            public static final String[] LIST_COLUMNS = {
                    Contacts.DISPLAY_NAME, Data.DATA1, Data.CONTACT_ID, Data._ID, Contacts.PHOTO_THUMBNAIL_URI,
                    Contacts.DISPLAY_NAME_SOURCE
            };

            /**
             * Returns null when the contacts permission is missing, so callers must check for
             * null. The constraint becomes "%constraint%" (for example "ann" becomes "%ann%"), a
             * substring LIKE on both the address and the display name. Rows are ordered by contact
             * id, so the rows of one contact are adjacent; emailOnly limits the result to email
             * rows, and otherwise phone rows are included.
             */
            public static Cursor queryContactsLike(CharSequence constraint, Context context, boolean emailOnly) {
                if (AppContext.getInstance().isPermissionMissing(Manifest.permission.READ_CONTACTS)) {
                    return null;
                }
                final ContentResolver cr = context.getContentResolver();
                final String where = String.format("%%%s%%", constraint);
                if (emailOnly) {
                    return cr.query(Data.CONTENT_URI,
                            LIST_COLUMNS,
                            "(" + Data.MIMETYPE + "=?) AND (" +
                                    Data.DATA1 + " LIKE ? OR " +
                                    Contacts.DISPLAY_NAME + " LIKE ? )",
                            new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, where, where},
                            Data.CONTACT_ID);
                }
                else {
                    return cr.query(Data.CONTENT_URI,
                            LIST_COLUMNS,
                            "(" + Data.MIMETYPE + "=? OR " + Data.MIMETYPE + "=?) AND (" +
                                Data.DATA1 + " LIKE ? OR " + Contacts.DISPLAY_NAME + " LIKE ? )",
                            new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                                    where, where},
                            Data.CONTACT_ID);
                }
            }

            /**
             * Returns every email and phone data row without filtering, ordered by contact id, or
             * null without permission. The address-book observer uses only its row count.
             */
            public static Cursor queryAllContacts(Context context) {
                if (AppContext.getInstance().isPermissionMissing(Manifest.permission.READ_CONTACTS)) {
                    return null;
                }
                final ContentResolver cr = context.getContentResolver();
                return cr.query(Data.CONTENT_URI,
                        LIST_COLUMNS,
                        "(" + Data.MIMETYPE + "=? OR " + Data.MIMETYPE + "=?)",
                        new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE},
                        Data.CONTACT_ID);
            }
        }

        public static final class ContactNameQuery {
            public static final String[] NAME_COLUMNS = {
                    ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
            };

            /**
             * Fetches the structured-name row (given name, family name) for one contact id.
             * Returns null without permission.
             */
            public static Cursor queryNameByContactId(Context context, long value) {
                if (AppContext.getInstance().isPermissionMissing(Manifest.permission.READ_CONTACTS)) {
                    return null;
                }

                String whereClause = Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?";

                return context.getContentResolver().query(Data.CONTENT_URI,
                        NAME_COLUMNS,
                        whereClause,
                        new String[]{String.valueOf(value), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE},
                        null /* Sort order */);
            }
        }
    }

    private static AddressBookMatcher instance;
    /**
     * Subscribing as soon as the single instance exists lets a sign-out cancel a run even if it
     * arrives before any run starts.
     */
    private AddressBookMatcher() {
        registerNotifications();
    }

    public static AddressBookMatcher getInstance() {
        if(instance == null) {
            instance = new AddressBookMatcher();
        }
        return instance;
    }

    private void registerNotifications() {
        NotificationCenter.getInstance().addObserver(this, "cloud.user.did.sign.in");
        NotificationCenter.getInstance().addObserver(this, "cloud.user.did.sign.out");
    }

    @Override
    public void handleNotification(String notificationName, Object observed, Object info) {
        TagLogger.debug("RP-CONTACTS", "handleNotification  ++ notificationName : " + notificationName);
        // Clearing the flag on sign-in keeps an earlier sign-out from stopping later runs. Setting
        // it on sign-out stops matchAgainstContacts before its next batch and makes
        // MatchCompletionListener skip reconciliation.
        if (notificationName.equals("cloud.user.did.sign.in")) {
            // a new session may match again
            setCancelled(false);
        } else if (notificationName.equals("cloud.user.did.sign.out")) {
            //user signed out. Cancel running contact matching.
            cancelMatching();
        }

        TagLogger.debug("RP-CONTACTS", "handleNotification  --");
    }

    private synchronized void cancelMatching() {
        setCancelled(true);
    }

    /**
     * A snapshot of one email or phone row from a ContactsDataQuery cursor, optionally filled in
     * with the contact's given and family names.
     */
    public static class ContactRecord {
        final public String displayName;
        final public String destination;
        final public long contactId;
        final public long dataId;
        final public String photoUri;
        final public int displayNameSource;
        final public String givenName;
        final public String familyName;
        final public boolean realtimesUser;
        final public String key;

        /**
         * Reads the cursor's current row by column position, so cur must sit on a row shaped like
         * LIST_COLUMNS. When matchCapable is true, a second query fetches the names; any failure
         * there is caught and leaves both names empty.
         */
        public ContactRecord(Cursor cur, Context context, boolean matchCapable) {
            String tempGiven = "",
                    tempFamily = "";
            boolean dataLoaded = false;

            displayName = cur.getString(0);
            destination = cur.getString(1);
            contactId = cur.getLong(2);
            dataId = cur.getLong(3);
            photoUri = cur.getString(4);
            displayNameSource = cur.getInt(5);

            if (matchCapable) {
                // querying contact name
                Cursor c = null;
                try {
                    c = ContactsQueries.ContactNameQuery.queryNameByContactId(context, contactId);
                    if (c != null) {
                        // On an empty name cursor the getString calls below throw, so the catch
                        // leaves dataLoaded false and both names empty.
                        c.moveToFirst();
                        tempGiven = c.getString(0);
                        tempFamily = c.getString(1);
                        dataLoaded = true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();

                } finally {
                    if (c != null) {
                        c.close();
                    }

                }
            }

            // Null name columns become empty strings, so givenName and familyName are never null
            // whichever branch runs.
            if (dataLoaded) {
                if (tempGiven == null) {
                    tempGiven = "";
                }
                if (tempFamily == null) {
                    tempFamily = "";
                }
                this.givenName = tempGiven;
                this.familyName = tempFamily;
            } else {
                this.givenName = "";
                this.familyName = "";
            }

            realtimesUser = false;
            // Rows that share a display name share a key. For example, two rows of a contact shown
            // as "Ann Lee" both get the key "Ann Lee", and so would a different contact with that
            // display name. Without a display name the contact id is used, for example "42".
            key = String.valueOf(this.displayName != null ? this.displayName : this.contactId);
        }

        @Override
        public String toString() {
            // A multi-line dump for logs, including the identity hash code.
            String retVal = "\n"+ this.getClass().getName() + ": " + this.hashCode() + " = {\n";
            String tempStr = "Key: " + key + "\n";
            retVal += tempStr;
            tempStr = "ContactID: " + contactId + " (: " + dataId + ")\n";
            retVal += tempStr;
            tempStr = "RT-user: " + realtimesUser + "\n";
            retVal += tempStr;
            tempStr = "FamilyName: " + familyName + "\n";
            retVal += tempStr;
            tempStr = "GivenName: " + givenName + "\n";
            retVal += tempStr;
            tempStr = displayName + "\n";
            retVal += tempStr;
            tempStr = "Destination: " + destination + "\n";
            retVal += tempStr;
            retVal += "}\n";
            return retVal;
        }
    }

    /**
     * One observer serves the whole process. Register and unregister are synchronized on the
     * class, so their check-and-set steps cannot interleave.
     */
    private static AddressBookContentObserver contactObserver;
    /**
     * A second call while an observer is registered does nothing. The listener ignores a change
     * that comes within 2000 ms of the last handled one. Otherwise it forces a run only if the
     * email/phone row count differs from the stored one: with 120 stored and 121 now, the count is
     * saved and a run is forced; with 120 now, nothing happens. Edits that keep the count start no
     * run.
     */
    public static synchronized void registerAddressBookObserver(final Context context) {
        TagLogger.debug("RP-CONTACTS", "registerAddressBookContactObserver: " + contactObserver);

        if (contactObserver == null) {
            contactObserver = new AddressBookContentObserver();
            contactObserver.setOnChangeListener(new Runnable() {
                @Override
                public void run() {
                    try {
                        long now = System.currentTimeMillis();
                        long lastObservedTime = AppConfig.getLong("address.book.onchange.refresh.timestamp", 0L);
                        TagLogger.debug("RP-CONTACTS", "CM.onAddressBookChangeReceived: " + (now - lastObservedTime));

                        //protect against contacts database changing too often.
                        if ((now - lastObservedTime) > 2000) {
                            AppConfig.putLong("address.book.onchange.refresh.timestamp", now);

                            Cursor cursor = ContactsQueries.ContactsDataQuery.queryAllContacts(context);
                            // -1 marks a count that could not be read (missing permission or null
                            // cursor). It always triggers a run and is stored as -1.
                            int contactCount = -1;
                            if (cursor != null) {
                                contactCount = cursor.getCount();
                                cursor.close();
                            }
                            if(contactCount == -1 || contactCount != AppConfig.getLong("address.book.onchange.contacts.count", 0L) ) {
                                AppConfig.putLong("address.book.onchange.contacts.count", contactCount);
                                // force=true skips the 24-hour limit but not the inProgress check,
                                // so a change during a running match starts nothing.
                                AddressBookMatcher.getInstance().matchRecentContactsIfDue(context, true, true);
                            }
                        }
                    } catch(Exception e) {
                        TagLogger.error("RP-CONTACTS", "AddressBookContentObserver onChange failed", e);
                    }
                }
            });

            // Passing true also delivers changes to URIs below the contacts URI.
            context.getContentResolver().registerContentObserver(
                    ContactsContract.Contacts.CONTENT_URI,
                    true,
                    contactObserver);
        }
    }

    /**
     * Does nothing when no observer is registered. Afterwards a new register call creates a fresh
     * observer.
     */
    public static synchronized void unregisterAddressBookObserver(final Context context) {
        TagLogger.debug("RP-CONTACTS", "unregisterAddressBookContactObserver: " + contactObserver);

        if (contactObserver != null) {
            //Unhook the listener before unregistering the observer.
            contactObserver.setOnChangeListener(null);
            context.getContentResolver().unregisterContentObserver(contactObserver);
            contactObserver = null;
        }
    }

    /**
     * Uses the same monitor that matchRecentContactsIfDue and MatchCompletionListener hold while
     * they touch inProgress.
     */
    private void setCancelled(boolean cancelled) {
        synchronized(lock) {
            this.cancelled = cancelled;
        }
    }

    final boolean isCancelled() {
        synchronized(lock) {
            return cancelled;
        }
    }

    // Gives the matching task access to the private consolidation step.
    static void consolidateLocalAndDbRecipients(AddressBookMatcher matcher,
                                                LinkedHashMap<String, LinkedHashSet<RecipientEntry>> recipientsByKey,
                                                HashMap<String, RecipientEntry> emailRecipients,
                                                HashMap<String, RecipientEntry> phoneRecipients,
                                                HashMap<String, RecipientEntry> recipientsByDestination,
                                                HashMap<String, LinkedHashSet<RecipientEntry>> recipientsByName) {
        matcher.consolidateAndReconcileLocalAndDbRecipients(recipientsByKey, emailRecipients, phoneRecipients,
                recipientsByDestination, recipientsByName);
    }

    /**
     * For each entry of the answer's "matched_item" map, maps the matched key back to an address
     * through precisionMap, falling back to the key itself. It then builds a matched participant
     * for that recipient and sibling participants for the other addresses in its key group, and
     * removes all of them from destinationMap. Values must be ContactMatchInfo. An entry that
     * fails, such as a bad cast or an address or key with no entry, is logged and skipped while
     * the rest continue.
     */
    static void reconcileMatchingResults(LinkedHashMap<String, LinkedHashSet<RecipientEntry>> recipientsMap,
                                         HashMap<String, RecipientEntry> destinationMap, HashMap<String, String> precisionMap,
                                         HashMap<String,Object> answer) {
        TagLogger.debug("RP-CONTACTS", "consolidateAndReconcileMatchingResults ++");

        try {
            HashMap<String,Object> matchedMap = (HashMap<String, Object>)answer.get("matched_item");
            Date currentDate = new Date();
            String ownerId = DeviceHelper.getCurrentUserLabel();

            ArrayList<ShareParticipant> participantsToReconcile = new ArrayList<ShareParticipant>();

            if (matchedMap != null) {
                for (Map.Entry<String, Object> entry : matchedMap.entrySet()) {
                    try {
                        String originalAddress = precisionMap.get(entry.getKey());
                        if (originalAddress == null) originalAddress = entry.getKey();

                        ContactMatchInfo cm = (ContactMatchInfo) entry.getValue();

                        RecipientEntry parentRecipient = destinationMap.get(originalAddress);
                        String parentKey = parentRecipient.getKey();

                        // Permissions value 4 has bit 4 set, so createMatchedParticipant keeps the
                        // local address-book names.
                        ShareParticipant matchedParticipant = createMatchedParticipant(parentRecipient, cm, ownerId, currentDate, 4);
                        participantsToReconcile.add(matchedParticipant);

                        //remove this item from our sets
                        destinationMap.remove(originalAddress);

                        //now the related entries with the same key
                        LinkedHashSet<RecipientEntry> entryRecipients = new LinkedHashSet<RecipientEntry>(recipientsMap.get(parentKey));
                        // The copy leaves recipientsMap intact. Removing the parent leaves only
                        // the sibling addresses, and each gets a participant that copies the
                        // matched names and photo.
                        entryRecipients.remove(parentRecipient);
                        for (RecipientEntry recipientEntry : entryRecipients) {
                            participantsToReconcile.add(createSiblingParticipant(recipientEntry, matchedParticipant, ownerId, currentDate, 4));
                            destinationMap.remove(recipientEntry.getDestination());
                        }
                    } catch (Exception e) {
                        TagLogger.debug("RP-CONTACTS", "consolidateAndReconcileMatchingResults failed reading entry: " + entry.getKey());
                        e.printStackTrace();
                    }

                }
            }

            // All collected participants go to MediaLibrary in one call, which is skipped when
            // none were built. It targets the identifier of the first device with flags 8.
            if (participantsToReconcile.size() > 0) {
                TagLogger.debug("RP-CONTACTS", "consolidateAndReconcileMatchingResults participantsToReconcile.size()  : " + participantsToReconcile.size());
                MediaLibrary.getInstance().reconcileShareParticipants(
                        DeviceManager.getInstance().getFirstDeviceWithFlags(8).getIdentifier(),
                        participantsToReconcile,
                        null,
                        null,
                        1024);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        TagLogger.debug("RP-CONTACTS", "consolidateAndReconcileMatchingResults --");
    }

    /**
     * Builds a participant for another address of a contact that has already matched. The shared
     * id and its type come from the sibling's own address: an email is kept as is with type 4, a
     * phone is normalized with type 512. Names, display name and photo are copied from originator.
     * A permissions value of -1 leaves permissions unset.
     */
    public static ShareParticipant createSiblingParticipant(RecipientEntry siblingRecipient, ShareParticipant originator, String ownerId, Date currentDate, int permissions) {
        ShareParticipant matchedParticipant = new ShareParticipant();
        String participantAddress = siblingRecipient.getDestination();
        boolean isEmail = siblingRecipient.getDestinationType() == RecipientEntry.DestinationType.EMAIL;

        matchedParticipant.setOwnerID(ownerId);
        matchedParticipant.setFlags(1);
        matchedParticipant.setShareState(1);

        String key = isEmail ? participantAddress : IMPUtil.normalizePhoneDigits(IMPUtil.normalizePhoneNumber(participantAddress));
        matchedParticipant.setSharedId(key);
        matchedParticipant.setShareIdType(isEmail ? 4 : 512);

        matchedParticipant.setFirstName(originator.getFirstName());
        matchedParticipant.setLastName(originator.getLastName());
        matchedParticipant.setDisplayName(originator.getDisplayName());
        matchedParticipant.setImageUrl(originator.getImageUrl());
        matchedParticipant.setLibraryInsertionDate(currentDate);

        if (isEmail) {
            matchedParticipant.setEmail(participantAddress);
        } else {
            matchedParticipant.setMdn(participantAddress);
        }

        if (permissions != -1) {
            matchedParticipant.setPermissions(permissions);
        }
        return matchedParticipant;
    }

    /**
     * The shared id comes from the match's destination, normalized when the parent is a phone. The
     * stored email or MDN is the parent's own address as written in the address book.
     */
    public static ShareParticipant createMatchedParticipant(RecipientEntry parentRecipient, ContactMatchInfo cm, String ownerId, Date currentDate, int permissions) {
        ShareParticipant matchedParticipant = new ShareParticipant();
        boolean isEmail = parentRecipient.getDestinationType() == RecipientEntry.DestinationType.EMAIL;

        String matchDestination = cm.getDestination();

        matchedParticipant.setOwnerID(ownerId);
        matchedParticipant.setFlags(1);
        matchedParticipant.setShareState(1);

        String key = isEmail ? matchDestination : IMPUtil.normalizePhoneDigits(IMPUtil.normalizePhoneNumber(matchDestination));
        matchedParticipant.setSharedId(key);
        matchedParticipant.setShareIdType(isEmail ? 4 : 512);

        if (permissions != -1) {
            matchedParticipant.setPermissions(permissions);
        }

        String preferredGivenName;
        String preferredFamilyName;
        String originalGivenName = parentRecipient.getFirstName();
        String originalFamilyName = parentRecipient.getLastName();
        // With bit 4 set, the local names are used as they are. Otherwise a non-empty local given
        // name brings the local pair; failing that, the match's names are used; and if the given
        // name is still empty, the display name becomes the given name with an empty family name.
        // Example with permissions 0: local given "" and match "Ann"/"Lee" gives Ann/Lee; if both
        // are empty, the result is displayName/"".
        if ((permissions & 4) != 0) {
            preferredGivenName = originalGivenName;
            preferredFamilyName = originalFamilyName;
        } else {
            preferredGivenName = cm.getGivenName();
            preferredFamilyName = cm.getFamilyName();
            //prefer the local address book names when there are any
            if (IMPUtil.isNonEmpty(originalGivenName)) {
                preferredGivenName = originalGivenName;
                preferredFamilyName = originalFamilyName;
            }

            if (!IMPUtil.isNonEmpty(preferredGivenName)) {
                preferredGivenName = parentRecipient.getDisplayName();
                preferredFamilyName = "";
            }
        }
        matchedParticipant.setFirstName(preferredGivenName);
        matchedParticipant.setLastName(preferredFamilyName);

        // Display name, photo and auth mode always come from the match, whatever the permissions.
        matchedParticipant.setDisplayName(cm.getDisplayName());
        URL matchPhoto = new URL(cm.getPhotoUri());
        matchedParticipant.setImageUrl(matchPhoto);

        matchedParticipant.setAuthMode(cm.getSourceType());
        matchedParticipant.setLibraryInsertionDate(currentDate);

        if (isEmail) {
            matchedParticipant.setEmail(parentRecipient.getDestination());
        } else {
            matchedParticipant.setMdn(parentRecipient.getDestination());
        }
        return matchedParticipant;
    }

    /**
     * Turns a CloudResult into exactly one callback call. A non-null value is wrapped as
     * {"matched_item": value}; an error is passed alone; a null result or null value gives
     * all-null arguments, and MatchCompletionListener then reconciles nothing. callback must be
     * non-null.
     */
    private void handleResponse(CloudResult result, ContactRequestCallback callback) {
        if(result !=null) {
            if(result.error == null) {
                HashMap<String, Object> resultHashMap = (HashMap<String, Object>) result.value;
                if(resultHashMap != null) {
                    HashMap<String, Object> answer = new HashMap<String, Object>(1);
                    answer.put("matched_item", resultHashMap);
                    callback.didCompleteContactRequest(null, answer, null);
                } else {
                    callback.didCompleteContactRequest(null, null, null);
                }
            } else {
                callback.didCompleteContactRequest(null, null, result.error);
            }
        } else {
            callback.didCompleteContactRequest(null, null, null);
            TagLogger.debug("RP-CONTACTS", "handleResponse answer is null");
        }
    }

    public void requestContactMatch(final ContactRequestCallback callback, final String[] emails, final String[] phones) {
        if (callback != null) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    callback.didCompleteContactRequest(null, null, null);
                }
            },"getContactsMatch");
            t.start();
        }
    }

    /**
     * The values of the "matched_item" map are cast to this type in reconcileMatchingResults.
     */
    public static class ContactMatchInfo {
        public String getDestination() { return destination;}
        public String getDisplayName() { return displayName;}
        public String getGivenName() { return givenName;}
        public String getFamilyName() { return familyName;}
        public String getPhotoUri() { return photoUri;}
        public int getSourceType() { return sourceType; }

        private String destination;
        private String displayName;
        private String givenName;
        private String familyName;
        private String photoUri;
        private int sourceType;
    }

    private HashMap<String, Object> queryMatchedItems(String[] emails, String[] phones) {
        return null;
    }

    /**
     * Runs the batch loop on the caller's thread and does nothing when callback is null. Each
     * round takes the next batch, queries it, merges its matches into resultHashMap, and sleeps
     * before the next round. Cancellation is checked before each query and before each sleep, and
     * any exception that ends the loop reaches the callback as an error.
     */
    final void matchAgainstContacts(ContactRequestCallback callback, String[] emails, String[] phones) {
        try {
            if (callback != null) {
                // This also rewinds the batcher to the start of both arrays, so every run begins
                // at the first email.
                setPendingCount(emails.length + phones.length);

                HashMap<String, Object> bag = new HashMap<String, Object>();
                HashMap<String, Object> resultHashMap = new HashMap<String, Object>();
                String[][] lists = null;

                do {
                    //a batch that hit the server limit is kept and retried
                    if (lists == null) {
                        lists = matchBatcher.nextBatch(emails, phones);
                    }

                    int batchCount = matchBatcher.getLastBatchCount();
                    // A batch of 0 means nextBatch found nothing left. When a kept batch is
                    // retried, nextBatch is not called, and getLastBatchCount still reports that
                    // batch's size.
                    if (batchCount <= 0 || isCancelled()) {
                        break;
                    }
                    HashMap<String, Object> answer = queryMatchedItems(lists[0], lists[1]);
                    DeviceException deviceException;
                    if (answer != null) {
                        HashMap<String, Object> matchedMap = (HashMap<String, Object>) answer.get("matched_item");
                        if (matchedMap != null && matchedMap.size() > 0) {
                            resultHashMap.putAll(matchedMap);
                        }
                        deviceException = (DeviceException) answer.get("exception");
                    } else {
                        deviceException = null;
                    }
                    // Only a batch without an exception counts as consumed. The first such batch
                    // also records in AppConfig that initial matching has completed.
                    if (deviceException == null) {
                        reportConsumed(batchCount);
                        AppConfig.putBoolean("InitialAddressBookMatchingCompleted", true);
                        lists = null;

                    } else if (deviceException.getMessageType() != 7042900) {
                        // Any message type other than 7042900 ends the run through the outer
                        // catch. Type 7042900 falls through with lists kept, so the same batch is
                        // sent again after the delay.
                        throw deviceException;
                    }

                    // The pause is 2000 ms between batches, or the delay carried by a 7042900
                    // exception.
                    if (pendingCount() > 0 && !isCancelled()) {
                        Thread.sleep(updateRetryDelay(deviceException));
                    }
                } while (pendingCount() > 0 && !isCancelled());

                // Matches from all completed batches are reported together. With no matches, the
                // null result makes handleResponse send all-null arguments.
                handleResponse(resultHashMap.size() > 0 ? new CloudResult(null, resultHashMap) : null, callback);
            }
        } catch(Exception e) {
            e.printStackTrace();
            TagLogger.debug("RP-CONTACTS", "matchAddressBookAgainstContactsinfo exc : " + e.getMessage());
            if (callback != null) {
                handleResponse(new CloudResult(e, null), callback);
            }
        }
    }

    /**
     * The last delay chosen by updateRetryDelay, in milliseconds.
     */
    long retryDelayMs = 2000;
    // the server reports the wait time in seconds as the exception message
    private long updateRetryDelay(DeviceException exc) {
        try {
            if (exc != null && exc.getMessageType() == 7042900) {
                retryDelayMs = Long.valueOf(exc.getMessage()) * 1000;
            } else {
                retryDelayMs = 2000;
            }
        } catch(Exception ex) {
            retryDelayMs = 2000;
        }
        return retryDelayMs;
    }

    private void reportConsumed(int batchCount) {
        matchBatcher.consumeBatch(batchCount);
    }

    private int pendingCount() {
        return matchBatcher.getPendingCount();
    }

    private void setPendingCount(int pendingCount) {
        matchBatcher.setPendingCount(pendingCount);
    }

    /**
     * Cuts the email and phone arrays into batches of at most batchSize addresses, taking emails
     * first and then filling the rest of a batch with phones. firstIndex and secondIndex hold the
     * last index already handed out, -1 before any. pendingCount counts addresses not yet
     * confirmed by consumeBatch.
     */
    private class MatchBatcher {
        private int firstIndex;
        private int secondIndex;
        private int lastBatchCount;
        private int pendingCount;
        private int batchSize;

        /**
         * reset zeroes batchSize, so it must run before the assignment. A later reset leaves
         * batchSize at 0, and nextBatch then returns null.
         */
        public MatchBatcher(int batchSize) {
            reset();
            this.batchSize = batchSize;
        }

        public MatchBatcher() {
            this(50);
        }

        public void reset() {
            firstIndex = -1;
            secondIndex = -1;
            lastBatchCount = 0;
            batchSize = 0;
            pendingCount = 0;
        }

        public int getLastBatchCount() {
            return lastBatchCount;
        }

        public int getPendingCount() {
            return pendingCount;
        }

        /**
         * Also rewinds both positions so the next nextBatch starts at index 0 of each array.
         * pendingCount is set by the caller, not derived from the arrays.
         */
        private void setPendingCount(int pendingCount) {
            this.pendingCount = pendingCount;

            this.firstIndex = -1;
            this.secondIndex = -1;
        }

        private void consumeBatch(int batchCount) {
            // Never goes below zero: 20 pending minus a batch of 50 gives 0.
            pendingCount = Math.max(0, pendingCount - batchCount);
        }

        /**
         * Example with batchSize 50, 30 emails and 40 phones: the first call takes emails 0–29 and
         * phones 0–19 (50 in all); the second takes phones 20–39 (20); the third finds nothing,
         * sets lastBatchCount to 0 and returns null. A slot of the returned pair is null when its
         * list gave nothing.
         */
        private String[][] nextBatch(String[] emails, String[] phones) {
            String[] firstList = null;
            int currentBatchSize = 0;
            if (emails != null && emails.length > 0) {
                int maxIndex = emails.length - 1;
                if (firstIndex < maxIndex) {
                    // maxIndex - firstIndex is the number of emails left: 29 - (-1) = 30.
                    currentBatchSize = Math.min(batchSize, maxIndex - firstIndex);
                    firstList = new String[currentBatchSize];
                    for (int i = 0; i < currentBatchSize; ++i) {
                        firstList[i] = emails[firstIndex + 1 + i];
                    }
                    firstIndex += currentBatchSize;
                }
            }

            String[] secondList = null;
            // Phones are read only when the emails left room in this batch.
            if (currentBatchSize < batchSize && phones != null && phones.length > 0) {
                int maxIndex = phones.length - 1;
                if (secondIndex < maxIndex) {
                    int secondCount = Math.min(batchSize - currentBatchSize, maxIndex - secondIndex);
                    secondList = new String[secondCount];
                    for (int i = 0; i < secondCount; ++i) {
                        secondList[i] = phones[secondIndex + 1 + i];
                    }
                    secondIndex += secondCount;
                    currentBatchSize += secondCount;
                }
            }

            String[][] retVal = (currentBatchSize > 0) ? new String[][]{firstList, secondList} : null;

            this.lastBatchCount = currentBatchSize;
            return retVal;
        }
    }
    /**
     * One batcher per matcher; every matchAgainstContacts call shares its positions and pending
     * count.
     */
    MatchBatcher matchBatcher = new MatchBatcher();

    /**
     * The entry point without force, so it is held to the 24-hour limit.
     */
    public void matchRecentContacts(final Context context, final boolean updateExisting) {
        matchRecentContactsIfDue(context, updateExisting, false);
    }

    /**
     * Set when a run is admitted and cleared by MatchCompletionListener, always under lock.
     */
    volatile boolean inProgress;
    Object lock = new Object();
    /**
     * The check and both updates happen together under lock, so concurrent callers start at most
     * one thread. The timestamp is stored when a run is admitted, not when it ends, so even a run
     * that fails blocks calls without force for 24 hours (86,400,000 ms). force skips only the
     * time check; a running match still makes the call return.
     */
    public void matchRecentContactsIfDue(final Context context, final boolean updateExisting, boolean force) {
        synchronized (lock) {
            if (inProgress) {
                return;
            }

            long lastRequestTimeStamp = AppConfig.getLong("recent.contacts.request.time.stamp", 0L);
            long now = System.currentTimeMillis();

            if (!force && (now - lastRequestTimeStamp) < 24 * 60 * 60 * 1000) { //Once every 24hrs
                return;
            }
            AppConfig.putLong("recent.contacts.request.time.stamp", now);
            inProgress = true;
        }

        // The thread starts outside the lock; inProgress is already true, so no other caller can
        // get this far in the meantime.
        startMatchThread(context, updateExisting);
    }

    /**
     * assignUserApproved receives the caller's updateExisting value.
     */
    private void startMatchThread(final Context context, final boolean assignUserApproved) {
        new Thread(new AddressBookMatchTask(this, context, assignUserApproved), "matchAddressBookAgainstContactsInfo").start();
    }

    //Reconcile the library's share participants with the local address book and drop already known recipients from the maps.
    private void consolidateAndReconcileLocalAndDbRecipients(LinkedHashMap<String, LinkedHashSet<RecipientEntry>> recipientsByKey,
                                                             HashMap<String, RecipientEntry> emailRecipients,
                                                             HashMap<String, RecipientEntry> phoneRecipients,
                                                             HashMap<String, RecipientEntry> recipientsByDestination,
                                                             HashMap<String, LinkedHashSet<RecipientEntry>> recipientsByName) {
        // First pass: syncs each stored participant with the address book and queues updates and
        // deletions. Second pass: fetches the participant list again and removes from all maps
        // every address of the contacts it finds, so they are not sent for matching.
        List<ShareParticipant> shareParticipants = SharingUtils.getSharedParticipants();
        List<ShareParticipant> participantsToDelete = new ArrayList<ShareParticipant>();
        List<ShareParticipant> participantsToUpdate = new ArrayList<ShareParticipant>();

        for (ShareParticipant participant : shareParticipants) {
            try {
                // An email, when present, takes precedence over the MDN as the lookup address.
                String destination = participant.getMdn();
                String email = participant.getEmail();
                if (email != null) {
                    destination = email;
                }
                String firstName = participant.getFirstName();
                String lastName = participant.getLastName();
                // The name key is first name plus last name joined with no separator, the same
                // form addContactEntryByName uses for recipientsByName.
                LinkedHashSet<RecipientEntry> sameNameRecipients = recipientsByName.get(firstName + lastName);
                RecipientEntry recipientEntry = recipientsByDestination.get(destination);
                if (recipientEntry == null) {
                    //address is no longer in the address book; try to find the contact by name
                    if (!participant.isAddressBookContact() || sameNameRecipients == null || sameNameRecipients.isEmpty()) {
                        // A participant not flagged as an address-book contact, or whose name has
                        // no local recipients, is deleted.
                        participantsToDelete.add(participant);
                        continue;
                    }
                    // The first recipient of the same-name group supplies the new address. It is
                    // stored as an MDN when it looks like a phone number, otherwise as an email.
                    recipientEntry = sameNameRecipients.iterator().next();
                    String localDestination = recipientEntry.getDestination();
                    if (IMPUtil.isPhoneNumber(localDestination)) {
                        participant.setMdn(localDestination);
                    } else {
                        participant.setEmail(localDestination);
                    }
                    participantsToUpdate.add(participant);
                }

                String localFirstName = recipientEntry.getFirstName();
                String localLastName = recipientEntry.getLastName();
                // Participants whose names already match the local ones need no update;
                // StringUtils.equals treats two nulls as equal.
                if (StringUtils.equals(localFirstName, firstName) && StringUtils.equals(localLastName, lastName)) {
                    continue;
                }
                //always set the correct names.
                participant.setFirstName(localFirstName);
                participant.setLastName(localLastName);
                // A participant already queued because its address changed is not added a second
                // time.
                if (!participantsToUpdate.contains(participant)) {
                    participantsToUpdate.add(participant);
                }
            } catch(Exception e) {
                TagLogger.error("RP-CONTACTS", "consolidateLocalAddressBookAndDBRecipients - failed to consolidate contact", e);
            }
        }

        // Updates are saved before deletions are reconciled, and each step has its own catch so a
        // failure in one does not skip the other.
        if (!participantsToUpdate.isEmpty()) {
            try {
                MediaLibrary.getInstance().saveEntities(participantsToUpdate, (MediaSaveListener) null);
            } catch(Exception e) {
                TagLogger.error("RP-CONTACTS", "consolidateLocalAddressBookAndDBRecipients - failed to update contacts", e);
            }
        }

        if (!participantsToDelete.isEmpty()) {
            try {
                // The full participant list is passed together with the subset to delete.
                MediaLibrary.getInstance().reconcileShareParticipants(
                        DeviceManager.getInstance().getFirstDeviceWithFlags(8).getIdentifier(),
                        shareParticipants,
                        participantsToDelete,
                        null,
                        1024);
            } catch(Exception e) {
                TagLogger.error("RP-CONTACTS", "consolidateLocalAddressBookAndDBRecipients - failed to delete contacts", e);
            }
        }

        for (ShareParticipant participant : SharingUtils.getSharedParticipants()) {
            try {
                boolean hasDisplayName = participant.getDisplayName() != null;
                boolean isAddressBookContact = participant.isAddressBookContact();
                // Participants with neither a display name nor the address-book flag leave the
                // maps untouched.
                if (!hasDisplayName && !isAddressBookContact) {
                    continue;
                }
                String destination = participant.getMdn();
                String email = participant.getEmail();
                if (email != null) {
                    destination = email;
                }
                RecipientEntry recipientEntry = recipientsByDestination.get(destination);
                if (recipientEntry != null) {
                    //drop all addresses of this contact, the library already knows them
                    LinkedHashSet<RecipientEntry> siblings = recipientsByKey.remove(recipientEntry.getKey());
                    if (siblings != null) {
                        for (RecipientEntry sibling : siblings) {
                            String siblingDestination = sibling.getDestination();
                            if (sibling.getDestinationType() == RecipientEntry.DestinationType.EMAIL) {
                                emailRecipients.remove(siblingDestination);
                            } else {
                                phoneRecipients.remove(siblingDestination);
                            }
                            recipientsByDestination.remove(siblingDestination);
                        }
                        // When addContactEntryByName built the maps, this set is also the value
                        // stored in recipientsByName, so clearing it empties that name's entry
                        // too.
                        siblings.clear();
                    }
                }
            } catch (Exception e) {
                TagLogger.error("RP-CONTACTS", "consolidateLocalAddressBookAndDBRecipients - failed to consolidate matched contact", e);
            }
        }
    }

    /**
     * Adds one row unless its address was already seen. Duplicates are detected on the normalized
     * form (emails as is, phones through normalizePhoneNumber then normalizePhoneDigits) using
     * duplicateAddresses, while the three lookup maps are keyed by the address as written. Rows
     * that share entry.key join one ordered group. A group whose first entry is a realtimes user
     * takes no more addresses, though the maps still receive the row.
     */
    public static void addContactEntry(ContactRecord entry, LinkedHashMap<String, LinkedHashSet<RecipientEntry>> recipients, Set<String> duplicateAddresses, HashMap<String, RecipientEntry> mapByEmails, HashMap<String, RecipientEntry> mapByPhones, HashMap<String, RecipientEntry> mapByDestination) {
        RecipientEntry recipientEntry = RecipientEntry.constructAddressBookEntry(entry.displayName, entry.givenName, entry.familyName, entry.destination, entry.contactId, entry.dataId, entry.photoUri, entry.realtimesUser);

        String destination;
        String destinationOriginal = recipientEntry.getDestination();
        boolean isEmail = recipientEntry.getDestinationType() == RecipientEntry.DestinationType.EMAIL;
        if (isEmail) {
            destination = destinationOriginal;
        } else {
            destination = IMPUtil.normalizePhoneNumber(destinationOriginal);
            destination = IMPUtil.normalizePhoneDigits(destination);
        }

        if (!duplicateAddresses.contains(destination)) {
            duplicateAddresses.add(destination);

            LinkedHashSet<RecipientEntry> existingRecipients = recipients.get(entry.key);
            if (existingRecipients != null) {
                RecipientEntry firstEntry = existingRecipients.iterator().next();
                if(!firstEntry.isRealtimesUser()) {
                    existingRecipients.add(recipientEntry);
                }
            } else {
                LinkedHashSet<RecipientEntry> newFullAddresses = new LinkedHashSet<RecipientEntry>();
                newFullAddresses.add(recipientEntry);
                recipients.put(entry.key, newFullAddresses);
            }

            if (recipientEntry.getDestinationType() == RecipientEntry.DestinationType.EMAIL) {
                mapByEmails.put(destinationOriginal, recipientEntry);
            } else {
                mapByPhones.put(destinationOriginal, recipientEntry);
            }

            mapByDestination.put(destinationOriginal, recipientEntry);
        }
    }

    //like addContactEntry, without the duplicate check, and also indexes the recipients by name
    static void addContactEntryByName(ContactRecord entry, LinkedHashMap<String, LinkedHashSet<RecipientEntry>> recipients, HashMap<String, RecipientEntry> mapByEmails, HashMap<String, RecipientEntry> mapByPhones, HashMap<String, RecipientEntry> mapByDestination, HashMap<String, LinkedHashSet<RecipientEntry>> mapByName) {
        RecipientEntry recipientEntry = RecipientEntry.constructAddressBookEntry(entry.displayName, entry.givenName, entry.familyName, entry.destination, entry.contactId, entry.dataId, entry.photoUri, entry.realtimesUser);

        String destinationOriginal = recipientEntry.getDestination();
        LinkedHashSet<RecipientEntry> existingRecipients = recipients.get(entry.key);
        if (existingRecipients != null) {
            RecipientEntry firstEntry = existingRecipients.iterator().next();
            if(!firstEntry.isRealtimesUser()) {
                existingRecipients.add(recipientEntry);
            }
        } else {
            existingRecipients = new LinkedHashSet<RecipientEntry>();
            existingRecipients.add(recipientEntry);
            recipients.put(entry.key, existingRecipients);
        }

        if (recipientEntry.getDestinationType() == RecipientEntry.DestinationType.EMAIL) {
            mapByEmails.put(destinationOriginal, recipientEntry);
        } else {
            mapByPhones.put(destinationOriginal, recipientEntry);
        }

        // The group set itself is stored, not a copy, so later rows added to the group also appear
        // under this name. Each row maps its own first and last name to its group.
        mapByName.put(recipientEntry.getFirstName() + recipientEntry.getLastName(), existingRecipients);
        mapByDestination.put(destinationOriginal, recipientEntry);
    }
}
