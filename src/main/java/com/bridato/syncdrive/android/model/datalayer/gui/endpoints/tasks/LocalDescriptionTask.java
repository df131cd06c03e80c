/*
 * Checks the device's local content for a set of content types in the background, in one of two
 * modes chosen by LocalCheckingType. checkContents returns a Boolean in ONLY_CONTAINS mode and a
 * LocalContentsInfo array in ALL_MEDIA mode. It returns null for an unsupported mode or on
 * failure, with any exception kept in the error field. onPostExecute logs the result and then
 * forwards it to the ListGuiCallback.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.ObjectArray;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

@AutoFactory
public class LocalDescriptionTask extends AsyncTask<Void, Void, Object> {

    private ListGuiCallback<Object> callback;
    private String[] contentTypes;
        /*
         * ONLY_CONTAINS: only verifies the specified contentTypes contain at least one item; return Boolean
         * ALL_MEDIA: get Media counts for all the specified contentTypes; return LocalContentsInfo[]
         */
    public enum LocalCheckingType {
        ONLY_CONTAINS,
        ALL_MEDIA
    }

    private LocalCheckingType checkingType;

    LocalDescriptionChecker checker;
    private Exception error;
    /**
     * True from onPreExecute until the end of onPostExecute; nothing in this class reads it.
     */
    private boolean running;

    public LocalDescriptionTask(@Provided Log log, @Provided LooperUtils looperUtils,
            @Provided LocalDescriptionChecker checker,
            LocalCheckingType checkingType, String[] contentTypes,
            ListGuiCallback<Object> callback) {
        super(log, looperUtils);
        this.checkingType = checkingType;
        this.checker = checker;
        this.contentTypes = contentTypes;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        running = true;
    }

    @Override
    protected Object doInBackground(Void... params) {
        return checkContents();
    }

    private Object checkContents() {
        Object result = null;
        try {
            // Stops at the first type with content: for ["a", "b"] where only "b" has content,
            // both are checked and the result is true. An empty array gives false. A null array
            // throws inside the loop, so the result stays null and the exception is stored.
            if (LocalCheckingType.ONLY_CONTAINS == checkingType) {
                for (String contentType : contentTypes) {
                    if (checker.hasContent(contentType)) {
                        result = true;
                        break;
                    }
                }
                if (result == null) {
                    result = false;
                }
            } else if (LocalCheckingType.ALL_MEDIA == checkingType) {
                if (contentTypes != null && 0 != contentTypes.length) {
                    long start = System.currentTimeMillis();
                    // Entry i holds the info for contentTypes[i], so the caller can match results
                    // to types by index.
                    result = new LocalDescriptionChecker.LocalContentsInfo[contentTypes.length];
                    int index = 0;
                    for (String contentType : contentTypes) {
                        ((LocalDescriptionChecker.LocalContentsInfo[]) result)[index] = checker.getLocalContentsInfo(contentType);
                        ++index;
                    }
                    mLog.verboseFormat("LocalDescriptionTask", "scan all media took: %dms",
                            System.currentTimeMillis() - start);
                } else {
                    // With no content types the result stays null, so the callback gets onError
                    // with a null error.
                    mLog.error("LocalDescriptionTask", "mContentTypes is null or empty");
                }
            } else {
                // Any other checking type, including null, leaves the result null.
                mLog.verboseFormat("LocalDescriptionTask", "not supported type: %s", checkingType);
            }
        } catch (Exception ex) {
            error = ex;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        // Anything that is not a Boolean, including null, is logged through the Object[] branch.
        if (result instanceof Boolean) {
            mLog.verboseFormat("LocalDescriptionTask", "result: %s, mContentType: %s",
                    result, new ObjectArray(contentTypes));
        } else {
            mLog.verboseFormat("LocalDescriptionTask", "result: %s, mContentType: %s",
                    new ObjectArray((Object[]) result), new ObjectArray(contentTypes));
        }
        // A null result always goes to onError, even when no exception was recorded.
        if (callback != null) {
            if (result != null) {
                callback.onResult(result);
            } else {
                callback.onError(error);
            }
        } else {
            mLog.error("LocalDescriptionTask", "callback is null");
        }
        running = false;
    }
}
