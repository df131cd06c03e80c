/*
 * Deletes one item, a query's items or a list of items on a background thread through
 * FileController, then reports the outcome in onPostExecute. deleteItems collects results in a
 * Bundle with a "success" sub-bundle of deleted Paths keyed by file name and an "error" sub-bundle
 * of exceptions under the same keys. Each constructor fixes the mode: a single item or a query
 * reports a Path to a GuiCallback<Path>, while a list (multiDelete) reports the whole Bundle.
 * onPreExecute links the task to the callback, and deleteItems removes that link when background
 * work starts.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import android.os.Bundle;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.DeleteGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.workers.FileController;
import com.bridato.syncdrive.android.model.workers.FileControllerImpl;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DeleteAsyncTask extends AsyncTask implements Constants {
    private final FileController fileController;
    private final GuiCallback<Path> pathCallback;
    private final GuiCallback<Bundle> bundleCallback;
    private final boolean multiDelete;
    private final ArrayList<ItemQueryDto> queryItems;
    /**
     * Set only by the query constructor; when it is set, queryItems is empty.
     */
    private QueryDto query;

    /**
     * Sent to the bundle callback when a multi-delete has no successes; it carries the first
     * failure as cause and the full result Bundle.
     */
    public static class MultiDeleteException extends ModelException {

        private static final long serialVersionUID = 2073112478742154145L;
        private final Bundle mBundle;

        /**
         * Creates and initializes a <code>MultiDeleteException</code> with the specified root cause.
         *
         * @param cause
         *            {@link java.lang.Exception Exception} that caused the exception.
         * @param bundle
         *            the result bundle of the delete operation.
         */
        public MultiDeleteException(Exception cause, Bundle bundle) {
            super(cause);
            mBundle = bundle;
        }

    }

    @Override
    protected void onPostExecute(Object result) {
        Bundle bResult = (Bundle) result;

        Bundle successBundle = bResult.getBundle("success");
        int successCount = (null == successBundle) ? 0 : successBundle.size();

        Bundle errorBundle = bResult.getBundle("error");
        int errorCount = (null == errorBundle) ? 0 : errorBundle.size();

        if (!multiDelete) {
            if (null != pathCallback) {
                DeleteGuiCallback cb;
                // Only a DeleteGuiCallback also receives the success Bundle; any other callback
                // gets just the Path.
                if (pathCallback instanceof DeleteGuiCallback) {
                    cb = (DeleteGuiCallback) pathCallback;
                } else {
                    cb = null;
                }
                // Any error takes precedence. A query delete stores an Exception as its error
                // value as well.
                if (errorCount > 0) {
                    Exception ex = DeleteAsyncTask.findException(errorBundle);
                    pathCallback.onError(ex);
                } else {
                    // The first success key's value is taken as the Path, and a single-item delete
                    // has at most one. An empty success bundle, as when deleteFile returned null,
                    // gives null.
                    if (null == query) {
                        Iterator<String> it = successBundle.keySet().iterator();
                        Path p = null;
                        if (it.hasNext()) {
                            p = (Path) successBundle.getSerializable(it.next());
                        }

                        if (null != cb) {
                            cb.onResultWithBundle(p, successBundle);
                        } else {
                            pathCallback.onResult(p);
                        }
                    } else {
                        // A query delete's success values are a placeholder string and a hash-code
                        // list, not Paths, so null is passed; the hash codes reach only a
                        // DeleteGuiCallback, through the Bundle.
                        if (null != cb) {
                            cb.onResultWithBundle(null, successBundle);
                        } else {
                            pathCallback.onResult((Path) null);
                        }
                    }
                }
            }
        } else {
            if (null != bundleCallback) {
                // Partial success counts as success: with 2 of 3 items deleted and 1 failed, the
                // whole Bundle goes to onResult and the caller reads both sub-bundles.
                if (successCount == 0 && errorCount > 0) {
                    // complete failure
                    Exception ex = DeleteAsyncTask.findException(errorBundle);
                    if (null != ex) {
                        bundleCallback.onError(new MultiDeleteException(ex, bResult));
                    } else {
                        bundleCallback.onError(new ModelException("err_generic"));
                    }
                } else {
                    bundleCallback.onResult(bResult);
                }
            }
        }
    }

    /**
     * Single-item mode; queryItems holds exactly this item.
     */
    public DeleteAsyncTask(Log log, LooperUtils looperUtils, FileController fileController, ItemQueryDto queryItem, GuiCallback<Path>
            callback) {
        super(log, looperUtils);
        this.fileController = fileController;
        this.pathCallback = callback;
        this.bundleCallback = null;
        this.multiDelete = false;
        this.queryItems = new ArrayList<>();
        queryItems.add(queryItem);
    }

    /**
     * Query mode. Query deletion runs only when fileController is a FileControllerImpl; otherwise
     * the empty queryItems list falls through to the deleteFiles branch.
     */
    public DeleteAsyncTask(Log log, LooperUtils looperUtils, FileController fileController, QueryDto queryItem, GuiCallback<Path>
            callback) {
        super(log, looperUtils);
        this.fileController = fileController;
        this.pathCallback = callback;
        this.bundleCallback = null;
        this.multiDelete = false;
        this.queryItems = new ArrayList<>();
        //The query field is used in deleteItems() instead of the queryItems list in this case.
        this.query = queryItem;
    }

    /**
     * Multi mode. The list is kept as given, and a one-element list still goes through the
     * single-item deleteFile path.
     */
    public DeleteAsyncTask(Log log, LooperUtils looperUtils, FileController fileController, ArrayList<ItemQueryDto> queryItems,
            GuiCallback<Bundle> callback) {
        super(log, looperUtils);
        this.fileController = fileController;
        this.queryItems = queryItems;

        this.bundleCallback = callback;
        this.pathCallback = null;

        this.multiDelete = true;
    }

    @Override
    protected void onPreExecute() {
        if (null != pathCallback) {
            pathCallback.setTask(this);
        } else if (null != bundleCallback) {
            bundleCallback.setTask(this);
        }
    }

    @Override
    protected Object doInBackground(Object... arg0) {
        return deleteItems();
    }

    private Bundle deleteItems() {
        Bundle bResult = new Bundle();
        Bundle bExceptions = new Bundle();
        Bundle success = new Bundle();

        if (null != pathCallback) {
            pathCallback.setTask(null);
        } else if (null != bundleCallback) {
            bundleCallback.setTask(null);
        }
        if (query != null && fileController instanceof FileControllerImpl) {
            try {
                FileControllerImpl fcImpl = (FileControllerImpl) fileController;
                mLog.verboseFormat("DeleteAsyncTask", "About to delete %s", query.toString());
                // Deletes the query's items and collects their hash codes
                boolean isDeleted;
                ArrayList<Integer> hashCodes = new ArrayList<>();
                // collectSongIds fills hashCodes, and its return value decides success; the
                // placeholder key "0" and the list both go into the success bundle.
                isDeleted = fcImpl.collectSongIds(query, hashCodes);
                mLog.verboseFormat("DeleteAsyncTask", "Deleted = %b, hashCodes.size()=%d", isDeleted, hashCodes.size());
                if (isDeleted) {
                    success.putSerializable("0", "0");
                    success.putIntegerArrayList("song_items_hashcodes", hashCodes);
                } else {
                    mLog.verboseFormat("DeleteAsyncTask", "Could not delete %s", query);
                    // A false return is recorded as a generic ModelException under key "0", so
                    // onPostExecute reports it through onError.
                    bExceptions.putSerializable("0", new ModelException("err_generic"));
                }
            } catch (ModelException e) {
                mLog.verboseFormat("DeleteAsyncTask", "Could not delete %s: code=%s, message=%s", query, e.getCode(), e.getMessage());
                bExceptions.putSerializable("0", e);
            }
        } else if (1 == queryItems.size()) {
            ItemQueryDto queryItem = queryItems.get(0);
            try {
                mLog.verboseFormat("DeleteAsyncTask", "About to delete %s", queryItem.getPath());
                Path p;
                p = fileController.deleteFile(queryItem);
                mLog.verboseFormat("DeleteAsyncTask", "Deleted %s", p);
                // A null Path records neither success nor error, and the Path callback then
                // receives onResult(null).
                if (null != p) {
                    success.putSerializable(p.getFileName(), p);
                }
            } catch (ModelException e) {
                Path p = queryItem.getPath();
                mLog.verboseFormat("DeleteAsyncTask", "Could not delete %s: code=%s, message=%s", p, e.getCode(), e.getMessage());
                // Without a path the failure is recorded under the key "0".
                bExceptions.putSerializable((null != p) ? p.getFileName() : "0", e);
            }
        } else {
            try {
                List<Path> lResult;
                lResult = fileController.deleteFiles(queryItems);

                if (null != lResult) {
                    for (Path p : lResult) {
                        success.putSerializable(p.getFileName(), p);
                    }
                }
            } catch (ModelException e) {
                // One exception from deleteFiles fails every item. It is stored under each item's
                // file name, and items without a path all share the key "0". Example: 3 named
                // items give 3 error entries and 0 successes, reported as a MultiDeleteException.
                for (ItemQueryDto qi : queryItems) {
                    bExceptions.putSerializable((null != qi.getPath()) ? qi.getPath().getFileName() : "0", e);
                }
            }
        }
        bResult.putBundle("success", success);
        bResult.putBundle("error", bExceptions);
        return bResult;
    }

    /**
     * Returns the first Exception value in key-set iteration order, or null when there is none;
     * other entries are ignored.
     */
    private static Exception findException(Bundle bExceptions) {
        Exception ex = null;
        Serializable obj;

        Set<String> keySet = bExceptions.keySet();
        for (String key : keySet) {
            obj = bExceptions.getSerializable(key);
            if (obj instanceof Exception) {
                ex = (Exception) obj;
                break;
            }
        }
        return ex;
    }
}
