/*
 * Asks the user to confirm deleting cloud items, sends the delete through RemoteDataEndPoint once
 * they confirm, and reports the outcome. execute reads a Bundle and handles either one path (key
 * "path") or a list of FileMetadata under "myfiles_serializable". executeWithQuery instead deletes
 * whatever a QueryDto selects. Both entry points build a confirm dialog, a progress dialog and a
 * result callback, store them in fields and show the dialog; the shared onClickListener later
 * picks the request from those fields. On success the callbacks dismiss the progress dialog, track
 * an analytics event, notify the FileActionListener and run the storage meter task; on error they
 * launch WarningActivity with a message bundle.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.Usage;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.DeleteGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.StorageMeterTask;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.StorageMeterTaskFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.SongGroupsQueryDto;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.EmptyAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.model.util.StorageUpgradeNotificationUtil;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DeleteSingleFileDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;

import java.io.Serializable;
import java.util.ArrayList;

@AutoFactory
public class DeleteFileAction implements Constants, FileAction {

    final Log log;

    final Activity activity;

    /**
     * Set by each entry point just before its dialog is shown; every callback checks it for null
     * before notifying.
     */
    FileActionListener listener;

    private final RemoteDataEndPoint remoteDataEndPoint;

    /**
     * Serves single-path and query deletes; the list branch of execute nulls it, so retry then
     * falls through to bundleCallback.
     */
    private DeleteGuiCallback deleteCallback;

    /**
     * Serves list deletes; its result Bundle carries "success" and "error" sub-bundles that
     * onDeleteResult counts.
     */
    private GuiCallback<Bundle> bundleCallback;

    /**
     * Replaced by each entry point and shown only after the user confirms; success and error paths
     * dismiss it through dialogFactory.
     */
    Dialog progressDialog;

    final DialogFactory dialogFactory;

    private final ToastFactory toastFactory;

    private final StorageMeterTaskFactory storageMeterTaskFactory;

    private final StorageUpgradeNotificationUtil storageUpgradeNotificationUtil;

    /**
     * Created once in the constructor and executed after each successful delete.
     */
    private StorageMeterTask storageMeterTask;

    private Dialog deleteDialog;

    /**
     * The same Bundle object the caller passed in, so onDeleteResult's writes to it are visible to
     * the caller.
     */
    private Bundle args;

    private Appenrich appenrich;

    /**
     * Filled only on the list branch of execute; it is replaced only when "myfiles_serializable"
     * holds an ArrayList.
     */
    private ArrayList<ItemQueryDto> items;

    /**
     * True when args contain "myfiles_serializable". It selects the list branch on confirm and the
     * list body text in "err_filenotfound" warnings.
     */
    boolean multipleFiles;

    /**
     * Read from "delayed_dismiss_dialog". When true, success hands dismissal and the message to
     * setDelayedDismiss instead of dismissing at once and showing a toast.
     */
    private boolean delayedDismiss;

    /**
     * Set to 1 in the constructor and returned by getType.
     */
    private final int actionType;

    /**
     * Read from args by execute; restoreSongItems only fills it from a result bundle when it is
     * still null or empty.
     */
    private ArrayList<Integer> songItemsHashCodes;

    private DialogInterface.OnClickListener onClickListener;

    /**
     * Set only on the single branch of execute; executeWithQuery leaves it as it was, which is
     * harmless because onClickListener tests query first.
     */
    private Path path;

    QueryDto query;

    /**
     * Stores the collaborators, builds the shared confirm listener and creates the storage meter
     * task that every successful delete reuses.
     */
    public DeleteFileAction(@Provided Log log,
                            @Provided StorageMeterTaskFactory storageMeterTaskFactory,
                            @Provided ToastFactory toastFactory,
                            @Provided RemoteDataEndPoint remoteDataEndPoint,
                            @Provided DialogFactory dialogFactory,
                            @Provided Appenrich appenrich,
                            Activity activity,
                            @Provided StorageUpgradeNotificationUtil storageUpgradeNotificationUtil) {
        this.log = log;
        this.storageMeterTaskFactory = storageMeterTaskFactory;
        this.toastFactory = toastFactory;
        this.remoteDataEndPoint = remoteDataEndPoint;
        this.dialogFactory = dialogFactory;
        this.activity = activity;
        this.appenrich = appenrich;
        this.actionType = 1;
        this.storageUpgradeNotificationUtil = storageUpgradeNotificationUtil;

        // The checks run in a fixed order: multiple items first, then query, then single path.
        // execute clears query and executeWithQuery clears multipleFiles, so each run takes its own
        // branch even after the other entry point has been used on the same instance.
        onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                if (multipleFiles) {
                    // An empty list sends no request and leaves the progress dialog hidden.
                    if (!items.isEmpty()) {
                        // Scans up to the first mp3 item; the result is not used
                        for (final ItemQueryDto item : items) {
                            if (item.getPath().getPath().contains(".mp3")) {
                                break;
                            }
                        }
                        // The progress dialog is shown before the request so that the callbacks
                        // always have a visible dialog to dismiss.
                        progressDialog.show();
                        remoteDataEndPoint.delete(items, bundleCallback);
                    }
                } else if (query != null) {
                    progressDialog.show();
                    remoteDataEndPoint.delete(query, deleteCallback);
                } else if (path != null) {
                    path.getPath().contains(".mp3");
                    // Wraps the single path in an ItemQueryDto; the item type is set only for
                    // "BROWSE FOLDER", so other items keep the DTO's default type.
                    final ItemQueryDto itemPath = new ItemQueryDto();
                    final String itemType = DeleteFileAction.this.args.getString("item_type");
                    if (itemType != null && itemType.equals("BROWSE FOLDER")) {
                        itemPath.setTypeOfItem(itemType);
                    }
                    itemPath.setPath(path);
                    progressDialog.show();
                    remoteDataEndPoint.delete(itemPath, deleteCallback);
                }
            }
        };

        // A Usage result goes to recheckUsage with false as the second argument; onError does
        // nothing else and returns true.
        storageMeterTask = storageMeterTaskFactory.create(new AbstractGuiCallback<Usage>() {
            @Override
            public final void onResult(final Usage usage) {
                DeleteFileAction.this.storageUpgradeNotificationUtil.recheckUsage(usage, false);
            }

            @Override
            public final boolean onError(final Exception ex) {
                return true;
            }
        });
    }

    /**
     * Builds the callback for single-path and query deletes. Both of those entry points call it,
     * so each run gets a fresh callback that reads the current flags.
     */
    private void initDeleteCallback() {
        deleteCallback = new DeleteGuiCallback() {
            @Override
            public final void onResult(final Path path) {
                // With delayedDismiss, the progress dialog is closed through setDelayedDismiss
                // with R.string.fI; otherwise it is dismissed now and fI is shown as a long toast.
                if (delayedDismiss) {
                    dialogFactory.setDelayedDismiss(activity, progressDialog, null, R.string.fI);
                } else {
                    dialogFactory.dismissDialog(activity, progressDialog);
                    toastFactory.makeTextFromResource(R.string.fI, Toast.LENGTH_LONG).show();
                }
                reportCloudDelete();
                if (listener != null) {
                    listener.onActionConfirmed(DeleteFileAction.this);
                }
                // Runs after the listener is notified, so the usage recheck follows every
                // successful delete.
                storageMeterTask.execute(new Void[0]);
            }

            @Override
            public final void onResultWithBundle(final Path path, final Bundle bundle) {
                // Stores the song hash codes from the bundle first; the remaining steps match
                // onResult.
                restoreSongItems(bundle);
                if (delayedDismiss) {
                    dialogFactory.setDelayedDismiss(activity, progressDialog, null, R.string.fI);
                } else {
                    dialogFactory.dismissDialog(activity, progressDialog);
                    toastFactory.makeTextFromResource(R.string.fI, Toast.LENGTH_LONG).show();
                }
                reportCloudDelete();
                if (listener != null) {
                    listener.onActionConfirmed(DeleteFileAction.this);
                }
                storageMeterTask.execute(new Void[0]);
            }

            // Dismisses the progress dialog, then launches WarningActivity with a bundle of string
            // ids, and returns false in every case.
            @Override
            public final boolean onError(final Exception ex) {
                log.verboseWithThrowable("ERROR", "exception: %s", ex);
                dialogFactory.dismissDialog(activity, progressDialog);
                // Code "505" is only logged. Because it is not "err_filenotfound", it still
                // reaches the generic warning in the else branch.
                if (ex instanceof ModelException &&
                        "505".equals(((ModelException) ex).getCode())) {
                    log.warn("Delete Callback on Error", ((ModelException) ex).getCode());
                }
                if (ex instanceof ModelException &&
                        "err_filenotfound".equals(((ModelException) ex).getCode())) {
                    final Bundle bundle = new Bundle();
                    bundle.putInt("TITLE", R.string.fd);
                    bundle.putInt("HEAD", R.string.fe);
                    bundle.putBoolean("SEND_TO_LOCALYTICS", true);
                    if (multipleFiles) {
                        bundle.putInt("BODY", R.string.fg);
                    } else {
                        bundle.putInt("BODY", R.string.ff);
                    }
                    final Intent intent = new Intent(activity, WarningActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                    if (listener != null) {
                        listener.onActionCancelled(new EmptyAction(null, 5));
                    }
                } else {
                    final Bundle bundle = new Bundle();
                    bundle.putInt("TITLE", R.string.rw);
                    // A query delete has multipleFiles false but a non-null query, so it gets HEAD
                    // rv, the same as a list; only a single-path delete gets ru.
                    if (multipleFiles || query != null) {
                        bundle.putInt("HEAD", R.string.rv);
                    } else {
                        bundle.putInt("HEAD", R.string.ru);
                    }
                    bundle.putBoolean("SEND_TO_LOCALYTICS", true);
                    bundle.putInt("BODY", R.string.rt);
                    final Intent intent = new Intent(activity, WarningActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                }
                return false;
            }
        };
    }

    @Override
    public final boolean execute(Bundle args, FileActionListener listener) {
        boolean success = true;
        this.args = args;
        // Clearing query makes the count and text helpers and onClickListener treat this run as a
        // file delete even if executeWithQuery ran earlier.
        this.query = null;

        multipleFiles = args.containsKey("myfiles_serializable");
        delayedDismiss = args.getBoolean("delayed_dismiss_dialog");
        if (!multipleFiles) {
            // getString returns null when "path" is absent, and that null is what reaches the Path
            // constructor.
            this.path = new Path(args.getString("path"));
            initDeleteCallback();
            // Check if the file is a folder before deleting
            final boolean isFolder = "BROWSE FOLDER".equals(args.getString("item_type"));
            final String name = args.getString("name");
            final DeleteSingleFileDialog dialog = new DeleteSingleFileDialog(activity);
            // Title id dv for folders, dA otherwise. The message is fE when no name is given, else
            // fH formatted with the name.
            dialog.setDialogTitle(isFolder ? activity.getString(R.string.dv)
                    : activity.getString(R.string.dA));
            dialog.setDialogMessage(name == null || name.isEmpty() || name == null ? activity.getString(R.string.fE)
                    : activity.getString(R.string.fH, new Object[] {
                    name }));
            dialog.setPositiveListener(onClickListener);
            dialog.setOwnerActivity(activity);
            deleteDialog = dialog;
            // The progress dialog is created now but not shown until the user confirms.
            progressDialog = dialogFactory.createProgressDialog(activity, true, activity.getString(R.string.fK), null);
        } else {
            // Nulling deleteCallback lets retry reach bundleCallback for this list run.
            deleteCallback = null;
            Serializable serializable = args.getSerializable("myfiles_serializable");
            if (serializable instanceof ArrayList) {
                Object fileMetadata = (ArrayList) serializable;
                ArrayList<ItemQueryDto> iQDtoList = new ArrayList<ItemQueryDto>();
                // Only FileMetadata entries are converted, so a list of three with one foreign
                // object yields two DTOs.
                for (Object object : (ArrayList) fileMetadata) {
                    if (object instanceof FileMetadata) {
                        FileMetadata file = (FileMetadata) object;
                        final ItemQueryDto itemPath = new ItemQueryDto();
                        if ("BROWSE FOLDER".equals(file.mTypeOfItem)) {
                            itemPath.setTypeOfItem("BROWSE FOLDER");
                        }
                        itemPath.setPath(new Path(file.mPath));
                        iQDtoList.add(itemPath);
                    }
                }
                items = iQDtoList;
            }
            // Its results go to onDeleteResult; onError follows the same warning rules as
            // deleteCallback's onError.
            bundleCallback = new AbstractGuiCallback<Bundle>() {
                @Override
                public final void onResult(final Bundle bundle) {
                    onDeleteResult(bundle);
                }

                @Override
                public final boolean onError(final Exception ex) {
                    log.verboseWithThrowable("ERROR", "exception: %s", ex);
                    dialogFactory.dismissDialog(activity, progressDialog);
                    if (ex instanceof ModelException && "505".equals(((ModelException) ex).getCode())) {
                        log.warn("Delete Callback on Error", ((ModelException) ex).getCode());
                    }
                    if (ex instanceof ModelException &&
                            "err_filenotfound".equals(((ModelException) ex).getCode())) {
                        final Bundle bundle = new Bundle();
                        bundle.putInt("TITLE", R.string.fd);
                        bundle.putInt("HEAD", R.string.fe);
                        bundle.putBoolean("SEND_TO_LOCALYTICS", true);
                        if (multipleFiles) {
                            bundle.putInt("BODY", R.string.fg);
                        } else {
                            bundle.putInt("BODY", R.string.ff);
                        }
                        final Intent intent = new Intent(activity, WarningActivity.class);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                        if (DeleteFileAction.this.listener != null) {
                            DeleteFileAction.this.listener.onActionCancelled(new EmptyAction(null, 5));
                        }
                    } else {
                        final Bundle bundle = new Bundle();
                        bundle.putInt("TITLE", R.string.rw);
                        if (multipleFiles || query != null) {
                            bundle.putInt("HEAD", R.string.rv);
                        } else {
                            bundle.putInt("HEAD", R.string.ru);
                        }
                        bundle.putBoolean("SEND_TO_LOCALYTICS", true);
                        bundle.putInt("BODY", R.string.rt);
                        final Intent intent = new Intent(activity, WarningActivity.class);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    }
                    return false;
                }
            };
            // query is null here, so getCountMessage gives dC for one item and dB otherwise, and
            // getSongGroupsText gives fF; the positive button runs onClickListener.
            deleteDialog =
                    DialogFactory.createAlertDialog(new DialogDetails(activity, DialogDetails.MessageType.WARNING, this.getCountMessage(items.size()), this.getSongGroupsText(), activity.getString(R.string.tY),
                            onClickListener, activity.getString(R.string.ju), null));
            deleteDialog.setOwnerActivity(activity);
            // With query null, getCountTitle uses fL formatted with the item count.
            progressDialog = dialogFactory.createProgressDialog(activity, true, this.getCountTitle(items.size()), null);
        }

        // Read after both branches, so single and list runs both record the hash codes; it is null
        // when the key is absent.
        songItemsHashCodes = args.getIntegerArrayList("song_items_hashcodes");
        this.listener = listener;
        deleteDialog.show();
        return success;
    }

    /**
     * Prepares a query delete: clears multipleFiles, rebuilds deleteCallback and uses "list item
     * count" (default 1) for the texts. It leaves path, items and songItemsHashCodes as they were.
     */
    public final void executeWithQuery(final Bundle bundle, final QueryDto query, final FileActionListener listener) {
        this.args = bundle;
        this.query = query;
        this.multipleFiles = false;
        initDeleteCallback();
        final int itemCount = this.args.getInt("list item count", 1);
        final DeleteSingleFileDialog dialog = new DeleteSingleFileDialog(this.activity);
        // The count and group texts depend on query, which is assigned above, so that assignment
        // must come first.
        dialog.setDialogTitle(this.getCountMessage(itemCount));
        dialog.setDialogMessage(this.getSongGroupsText());
        dialog.setPositiveListener(this.onClickListener);
        dialog.setOwnerActivity(this.activity);
        this.deleteDialog = dialog;
        this.progressDialog = this.dialogFactory.createProgressDialog(this.activity, true, this.getCountTitle(itemCount), null);
        this.listener = listener;
        this.deleteDialog.show();
    }

    /**
     * False before any entry point has run, because deleteDialog is still null.
     */
    public final boolean isDialogShowing() {
        return this.deleteDialog != null && this.deleteDialog.isShowing();
    }

    /**
     * Starts from fL and switches to a type-specific id for ALBUMS, ARTISTS or GENRES queries,
     * then formats it with n; for example, an ARTISTS query with n = 4 gives aM formatted with 4.
     */
    private String getCountTitle(final int n) {
        int stringId = R.string.fL;
        if (this.query != null) {
            if ("ALBUMS".equals(this.query.getTypeOfItem())) {
                stringId = R.string.as;
            } else if ("ARTISTS".equals(this.query.getTypeOfItem())) {
                stringId = R.string.aM;
            } else if ("GENRES".equals(this.query.getTypeOfItem())) {
                stringId = R.string.gG;
            }
        }
        return this.activity.getString(stringId, new Object[] {
                n
        });
    }

    /**
     * Picks a singular id when n is 1 and a plural one otherwise, for each query type. For
     * example, ALBUMS gives dx for n = 1 and dw for n = 3, and with no query n = 1 gives dC.
     */
    private String getCountMessage(final int n) {
        int stringId = (1 == n) ? R.string.dC : R.string.dB;
        if (this.query != null) {
            if ("ALBUMS".equals(this.query.getTypeOfItem())) {
                stringId = ((1 == n) ? R.string.dx : R.string.dw);
            } else if ("ARTISTS".equals(this.query.getTypeOfItem())) {
                stringId = ((1 == n) ? R.string.dz : R.string.dy);
            } else if ("GENRES".equals(this.query.getTypeOfItem())) {
                stringId = ((1 == n) ? R.string.dG : R.string.dF);
            }
        }
        return this.activity.getString(stringId, new Object[] {
                n
        });
    }

    @SuppressLint({"StringFormatInvalid"})
    private String getSongGroupsText() {
        String groupName = "";
        int stringId = R.string.fF;
        if (this.query != null && ("ALBUMS".equals(this.query.getTypeOfItem()) || "ARTISTS".equals(this.query.getTypeOfItem()) || "GENRES".equals(this.query.getTypeOfItem()))) {
            final ArrayList<String> songGroupNames = ((SongGroupsQueryDto) this.query).getSongGroupNames();
            if (songGroupNames != null) {
                if (1 == songGroupNames.size()) {
                    stringId = R.string.fH;
                    groupName = songGroupNames.get(0);
                } else if ("ALBUMS".equals(this.query.getTypeOfItem())) {
                    stringId = R.string.fC;
                } else if ("ARTISTS".equals(this.query.getTypeOfItem())) {
                    stringId = R.string.fD;
                } else if ("GENRES".equals(this.query.getTypeOfItem())) {
                    stringId = R.string.fG;
                }
            }
        }
        return this.activity.getString(stringId, new Object[] {
                groupName
        });
    }

    @Override
    public final int getType() {
        return this.actionType;
    }

    @Override
    public final Bundle getArguments() {
        return this.args;
    }

    /**
     * Cancels the callback the last run used: deleteCallback for single or query deletes,
     * otherwise bundleCallback; it does nothing when neither exists.
     */
    public final void retry() {
        if (this.deleteCallback != null) {
            this.deleteCallback.cancel();
        } else if (this.bundleCallback != null) {
            this.bundleCallback.cancel();
        }
    }

    /**
     * Counts the entries of the "success" and "error" sub-bundles, treating a missing one as 0,
     * and builds the closing message from those counts.
     */
    protected final void onDeleteResult(final Bundle bundle) {
        final Bundle successBundle = bundle.getBundle("success");
        final int successCount = successBundle == null ? 0 : successBundle.size();
        final Bundle errorBundle = bundle.getBundle("error");
        int errorCount;
        if (errorBundle == null) {
            errorCount = 0;
        } else {
            errorCount = errorBundle.size();
        }
        this.restoreSongItems(successBundle);
        String message = null;
        int messageId = -1;
        // With errors, the text is fJ formatted with both counts and messageId stays -1; for
        // example, 5 successes and 2 errors give fJ with (5, 2). Without errors, the message is
        // null and the id is fI.
        if (errorCount != 0) {
            message = this.activity.getString(R.string.fJ, new Object[] {
                    successCount,
                    errorCount
            });
        } else {
            messageId = R.string.fI;
        }
        this.dialogFactory.setDelayedDismiss(this.activity, this.progressDialog, message, messageId);
        this.reportCloudDelete();
        if (this.listener != null) {
            // Marks args with delayed_dismiss_dialog=true before notifying the listener, creating
            // args only if it is null.
            if (this.args == null) {
                this.args = new Bundle();
            }
            this.args.putBoolean("delayed_dismiss_dialog", true);
            this.listener.onActionConfirmed(this);
        }
        this.storageMeterTask.execute(new Void[0]);
    }

    /**
     * Records the cloud-delete event only when an Appenrich instance was supplied.
     */
    private void reportCloudDelete() {
        if (this.appenrich != null) {
            this.appenrich.trackEvent("DELETE_CONTENT_FROM_CLOUD");
        }
    }

    public final ArrayList<Integer> getSongItemsHashCodes() {
        return this.songItemsHashCodes;
    }

    /**
     * Adopts the result bundle's hash codes only when none came from args, so a non-empty list
     * from execute is kept.
     */
    protected final void restoreSongItems(final Bundle bundle) {
        if (bundle != null && (this.songItemsHashCodes == null || this.songItemsHashCodes.isEmpty())) {
            this.songItemsHashCodes = bundle.getIntegerArrayList("song_items_hashcodes");
        }
    }

    /**
     * The element type expected in the "myfiles_serializable" list: a path string and an item
     * type, where only "BROWSE FOLDER" changes the resulting DTO.
     */
    public static class FileMetadata implements Serializable {
        private static final long serialVersionUID = 1L;

        public String mPath;

        public String mTypeOfItem;

        public FileMetadata(String path, String typeOfItem) {
            mPath = path;
            mTypeOfItem = typeOfItem;
        }
    }
}
