/*
 * Checks in the background whether the account has anything to restore and, if so, posts a
 * notification, then reports the outcome to a GUI callback. onPreExecute records the attempt in
 * preferences. doInBackground runs hasRestorableContent. onPostExecute shows the notification and
 * chooses between onResult and onError. The background step and the result step share
 * lastException: a failure caught during the check is kept there and later forwarded to onError.
 * setAlternateNotification must be called before the task finishes for the other notification id
 * to be used.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import android.app.Notification;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.SearchManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.util.sync.mm.ServerMessageStore;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import javax.inject.Inject;
import javax.inject.Provider;

@AutoFactory
public class RestoreNotificationTask extends AbstractRestoreTask {

    private static final String TAG = "RestoreNotificationTask";

    private final GuiCallback<Boolean> callback;
    private final ServerMessageStore serverMessageStore;
    private final Provider<SearchManager> searchManagerProvider;
    private final PreferencesEndPoint preferencesEndPoint;
    /**
     * Set only by the catch in hasRestorableContent on the background thread and read afterwards
     * in onPostExecute; it stays null when the check completes without throwing.
     */
    private Exception lastException;
    private final NotificationUtils notificationUtils;
    private final NotificationCreator notificationCreator;
    /**
     * Defaults to false; only setAlternateNotification changes it, and onPostExecute reads it to
     * choose between the two notification ids.
     */
    private boolean alternateNotification;

    @Inject
    public RestoreNotificationTask(@Provided Log log, @Provided LooperUtils looperUtils,
                                   @Provided ApiConfigManager configManager,
                                   @Provided ServerMessageStore serverMessageStore,
                                   @Provided Provider<SearchManager> searchManagerProvider,
                                   @Provided NotificationCreator notificationCreator,
                                   @Provided PreferencesEndPoint preferencesEndPoint,
                                   @Provided NotificationUtils notificationUtils,
                                   GuiCallback<Boolean> callback) {
        super(log, looperUtils, configManager);
        this.searchManagerProvider = searchManagerProvider;
        this.serverMessageStore = serverMessageStore;
        this.preferencesEndPoint = preferencesEndPoint;
        this.callback = callback;
        this.notificationCreator = notificationCreator;
        this.notificationUtils = notificationUtils;
    }

    @Override
    protected void onPreExecute() {
        // The flag is written before any check runs, so it is set even if the task is later
        // cancelled or the check throws.
        preferencesEndPoint.setBoolean("restore_notif_chk_attempted", true);
    }
    
    @Override
    protected Boolean doInBackground(Void... params) {
        return hasRestorableContent();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // A null result is handled like false, so no notification is posted.
        if (aBoolean != null && aBoolean) {
            mLog.verboseFormat(TAG, "Displaying Restore notification");
            // The same id is used to build the notification and to post it.
            int notificationId = alternateNotification ? 62250 : 20750;
            Notification notification = notificationCreator.createSimpleNotification(notificationId);
            notificationUtils.notifyWithId(notificationId, notification);
        } else {
            if(lastException != null) {
                mLog.verboseFormat(TAG, "Exception: %s", lastException);
            } else {
                mLog.verboseFormat(TAG, "Exception: None");
            }
        }
        if(callback != null) {
            // A caught exception turns the outcome into an error even though a false result
            // exists. onError receives null when the result is null and nothing was caught.
            if(aBoolean != null && lastException == null) {
                callback.onResult(aBoolean);
            } else {
                callback.onError(lastException);
            }
        } else {
            mLog.error(TAG, "callback is null");
        }
    }

    private Boolean hasRestorableContent() {
        // Starts false and is only ever set to true, so the method never returns null. An
        // exception from either lookup is thrown before that check's assignment, so a caught
        // failure returns false.
        Boolean hasRestorableContent = false;
        try {
            // Cancellation is checked before each lookup, so a cancelled task skips the remaining
            // calls and returns false.
            if (!isCancelled()) {
                if (!searchManagerProvider.get().loadSearchResults(null, null).getResults().isEmpty()) {
                    mLog.verboseFormat(TAG, "Found a file, returning true");
                    hasRestorableContent = true;
                }
            }

            // The message store is consulted only when the search found nothing. For example, an
            // empty search with counts of 0 SMS, 0 MMS and 3 calls still yields true.
            if (!isCancelled() && !hasRestorableContent) {
                final MessagesCounts messageSummary = serverMessageStore.getMessagesCounts();
                if (messageSummary != null && (messageSummary.getSms() > 0 || messageSummary.getMms() > 0 ||
                        messageSummary.getCall() > 0)) {
                    hasRestorableContent = true;
                    mLog.verboseFormat(TAG, "Found something in the MessageStore, returning true");
                }
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
            lastException = ex;
        }
        return hasRestorableContent;
    }

    public final void setAlternateNotification(boolean alternateNotification) {
        this.alternateNotification = alternateNotification;
    }
}
