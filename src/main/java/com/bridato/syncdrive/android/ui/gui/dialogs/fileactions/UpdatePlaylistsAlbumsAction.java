/*
 * Runs an update of a playlist or album collection from values passed in a Bundle. execute copies
 * the bundle into fields, then either shows a confirmation dialog whose positive button calls
 * startUpdate (when fromGroup is set) or calls startUpdate at once. startUpdate snapshots the
 * group item's repos list into a static map shared by all instances, replaces the list with the
 * new paths, shows the progress dialog and runs the task built by the task factory with this
 * instance's single callback. On success the callback drops older snapshots and reports the
 * outcome. On error it may restore the repos list from the earliest matching snapshot, and when
 * fromGroup is set it opens a warning screen.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.UpdatePlaylistsAlbumsTaskFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.GroupDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.EmptyAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.model.util.ObjectArray;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DeleteSingleFileDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

@AutoFactory
public class UpdatePlaylistsAlbumsAction implements Constants, FileAction {

    private static final String LOG_TAG = "UpdatePlaylistsAlbumsAction";

    /**
     * Fixed at 10 in the constructor; the shown code reads it only in getType.
     */
    private final int itemLimit;

    /**
     * Read from the bundle; when true the progress dialog receives the result text through
     * setDelayedDismiss, otherwise it is dismissed and the text is shown as a toast.
     */
    private boolean delayedDismissDialog;

    /**
     * New repo paths for the group; while null, startUpdate does nothing at all.
     */
    private String[] reposPath;

    private String adapterType;

    private String collectionName;

    /**
     * Empty or null selects the collection-wide progress text and result message; a value selects
     * the single playlist or album texts.
     */
    private String groupNumber;

    private String itemType;

    /**
     * Together with existingItemCount this picks the plural form, and the difference updated minus
     * existing is reported as the created count.
     */
    private int updatedItemCount;

    private int existingItemCount;

    /**
     * A non-empty name selects the single-item result message instead of the plural one.
     */
    private String updatedItemName;

    private boolean refreshAlways;

    private final Activity activity;

    private final Log log;

    /**
     * The repos list returned by this item is changed in place by startUpdate and by the error
     * restore; it may be null, but the fromGroup branch of execute dereferences it.
     */
    private GroupDescriptionItem groupItem;

    private final DialogFactory dialogFactory;

    private FileActionListener listener;

    private final UpdatePlaylistsAlbumsTaskFactory taskFactory;

    private final ToastFactory toastFactory;

    /**
     * Created in execute before startUpdate can run, so it exists when the update starts or when
     * the callback dismisses it.
     */
    private Dialog progressDialog;

    private Dialog confirmDialog;

    private GuiCallback<String[]> callback;

    private Bundle actionBundle;

    private boolean fromGroup;

    /**
     * Positive-button handler of the confirmation dialog; it starts the update only after the user
     * accepts.
     */
    private DialogInterface.OnClickListener retryListener;

    /**
     * Snapshots of repos lists keyed as itemType_collectionName_groupNumber_creationTime, shared
     * by every instance so that overlapping actions on the same group can tell which snapshot is
     * oldest and whether a newer action exists. Every read and write here synchronizes on the map
     * itself.
     */
    private static final Hashtable<String, List<String>> repoPathCopies = new Hashtable<>();

    // current key of backup, which includes item type, collection name, group number, creation time
    private String currentKey;

    // creation time of this object
    private long creationTime = System.currentTimeMillis();

    // playlist or album list query
    private ListQueryDto listQuery;

    /**
     * Only stores its arguments and builds the callback; nothing runs until execute is called.
     */
    public UpdatePlaylistsAlbumsAction(@Provided Log log, @Provided ToastFactory toastFactory,
                                       @Provided DialogFactory dialogFactory,
                                          @Provided UpdatePlaylistsAlbumsTaskFactory taskFactory,
                                                Activity activity, GroupDescriptionItem groupItem,
                                                            boolean fromGroup) {
        this.log = log;
        this.toastFactory = toastFactory;
        this.dialogFactory = dialogFactory;
        this.taskFactory = taskFactory;
        this.activity = activity;
        this.itemLimit = 10;
        this.groupItem = groupItem;
        this.fromGroup = fromGroup;

        // One callback per action, handed to every task this action creates.
        this.callback = new AbstractGuiCallback<String[]>() {
            @Override
            public boolean onError(Exception e) {
                UpdatePlaylistsAlbumsAction.this.log.verboseWithThrowable(LOG_TAG, "err: %s", e);
                UpdatePlaylistsAlbumsAction.this
                        .dialogFactory.dismissDialog(UpdatePlaylistsAlbumsAction.this.activity,
                                UpdatePlaylistsAlbumsAction.this.progressDialog);
                // restore if necessary
                if (groupItem != null) {
                    // The restore runs only if a snapshot was taken, which makeCopyOfRepos marks
                    // by setting currentKey.
                    List<String> repos = groupItem.getReposPath();
                    if (repos != null && currentKey != null) {
                        // Drops the trailing creation time: for a key "x_y_3_1000" the prefix is
                        // "x_y_3". lastIndexOf is used so underscores inside the collection name
                        // do not shift the cut.
                        String itemTypeWithCollection = currentKey
                                .substring(0, currentKey.lastIndexOf('_'));
                        boolean found = true;
                        // if a newer copy exists, skip the restore; otherwise restore
                        // the repos from the earliest copy with the same prefix.
                        String removeKey;
                        // Starts at this instance's own time and is lowered to the smallest
                        // matching snapshot time found below it.
                        long timestamp = creationTime;
                        synchronized (repoPathCopies) {
                            Iterator<String> iterator = repoPathCopies.keySet().iterator();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                if (key.startsWith(itemTypeWithCollection + "_")) {
                                    long currentTimestamp = Long.parseLong(
                                            key.substring(key.lastIndexOf('_') + 1));
                                    // A matching snapshot newer than this instance means a later
                                    // action has already replaced the list. Restoring would
                                    // overwrite that change, so the restore is skipped.
                                    if (creationTime < currentTimestamp) {
                                        // key from latest backup, ignore
                                        log.verboseFormat(LOG_TAG, "new key, ignore, "
                                                + "currentKey: %s, newKey: %s",
                                                currentKey, key);
                                        found = false;
                                        break;
                                    }
                                    if (timestamp > currentTimestamp) {
                                        timestamp = currentTimestamp;
                                    }
                                }
                            }
                            // Key of the earliest snapshot. For example, with this instance at
                            // 2000 and other snapshots at 1500 and 1800, the list is restored from
                            // "prefix_1500".
                            removeKey = itemTypeWithCollection + "_" + timestamp;
                        }
                        if (found) {
                            UpdatePlaylistsAlbumsAction.this
                                    .log.verboseFormat(LOG_TAG, "restore, key: %s", removeKey);
                            // Locks the same list object that startUpdate locks while it replaces
                            // the contents.
                            synchronized (repos) {
                                repos.clear();
                                repos.addAll(repoPathCopies.get(removeKey));
                                UpdatePlaylistsAlbumsAction.this
                                        .log.verboseFormat(LOG_TAG, "restore, repos.size: %d, " +
                                                        "repos: %s", repos.size(),
                                                new ObjectArray(repos));
                            }
                            // Clears the snapshots that have been used up; newer ones are kept.
                            removeOldCopies();
                        }
                    }
                }
                // The restore above has already happened; if the base callback handles the error,
                // the warning screens below are skipped.
                boolean bRet = super.onError(e);
                if (bRet) {
                    return true;
                } else {
                    // Code "505" is only logged and then falls through to the normal handling.
                    if (e instanceof ModelException && "505"
                            .equals(((ModelException) e).getCode())) {
                        UpdatePlaylistsAlbumsAction.this
                                .log.warn("Update Callback on Error",
                                ((ModelException) e).getCode());
                    }
                    // Warning screens are shown only for group actions. A not-found code gets its
                    // own texts and also cancels the listener; any other error shows the other
                    // texts without notifying the listener.
                    if (fromGroup) {
                        if (e instanceof ModelException &&
                                "err_filenotfound".equals(((ModelException) e).getCode())) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("TITLE", R.string.fd);
                            bundle.putInt("HEAD", R.string.fe);
                            bundle.putInt("BODY", R.string.ff);
                            bundle.putBoolean("SEND_TO_LOCALYTICS", true);

                            Intent intent = new Intent
                                    (UpdatePlaylistsAlbumsAction.this.activity,
                                            WarningActivity.class);
                            intent.putExtras(bundle);
                            UpdatePlaylistsAlbumsAction.this.activity.startActivity(intent);

                            if (UpdatePlaylistsAlbumsAction.this.listener != null) {
                                UpdatePlaylistsAlbumsAction.this
                                        .listener.onActionCancelled(new EmptyAction(null, 5));
                            }
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putInt("TITLE", R.string.rw);
                            bundle.putInt("HEAD", R.string.ru);
                            bundle.putInt("BODY", R.string.rt);
                            bundle.putBoolean("SEND_TO_LOCALYTICS", true);

                            Intent intent = new Intent
                                    (UpdatePlaylistsAlbumsAction.this.activity,
                                            WarningActivity.class);
                            intent.putExtras(bundle);
                            UpdatePlaylistsAlbumsAction.this.activity.startActivity(intent);
                        }
                    }
                    return false;
                }
            }

            @Override
            public void onResult(final String[] result) {
                // remove old copies
                removeOldCopies();

                // The text is chosen in order: a group action gets a fixed text; an empty group
                // number gets the collection text; a non-empty item name gets the single-item
                // text, or a count message (1 updated, 0 created, 1 existing) when
                // existingItemCount is nonzero; otherwise the plural text by updatedItemCount, or
                // a count message. For example, updated 5 with existing 2 reports 3 created.
                if (delayedDismissDialog) {
                    dialogFactory.setDelayedDismiss(activity, progressDialog,
                            fromGroup ? activity.getString(R.string.fR) :
                                    TextUtils.isEmpty(groupNumber) ?
                                            activity.getString(R.string.cN, collectionName) :
                                            !TextUtils.isEmpty(updatedItemName) ?
                                                    // update single item
                                                    existingItemCount == 0 ?
                                                            activity.getString(R.string.ak,
                                                                    updatedItemName,
                                                                    collectionName) :
                                                            buildCountMessage(1, 0, 1,
                                                                    collectionName) :
                                                    // update multiple items
                                                    existingItemCount == 0 ?
                                                            activity.getResources().
                                                                    getQuantityString(
                                                                            R.plurals.a,
                                                                            updatedItemCount,
                                                                            updatedItemCount,
                                                                            collectionName
                                                                    ) :
                                                            buildCountMessage(
                                                                    updatedItemCount,
                                                                    updatedItemCount -
                                                                            existingItemCount,
                                                                    existingItemCount,
                                                                    collectionName)
                            , -1);
                } else {
                    // Same text selection as the delayed branch, shown as a long toast after the
                    // dialog is dismissed.
                    dialogFactory.dismissDialog(activity,
                            progressDialog);
                    toastFactory.makeText(fromGroup ? activity.getString(R.string.fR) :
                            TextUtils.isEmpty(groupNumber) ?
                                    activity.getString(R.string.cN, collectionName) :
                                    !TextUtils.isEmpty(updatedItemName) ?
                                            // update single item
                                            existingItemCount == 0 ?
                                                    activity.getString(R.string.ak,
                                                            updatedItemName,
                                                            collectionName) :
                                                    buildCountMessage(1, 0, 1,
                                                            collectionName) :
                                            // update multiple items
                                            existingItemCount == 0 ?
                                                    activity.getResources().
                                                            getQuantityString(
                                                                    R.plurals.a,
                                                                    updatedItemCount,
                                                                    updatedItemCount,
                                                                    collectionName
                                                            ) :
                                                    buildCountMessage(
                                                            updatedItemCount,
                                                            updatedItemCount -  existingItemCount,
                                                            existingItemCount,
                                                            collectionName),
                            Toast.LENGTH_LONG).show();
                }
                // The listener is told of success only here; errors notify it only in the
                // not-found case.
                if (listener != null) {
                    listener.onActionConfirmed(UpdatePlaylistsAlbumsAction.this);
                }
            }
        };
    }

    /**
     * Entered from execute or from the confirmation button. The snapshot must be taken before the
     * list is cleared, because otherwise the error path would have nothing to restore. listQuery
     * is null unless executeWithQuery set it.
     */
    final void startUpdate() {
        // replace the group's repos with the new ones, then run the update task
        if (reposPath != null) {
            if (groupItem != null) {
                List<String> repos = groupItem.getReposPath();
                if (repos != null) {
                    // make a copy for possible undo operation
                    makeCopyOfRepos(repos);
                    synchronized (repos) {
                        repos.clear();
                        if (reposPath != null) {
                            Collections.addAll(repos, reposPath);
                        }
                    }
                    log.verboseFormat(LOG_TAG, "repos.size: %d, repos: %s",
                            repos.size(), new ObjectArray(repos));
                }
            }
            // An exception from showing the dialog is logged and ignored so that the task still
            // starts.
            try {
                if (progressDialog != null) {
                    progressDialog.show();
                }
            } catch (Exception e) {
                log.verboseWithThrowable(LOG_TAG, "Exc: %s", e);
            }
            taskFactory.
                    create(adapterType, collectionName, groupNumber, itemType, reposPath,
                            listQuery, callback).execute();
        }
    }

    /**
     * Joins two plural strings with a space. The first is chosen by updatedItemCount and formatted
     * with the created and updated counts; the second is chosen by existingItemCount and formatted
     * with that count and the collection name. The parameters shadow the fields of the same names.
     */
    private String buildCountMessage(int updatedItemCount, int createdItemCount,
                                     int existingItemCount, String collectionName) {
        Resources res = activity.getResources();
        return String.format("%s %s",
                res.getQuantityString(R.plurals.c,
                        updatedItemCount, createdItemCount, updatedItemCount),
                res.getQuantityString(R.plurals.b,
                        existingItemCount, existingItemCount, collectionName));
    }

    /**
     * Sets currentKey and stores a separate ArrayList of the current entries. For example,
     * itemType "x", collection "y", group "3" and creationTime 1000 give "x_y_3_1000". A second
     * call from the same instance writes under that same key again.
     */
    private void makeCopyOfRepos(List<String> repos) {
        currentKey = new StringBuilder().append(itemType).append("_")
                .append(collectionName).append("_").append(groupNumber)
                .append("_").append(creationTime).toString();
        log.verboseFormat(LOG_TAG, "makeACopy, key: %s, repos.size: %d",
                currentKey, repos.size());
        synchronized (repoPathCopies) {
            List<String> copyOfRepos = new ArrayList<>(repos);
            repoPathCopies.put(currentKey, copyOfRepos);
        }
    }

    /**
     * Removes every snapshot with this key prefix whose time is at or below this instance's
     * creation time, and keeps newer ones so that a later action can still restore. With this
     * instance at 2000, snapshots at 1500 and 2000 go and one at 2500 stays. It does nothing
     * before a snapshot exists.
     */
    private void removeOldCopies() {
        if (currentKey != null) {
            String itemTypeWithCollection = currentKey.substring(0, currentKey.lastIndexOf('_'));
            synchronized (repoPathCopies) {
                Iterator<String> iterator = repoPathCopies.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (key.startsWith(itemTypeWithCollection + "_")) {
                        long currentTimestamp = Long.parseLong(
                                key.substring(key.lastIndexOf('_') + 1));
                        if (creationTime >= currentTimestamp) {
                            // Removing through the iterator avoids a
                            // ConcurrentModificationException while the key set is being walked.
                            iterator.remove();
                        }
                    }
                }
            }
            log.verboseFormat(LOG_TAG, "after remove, mCopyOfRepoPaths.size: %d",
                    repoPathCopies.size());
        }
    }

    /**
     * The bundle must be non-null; missing keys become null, false or 0. This method always
     * returns true, even when the update still waits for confirmation.
     */
    @Override
    public final boolean execute(Bundle bundle, FileActionListener fileActionListener) {
        this.actionBundle = bundle;
        this.delayedDismissDialog = bundle.getBoolean("delayed_dismiss_dialog");
        this.reposPath = bundle.getStringArray("repos_path");
        this.collectionName = bundle.getString("collection_name");
        this.groupNumber = bundle.getString("group_number");
        this.itemType = bundle.getString("item_type");
        this.updatedItemName = bundle.getString("updated_item_name");
        this.updatedItemCount = bundle.getInt("updated_item_count", 0);
        this.existingItemCount = bundle.getInt("existing_item_count", 0);
        this.refreshAlways = bundle.getBoolean("refresh_always", false);
        this.adapterType = bundle.getString("adapter_type");
        this.listener = fileActionListener;

        if (fromGroup) {
            // ask for confirmation before starting the update
            retryListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startUpdate();
                }
            };

            GroupDescriptionItem groupItem = this.groupItem;
            // Picture and gallery albums use a different title and plural text from other groups.
            boolean isImageGroup = GroupDescriptionItem.GroupDescriptionItemType.PICTURE_ALBUM
                    == groupItem.getGroupDescriptionItemType() ||
                    GroupDescriptionItem.GroupDescriptionItemType.GALLERY_ALBUM
                            == groupItem.getGroupDescriptionItemType();
            String name = this.collectionName;
            Resources res = activity.getResources();
            String confirmMessage = null;

            // With no updated count the single-item dialog is used with quantity 1; otherwise a
            // warning dialog uses the plural for updatedItemCount, and its second button has no
            // listener, so that button does not start the update.
            if (updatedItemCount == 0) {
                DeleteSingleFileDialog alert = new DeleteSingleFileDialog(
                        activity);
                alert.setDialogTitle(isImageGroup ?
                        activity.getString(R.string.dD) :
                        activity.getString(R.string.dE));
                alert.setDialogMessage(res.getQuantityString((isImageGroup ?
                        R.plurals.e : R.plurals.f), 1, name));
                alert.setPositiveListener(retryListener);
                confirmDialog = alert;
            } else {
                confirmMessage = res.getQuantityString((isImageGroup ?
                        R.plurals.e : R.plurals.f), updatedItemCount, name);
                DialogDetails detail = new DialogDetails(
                        activity,
                        DialogDetails.MessageType.WARNING,
                        (isImageGroup ?
                                activity.getString(R.string.dD) :
                                activity.getString(R.string.dE)),
                        confirmMessage,
                        activity.getString(R.string.tY),
                        retryListener,
                        activity.getString(R.string.ju),
                        null);
                confirmDialog = DialogFactory
                        .createAlertDialog(detail);
            }

            confirmDialog.setOwnerActivity(activity);

            // The progress dialog is built before the confirmation is shown so that startUpdate
            // has it ready when the user accepts.
            progressDialog = dialogFactory.
                    createProgressDialog(activity, true,
                            activity.getString(R.string.fS),
                            null);

            confirmDialog.show();
        } else {
            // not from a group: start the update without asking
            if (TextUtils.isEmpty(groupNumber)) {
                progressDialog = dialogFactory.
                        createProgressDialog(activity, true,
                                activity.getString(R.string.ar),
                                null);
            } else {
                // group number is set: a single playlist (album) is updated
                progressDialog = dialogFactory.
                        createProgressDialog(activity, true,
                                activity.getString(R.string.aq),
                                null);
            }
            startUpdate();
        }
        return true;
    }

    /**
     * listQuery has to be stored before execute, because execute can call startUpdate, which
     * passes listQuery to the task, before it returns.
     */
    public final void executeWithQuery(Bundle bundle, ListQueryDto listQuery,
                                 FileActionListener fileActionListener) {
        this.listQuery = listQuery;
        execute(bundle, fileActionListener);
    }

    /**
     * Returns the fixed itemLimit of 10.
     */
    @Override
    public final int getType() {
        return itemLimit;
    }

    @Override
    public final Bundle getArguments() {
        return actionBundle;
    }

    public final boolean isFromGroup() {
        return fromGroup;
    }

    /**
     * A refresh is needed for every group action, or when the bundle asked for one.
     */
    public final boolean isRefreshNeeded() {
        return fromGroup || refreshAlways;
    }

}
