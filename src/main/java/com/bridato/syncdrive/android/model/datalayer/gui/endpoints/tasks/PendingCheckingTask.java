package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.local.LatestMediaLoader;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker;
import com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

/**
 * An AsyncTask which checks whether there are local items pending for any of the enabled
 * sync settings, using LocalMediaScanner and LocalDescriptionChecker.
 */
public class PendingCheckingTask extends AsyncTask {
    private final SyncConfigurationPrefHelper prefHelper;
    private final LocalMediaScanner mediaScanner;
    private final LocalDescriptionChecker descriptionChecker;
    private final ListGuiCallback<Boolean> callback;
    private Exception exception;

    @Override
    protected Object doInBackground(Object[] params) {
        return hasPendingItems();
    }

    @Override
    protected void onPostExecute(Object result) {
        Boolean isPending = (Boolean) result;

        if (callback != null) {
            if (isPending != null) {
                callback.onResult(isPending);
            } else {
                callback.onError(exception);
            }
        } else {
            mLog.error("PendingCheckingTask", "callback is null");
        }
    }

    /**
     * @param log           Instance of {@link Log} to report issues.
     * @param looperUtils   Instance of {@link LooperUtils} to work with UI thread.
     * @param prefHelper    Helper for reading the sync settings.
     * @param mediaScanner  LocalMediaScanner for counting local media files.
     * @param itemsChecker  LocalDescriptionChecker for counting other local contents.
     * @param cb            ListGuiCallback for result notifications.
     */
    public PendingCheckingTask(Log log, LooperUtils looperUtils, SyncConfigurationPrefHelper prefHelper,
                               LocalMediaScanner mediaScanner,
                               LocalDescriptionChecker itemsChecker,
                               ListGuiCallback<Boolean> cb) {
        super(log, looperUtils);
        this.prefHelper = prefHelper;
        this.mediaScanner = mediaScanner;
        this.descriptionChecker = itemsChecker;
        this.callback = cb;
    }

    /**
     * Checks the enabled sync settings in a fixed order and stops querying once one has pending
     * content: pictures, videos, audio, then documents, contacts, call logs and messages. For
     * example, with photos enabled and 3 pictures counted, nothing else is queried and true is
     * returned.
     */
    private Boolean hasPendingItems() {
        boolean has = false;
        if (prefHelper.isSettingEnabled("photos.sync")) {
            // Only the first element of the countMedia array is compared, and any value above zero
            // counts as pending.
            if (mediaScanner.countMedia(LatestMediaLoader.MediaType.PICTURE)[0] > 0) {
                has = true;
            }
        }
        if (!has && prefHelper.isSettingEnabled("videos.sync")) {
            if (mediaScanner.countMedia(LatestMediaLoader.MediaType.VIDEO)[0] > 0) {
                has = true;
            }
        }
        if (!has && prefHelper.isSettingEnabled("music.sync")) {
            if (mediaScanner.countMedia(LatestMediaLoader.MediaType.AUDIO)[0] > 0) {
                has = true;
            }
        }
        // The media counts above sit outside this try, so their exceptions leave doInBackground. A
        // failure in any description check below stores the exception and yields null, which
        // goes through onError.
        try {
            if (!has && prefHelper.isSettingEnabled("document.sync")) {
                LocalDescriptionChecker.LocalContentsInfo info =
                        descriptionChecker.getLocalContentsInfo("DOCUMENT");
                // A null info or a zero count means nothing is pending for that type.
                if (info != null && info.getPendingCount() > 0) {
                    has = true;
                }
            }
            if (!has && prefHelper.isSettingEnabled("contacts.sync")) {
                LocalDescriptionChecker.LocalContentsInfo info =
                        descriptionChecker.getLocalContentsInfo("CONTACTS");
                if (info != null && info.getPendingCount() > 0) {
                    has = true;
                }
            }
            if (!has && prefHelper.isSettingEnabled("calllogs.sync")) {
                LocalDescriptionChecker.LocalContentsInfo info =
                        descriptionChecker.getLocalContentsInfo("CALL_LOGS");
                if (info != null && info.getPendingCount() > 0) {
                    has = true;
                }
            }
            if (!has && prefHelper.isSettingEnabled("messages.sync")) {
                LocalDescriptionChecker.LocalContentsInfo info =
                        descriptionChecker.getLocalContentsInfo("MESSAGES");
                if (info != null && info.getPendingCount() > 0) {
                    has = true;
                }
            }
        } catch (Exception e) {
            exception = e;
            return null;
        }
        return has;
    }
}
