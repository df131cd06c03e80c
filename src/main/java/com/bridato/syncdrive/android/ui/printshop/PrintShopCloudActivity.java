/*
 * Runs the print-shop flow for content shared into the app. It reads the shared URIs, scans them
 * in a background task, uploads the items not yet in the cloud with CloudPrintShopUploader, and
 * waits for a VaultSyncRequest. It then loads item dimensions and passes every item to
 * PrintServiceUtil. Callbacks from the scanner, uploader, file actions and sync request come back
 * to this activity and start each next step. The started flag decides whether progress and errors
 * also appear as notifications. scanFinished and newShareReceived decide when onResume or the
 * dimension task shares the items.
 */
package com.bridato.syncdrive.android.ui.printshop;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncRequest;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncRequestFactory;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.customViews.FontButtonView;
import com.bridato.syncdrive.android.ui.customViews.FontTextView;
import com.bridato.syncdrive.android.ui.gui.activities.UploadStatusActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.NotificationFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadFileActionFactory;
import com.bridato.syncdrive.android.ui.nab.NabSplashLogoActivity;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.permission.activities.PermissionActivity;
import com.bridato.syncdrive.android.ui.util.AlertDialogBuilderFactory;
import com.bridato.syncdrive.android.ui.util.PrintServiceUtil;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.di.Injector;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.app.NotificationBuilderFactory;
import com.minonia.mockable.android.app.PendingIntentFactory;
import com.minonia.mockable.android.os.LooperUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class PrintShopCloudActivity extends AppCompatActivity
        implements View.OnClickListener, FileActionListener,
                   VaultSyncRequest.Listener, CloudPrintShopUploader.Callbacks, ScannerCallback {
    /**
     * uploadItems holds only the items that need uploading, and the uploader and list adapter both
     * use this same list. allItems holds every scanned item that has a description and is the list
     * that gets shared. Both lists grow in prepareUploads and are cleared only when the user
     * accepts a new share in onNewIntent.
     */
    ArrayList<DescriptionItem> uploadItems = new ArrayList();
    ArrayList<DescriptionItem> allItems = new ArrayList();
    AlertDialog alertDialog;
    @javax.inject.Inject
    AlertDialogBuilderFactory alertDialogBuilderFactory;
    @javax.inject.Inject
    Analytics analytics;
    @javax.inject.Inject
    ApiConfigManager apiConfigManager;
    @javax.inject.Inject
    Appenrich appenrich;
    CustomAlertDialog warningDialog;
    CloudPrintScanner scanner;
    @javax.inject.Inject
    ContentScannerFactory contentScannerFactory;
    @javax.inject.Inject
    Converter converter;
    AlertDialog shareDialog;
    @javax.inject.Inject
    DialogFactory dialogFactory;
    /**
     * Set while a different share from onNewIntent waits for the user's choice. While set, it
     * stops the automatic share in onResume and in GetWidthHeightQueryTask.
     */
    boolean newShareReceived;
    ArrayList<Uri> uris = new ArrayList();
    @javax.inject.Inject
    Handler handler;
    private ListView itemListView;
    private PrintItemAdapter itemAdapter;
    /**
     * Becomes true only in onSyncSucceeded. Once it is true, onResume shares the items and
     * onDestroy no longer cancels the uploader.
     */
    private boolean scanFinished;
    @javax.inject.Inject
    Log log;
    @javax.inject.Inject
    LooperUtils looperUtils;
    @javax.inject.Inject
    UploadFileActionFactory uploadFileActionFactory;
    /**
     * Stays null until prepareUploads finds something to upload; notifyUploadComplete, onDestroy
     * and the new-share handler check for null.
     */
    private CloudPrintShopUploader uploader;
    private CloudPrintScanner.ScanResult scanResult;
    @javax.inject.Inject
    UploadStatusActivityUtils uploadStatusActivityUtils;
    @javax.inject.Inject
    VaultSyncManager vaultSyncManager;
    @javax.inject.Inject
    VaultSyncRequestFactory vaultSyncRequestFactory;
    @javax.inject.Inject
    NotificationBuilderFactory notificationBuilderFactory;
    @javax.inject.Inject
    NotificationUtils notificationUtils;
    @Inject
    NotificationFactory notificationFactory;
    private PrintShopNotifications notifications;
    @javax.inject.Inject
    PendingIntentFactory pendingIntentFactory;
    private VaultSyncRequest vaultSyncRequest;
    /**
     * True between onStart and onStop. Every notification branch runs only while this is false, so
     * notifications appear only while the activity is not started.
     */
    private boolean started;
    @javax.inject.Inject
    Analytics mAnalytics;
    @javax.inject.Inject
    NabUtil mNabUtil;
    @javax.inject.Inject
    NabUiUtils nabUiUtils;
    @javax.inject.Inject
    PermissionManager mPermissionManager;
    @javax.inject.Inject
    PrintServiceUtil mPrintServiceUtil;
    private TextView statusText;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((Injector) getApplication()).inject(this);

        // Injected fields are read right away, so the injection on the line before must come
        // first. An unprovisioned state or a logged-out account sends the user to the splash
        // screen and finishes without binding any views. On that path progressBar and statusText
        // stay null, so setProgressVisible and setStatusVisible must not be reached.
        if (!mNabUtil.isStateProvisioned() || apiConfigManager.isDvAccountLoggedOut()) {
            startActivity(new Intent(this, NabSplashLogoActivity.class));
            finish();
        } else {
            appenrich.trackEvent("CLOUD_APP_INTERACTIONS");

            setContentView(R.layout.activity_print_shop_cloud);

            ActionBar actionbar = getSupportActionBar();

            if (actionbar != null) {
                actionbar.setElevation(1.0f);
            }

            progressBar = ((ProgressBar) findViewById(R.id.print_shop_progress));
            statusText = ((TextView) findViewById(R.id.print_shop_status_text));
            itemListView = ((ListView) findViewById(R.id.print_shop_item_list));
            // The status text stays hidden until prepareUploads finds items to upload.
            uris = parseUris(getIntent());
            setStatusVisible(false);
            // 201 is the request code that onActivityResult checks. If storage permissions are
            // already held, the scan starts here. Otherwise it starts in onActivityResult when
            // PermissionActivity returns, whatever its result code.
            if (!mPermissionManager.hasPermissions(this, PermissionConstant.storageOnlyPermissions)) {
                startActivityForResult(new Intent(this, PermissionActivity.class), 201);
            } else {
                startScan();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        analytics.endSession();
    }

    /**
     * equalsIgnoreCase returns false for a null action, so an intent with no action gives an empty
     * list, and so does any action other than the two checked. For example, SEND_MULTIPLE with
     * three streams gives three URIs, and SEND with no stream gives none.
     */
    private static ArrayList<Uri> parseUris(Intent intent) {
        ArrayList<Uri> uris = new ArrayList();
        if ("android.intent.action.SEND".equalsIgnoreCase(intent.getAction())) {
            Uri uri = intent.getParcelableExtra("android.intent.extra.STREAM");
            if (uri != null) {
                uris.add(uri);
            }
        } else if ("android.intent.action.SEND_MULTIPLE".equalsIgnoreCase(intent.getAction())) {
            ArrayList<Uri> streams = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
            if (streams != null) {
                uris.addAll(streams);
            }
        }
        return uris;
    }

    /**
     * An empty URI list, which comes from any intent that parseUris does not read as a share,
     * finishes the activity instead of scanning.
     */
    public final void startScan() {
        if (uris.isEmpty()) {
            finish();
        } else {
            setProgressVisible(true);
            // The new scanner is kept in a field so that GetWidthHeightQueryTask can later load
            // dimensions with the same instance. The task receives this activity as its callback.
            scanner = contentScannerFactory.create();
            new CloudScannerTask(log, looperUtils, scanner, this).execute(new List[]{uris});
        }
    }

    /**
     * Built on first use and then reused, so onStart, onStop and every notification path work on
     * one PrintShopNotifications.
     */
    private PrintShopNotifications getNotifications() {
        if (notifications == null) {
            notifications = new PrintShopNotifications(
                    this,
                    notificationUtils,
                    notificationFactory,
                    notificationBuilderFactory);
        }
        return notifications;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.print_shop_cloud, menu);
        // The cancel entry uses a custom action view, so its text view gets the click listener
        // directly; onClick then opens the exit dialog.
        View v = menu.findItem(R.id.print_shop_cancel_item).getActionView();

        FontTextView ft = (FontTextView) v.findViewById(R.id.print_shop_cancel_text);

        ft.setOnClickListener(this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.print_shop_cancel_text) {
            showExitDialog();
        }
    }

    @Override
    public final void onScanComplete(CloudPrintScanner.ScanResult result) {
        scanResult = result;
        setProgressVisible(false);

        if (scanResult.getCount() > 0) {
            if (scanResult.getItems().isEmpty()) {
                showErrorDialog(R.string.print_shop_no_items_error);
            } else {
                if (!started) {
                    getNotifications().showPartialPrintNotification(
                            PendingIntentFactory.createActivityIntent(this, 0, new Intent(this, PrintShopCloudActivity.class)
                                    .setAction("com.bridato.syncdrive.android.ui.printshop.CONFIRM_PARTIAL_PRINT"), 4194304),
                            PendingIntentFactory.createActivityIntent(this, 0, new Intent(this, PrintShopCloudActivity.class)
                                    .setAction("com.bridato.syncdrive.android.ui.printshop.CANCEL_PARTIAL_PRINT"), 4194304));
                }

                // The dialog cannot be cancelled, so it closes only through OK, which runs
                // prepareUploads, or Cancel, which finishes the activity.
                warningDialog = DialogFactory.createAlertDialog(new DialogDetails(PrintShopCloudActivity.this,
                        DialogDetails.MessageType.WARNING, this.getString(R.string.print_shop_warning_title),
                        this.getString(R.string.print_shop_partial_items_message),
                        this.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                prepareUploads();
                            }
                        },
                        this.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                finish();
                            }
                        }));

                warningDialog.setCancelable(false);
                warningDialog.show();
            }
        } else {
            prepareUploads();
        }
    }

    /**
     * Each scanned item with a non-null description goes into allItems. Items not yet in the cloud
     * are also flagged for backup and manual upload and added to uploadItems. Items without a
     * description are left out of both lists. Example: with three items, one already in the cloud
     * and one without a description, allItems gets two and uploadItems gets one.
     */
    public final void prepareUploads() {
        for (ScannedDescriptionItem item : scanResult.getItems()) {
            DescriptionItem di = item.getDescriptionItem();

            if (di != null) {
                allItems.add(item.getDescriptionItem());
                if (!item.isInCloud()) {
                    di.setBackup(true);
                    di.setManualUpload(true);
                    uploadItems.add(item.getDescriptionItem());
                }
            }
        }

        // With nothing to upload, the items are shared at once and the upload and sync steps are
        // skipped.
        if (uploadItems.isEmpty()) {
            shareItems();
        } else {
            setStatusVisible(true);
            itemAdapter = new PrintItemAdapter(uploadItems, converter);
            itemListView.setAdapter(itemAdapter);
            refreshAdapter();
            newShareReceived = false;
            // The adapter and the uploader are built on the same uploadItems list, so
            // refreshAdapter shows whatever the uploader changes in those items.
            uploader = new CloudPrintShopUploader(uploadFileActionFactory, this, handler, uploadItems, this);
            uploader.start();
            updateNotification();
        }
    }

    public final List<DescriptionItem> getUploadItems() {
        return uploadItems;
    }

    private void refreshAdapter() {
        if (itemAdapter != null) {
            itemAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onScanFailed() {
        showErrorDialog(R.string.print_shop_scan_error);
    }

    @Override
    public final boolean onActionConfirmed(FileAction fileAction) {
        updateNotification();
        refreshAdapter();
        return false;
    }

    @Override
    public final void onDismissed() {
        updateNotification();
        refreshAdapter();
    }

    /**
     * Both action callbacks return false. This one ignores its argument and shows an error dialog
     * that finishes the activity on OK.
     */
    @Override
    public final boolean onActionCancelled(FileAction fileAction) {
        showErrorDialog(R.string.print_shop_action_cancelled_error);
        return false;
    }

    @Override
    public final void onUploadError() {
        showErrorDialog(R.string.print_shop_upload_error);
    }

    @Override
    public final void onUploadSuccess() {
        boolean success = false;

        appenrich.trackEvent("MANUAL_UPLOAD_MEDIA");

        // The request gets this activity as its listener, so onSyncSucceeded, onSyncFailed or
        // onTimeout follows. The request is kept only if start returns true, so onDestroy and
        // onNewIntent cancel only a request that actually started.
        VaultSyncRequest request = vaultSyncRequestFactory.create(this, 3000L);

        if (request.start()) {
            vaultSyncRequest = request;
            success = true;
        }

        if (success) {
            if (!started) {
                getNotifications().showSyncNotification(getActivityPendingIntent());
            }
            setProgressVisible(true);
        } else {
            showErrorDialog(R.string.print_shop_upload_error);
        }
    }

    /** The upload was cancelled from its own dialog: reported as a cancelled action. */
    @Override
    public final void onUploadCancelled() {
        // null is passed because onActionCancelled does not read its argument.
        onActionCancelled(null);
    }

    public final void onUploadProgress() {
        updateNotification();
        refreshAdapter();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // While the activity is visible, its dialogs carry the messages, so pending print-shop
        // notifications are cleared here.
        started = true;
        getNotifications().clear();
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
        getNotifications().onActivityStopped();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A stored sync request is cancelled. The uploader is cancelled only while it is still
        // uploading and the sync has not succeeded. In that case the back_user flag is written to
        // the NabUtil preferences with apply, which returns without waiting for the disk write.
        if (vaultSyncRequest != null) {
            vaultSyncRequest.cancel();
        }
        if (uploader != null && !scanFinished && uploader.isUploading()) {
            uploader.cancel();
            SharedPreferences.Editor editor = mNabUtil.getNabPreferences().edit();
            editor.putBoolean("back_user", true);
            editor.apply();
        }
        // Any open exit, warning or error dialog is dismissed as the activity is destroyed.
        dismissDialogs();
    }

    private void dismissDialogs() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        if (warningDialog != null) {
            warningDialog.dismiss();
        }
    }

    /**
     * Shares every item that has a description, whether it was just uploaded or was already in the
     * cloud. So with three shared items of which one was uploaded, the analytics parameter is 3.
     */
    public final void shareItems() {
        setProgressVisible(false);
        Map<String, String> p = new HashMap();
        p.put("Number of Photos", String.valueOf(allItems.size()));
        mAnalytics.trackEventWithParams("Print Shop Items Shared", p);
        mPrintServiceUtil.launchPrintShop(new PrintServiceInfo.Builder()
                .setContext(this)
                .setQuery(new ListQueryDto("MONTH_TIMELINE_GALLERY"))
                .setItems(allItems)
                .setSource("Native Share")
                .setItemCount(allItems.size())
                .build());
    }

    final CloudPrintShopUploader getUploader() {
        return uploader;
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Reached both from back presses and from the cancel menu item. Confirm posts the
     * upload-complete notification and then finishes; cancel only dismisses the dialog. Each
     * listener reads the alertDialog field when clicked, so the field must still refer to this
     * dialog at that time.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = AlertDialogBuilderFactory.createDialogBuilder(this, R.style.PrintShopDialogTheme);

        View v = getLayoutInflater().inflate(R.layout.print_shop_exit_dialog, null);
        builder.setView(v);
        FontButtonView tv = (FontButtonView) v.findViewById(R.id.exit_dialog_confirm);
        FontButtonView tvcancel = (FontButtonView) v.findViewById(R.id.dialog_cancel);

        alertDialog = builder.create();
        alertDialog.show();

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyUploadComplete();
                alertDialog.dismiss();
                finish();
            }
        });

        tvcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Every error path ends here, and the dialog's only button finishes the activity. When not
     * started, a notification also carries the same message and reopens this activity.
     */
    private void showErrorDialog(int message) {
        if (!started) {
            getNotifications().showErrorNotification(message,
                    getActivityPendingIntent());
        }

        warningDialog = DialogFactory.createAlertDialog(new DialogDetails(this,
                DialogDetails.MessageType.ERROR, getString(R.string.error_title),
                getString(message), getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                }));

        warningDialog.setCancelable(false);
        warningDialog.show();
    }

    /**
     * Runs only while not started, and in that case uploader must be non-null; prepareUploads
     * creates it before the first call. The notification shows completed count over total count,
     * for example 2 of 5.
     */
    private void updateNotification() {
        if (!started) {
            getNotifications().
                    showProgressNotification(getActivityPendingIntent(), uploader.getCompletedCount(),
                            getUploader().getTotalCount(), uploadStatusActivityUtils.getFileStatusText());
        }
    }

    /**
     * The PendingIntent wraps an Intent that carries only an action string and names no target
     * class.
     */
    final void notifyUploadComplete() {
        PendingIntent intent =
                PendingIntentFactory.createActivityIntent(
                        this, 0,
                        new Intent("com.printshop.complete.action"),
                 4194304);
        // With an uploader, the notification includes its uploaded count. Exiting before any
        // upload began shows the plain completion notice instead.
        if (uploader != null) {
            getNotifications().
                    showUploadCompleteNotification(intent,
                      uploader.getUploadedCount());
        } else {
            getNotifications().showCompleteNotification(intent);
        }
    }

    @Override
    public final void onSyncFailed() {
        showErrorDialog(R.string.print_shop_upload_error);
    }

    /**
     * GetWidthHeightQueryTask shares only if the activity is started. If it is not, the
     * scanFinished flag set here makes the next onResume do the share.
     */
    @Override
    public final void onSyncSucceeded() {
        setProgressVisible(false);
        scanFinished = true;
        new GetWidthHeightQueryTask().execute();
    }

    @Override
    public final void onTimeout() {
        showErrorDialog(R.string.print_shop_upload_error);
    }

    private void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setStatusVisible(boolean visible) {
        statusText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Reopens this activity; the sync, progress and error notifications all use it.
     */
    private PendingIntent getActivityPendingIntent() {
        return PendingIntentFactory.createActivityIntent(this, 0,
                new Intent(this,
                        PrintShopCloudActivity.class), 4194304);
    }

    public final boolean isNewShareReceived() {
        return newShareReceived;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new share counts only if it has URIs and differs from the current list in content or
        // order. Sharing the same items again, or an intent with no streams, just clears
        // newShareReceived.
        final ArrayList<Uri> list = parseUris(intent);
        if (!list.isEmpty() && !uris.equals(list)) {
            newShareReceived = true;

            AlertDialog.Builder builder = AlertDialogBuilderFactory.createDialogBuilder(this, R.style.PrintShopDialogTheme);

            View v = getLayoutInflater().inflate(R.layout.print_shop_new_share_dialog, null);
            builder.setView(v);
            FontButtonView tv = (FontButtonView) v.findViewById(R.id.new_share_confirm);
            FontButtonView tvcancel = (FontButtonView) v.findViewById(R.id.dialog_cancel);

            shareDialog = builder.create();
            shareDialog.show();

            // Accepting starts over. The running sync and upload are cancelled, and scanFinished
            // is reset so onResume will not share the old items. All three lists are emptied
            // before the new URIs are scanned.
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    newShareReceived = false;
                    scanFinished = false;
                    if (vaultSyncRequest != null) {
                        vaultSyncRequest.cancel();
                        vaultSyncRequest = null;
                    }
                    if (getUploader() != null
                            && getUploader().isUploading()) {
                        getUploader().cancel();
                    }
                    shareDialog.dismiss();
                    uris.clear();
                    uploadItems.clear();
                    allItems.clear();
                    uris.addAll(list);
                    startScan();
                }
            });

            // Declining keeps the current job; if its sync has already succeeded, the share that
            // was held back happens now.
            tvcancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    newShareReceived = false;
                    shareDialog.dismiss();
                    if (isScanFinished()) {
                        shareItems();
                    }
                }
            });

        } else {
            newShareReceived = false;
        }

        // Checked whatever the share comparison above decided. The partial-print intents carry no
        // stream extra, so they always take its else branch.
        String action = intent.getAction();

        // Actions sent from the partial print notification
        if ("com.bridato.syncdrive.android.ui.printshop.CONFIRM_PARTIAL_PRINT".equals(action)) {
            getNotifications().clear();
            dismissDialogs();
            // Confirming from the notification does what the dialog's OK does, after first closing
            // the dialog that is still open.
            prepareUploads();
        } else if ("com.bridato.syncdrive.android.ui.printshop.CANCEL_PARTIAL_PRINT".equals(action)) {
            getNotifications().clear();
            dismissDialogs();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        analytics.trackIntent(getIntent());
        // Sharing here covers a sync that succeeded while the activity was stopped. A pending
        // new-share choice holds the share back.
        if (scanFinished && !newShareReceived) {
            shareItems();
            getNotifications().clear();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (201 == requestCode) {
            startScan();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public final boolean isStarted() {
        return started;
    }

    public final boolean isScanFinished() {
        return scanFinished;
    }

    /**
     * Loads dimensions for the uploaded items on a background thread, then shares on the main
     * thread if the activity is started and no new share is pending. As an inner class it keeps a
     * reference to the activity while it runs.
     */
    protected class GetWidthHeightQueryTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // Only uploaded items get dimensions. With no such items, or no scanner, nothing is
            // loaded, and the Boolean result is never used.
            List<DescriptionItem> uploadItems = getUploadItems();

            if (!uploadItems.isEmpty() && (scanner != null)) {
                scanner.loadDimensions(uploadItems);
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean retval) {
            if (isStarted() && !isNewShareReceived()) {
                shareItems();
            }

            super.onPostExecute(retval);
        }
    }
}
