/*
 * Opens or picks a remote file item on the device. An item enters through openItemWithVisitor or
 * requestThumbnail. Each stores the item's MIME type in a static field, then either hands the item
 * to a visitor or sends the thumbnail cache a value request tagged with the item. The cache
 * listener opens a local copy that still exists, or else starts downloadItem, which queues a
 * download behind a dialog and opens the downloaded path when it arrives. In content-picker mode,
 * paths and items go to the ContentPicker instead of a view intent, with a progress dialog, and a
 * new pick is refused while a download is pending. Context menu entries are chosen by item type
 * and by whether an installed app handles the item's MIME type.
 */
package com.bridato.syncdrive.android.ui.gui.views;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.store.LocalFileManagerImpl;
import com.bridato.syncdrive.android.model.gui.description.TypeRecognized;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DocumentDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.NotSupportedDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl;
import com.bridato.syncdrive.android.model.transport.AdHocDownloader;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.FileProviderHandler;
import com.bridato.syncdrive.android.model.util.TypeRecognizationUtils;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitor;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.fragments.ContentPicker;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.inject.Provider;

@AutoFactory
public class Files implements Constants {
    /**
     * Static, so every instance shares it. openItemWithVisitor and requestThumbnail set it and
     * openFilePath reads it, so the intent type is whatever the most recent of those calls stored.
     */
    private static String mimeType;
    final Log log;
    /**
     * One intent is reused for every open. addFlags ORs into the flags already set, so repeated
     * opens keep the same flag set.
     */
    private final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
    final Provider<ThumbnailCacheManager> thumbnailCacheManagerProvider;
    /**
     * Item of the most recent openItemWithVisitor or requestThumbnail call.
     */
    DescriptionItem descriptionItem;
    final TypeRecognizationUtils typeRecognizationUtils;
    final AdHocDownloader adHocDownloader;
    final DialogFactory dialogFactory;
    final ToastFactory toastFactory;
    /**
     * Dialog of the current download. The download callbacks read this field when they run, so
     * they act on the dialog stored last.
     */
    Dialog dialog;
    /**
     * Both cancel paths of the download dialog set this to true, and each new download resets it.
     * onFailed passes it on, so a user cancel re-enables picker selection while other failures
     * disable it.
     */
    boolean cancelled;

    final PagingActivity pagingActivity;
    static final String TAG = Files.class.getSimpleName();
    final ApiConfigManager apiConfigManager;
    private final FileProviderHandler fileProviderHandler;
    private final DynamicContextMenu dynamicContextMenu;
    private final Analytics analytics;
    private final TypeRecognized typeRecognized;
    private final Converter converter;

    /**
     * Receives the cache's answers to the value requests this class sends, with the
     * DescriptionItem carried as the request tag. Work touching the UI is posted to the activity's
     * UI thread and dropped when no activity is attached.
     */
    private ThumbnailCacheManager.OnLoadResponseListener loadResponseListener = new ThumbnailCacheManager.OnLoadResponseListener() {

        // Downloads the item, then asks the cache for its value again with the given local path
        private void downloadAndCache(DescriptionItem item, String localPath) {
            // The download comes first; downloadItem opens or picks the file itself once it
            // finishes.
            downloadItem(item);
            // This second request runs in IGNORE mode with this same listener and the known local
            // path. IGNORE-mode failures are excluded from the picker's selection-disable in
            // onLoadError.
            ThumbnailCacheManagerImpl.ValueLoadRequest valueRequest = new ThumbnailCacheManagerImpl.ValueLoadRequest(item.getItemUid(), typeRecognizationUtils.getValueType(item.getExtension()), ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.IGNORE, localPath, this);
            thumbnailCacheManagerProvider.get().preload(valueRequest);
        }

        @Override
        public void onLoadError(final ThumbnailCacheManager.LoadRequest r, Throwable t) {
            // A failed value request that carries its item falls back to downloading that item,
            // with no local path known.
            if (r instanceof ThumbnailCacheManagerImpl.ValueLoadRequest && r.getTag() != null) {
                if (pagingActivity == null || pagingActivity.getActivity() == null) {
                    // no activity to run on, nothing to do
                    return;
                }
               pagingActivity.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadAndCache((DescriptionItem) r.getTag(), null);
                    }
                });
            } else {
                // Other failures are only logged. The one exception is picker mode, where a failed
                // value request that is not in IGNORE mode also disables selection.
                log.verboseFormat(TAG, "onLoadError, r.key: %s, r.tag: %s", r.getKey(), r.getTag());
                if (isContentPickerMode()
                        && r instanceof ThumbnailCacheManagerImpl.ValueLoadRequest
                        && (ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.IGNORE
                        != ((ThumbnailCacheManagerImpl.ValueLoadRequest) r).getValueRequestMode())) {
                    ((ContentPicker)pagingActivity).setSelectionEnabled(false);
                }
            }
        }

        @Override
        public void onLoadUrl(final ThumbnailCacheManager.LoadRequest r, final String localPath) {
            // A local path together with a tagged request means the cache has a location for the
            // item. A null path or a missing tag is logged as an error instead.
            if (localPath != null && r.getTag() != null) {
                if (pagingActivity == null || pagingActivity.getActivity() == null) {
                    // no activity to run on, nothing to do
                    return;
                }
               pagingActivity.getActivity().runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // The cached path is used only if the file is still present on the
                                // UI thread. Otherwise the item is downloaded, and that path is
                                // passed along to the follow-up request.
                                if (new File(localPath).exists()) {
                                     log.verboseFormat(TAG, " native, localPath = %s", localPath);
                                    if (isContentPickerMode()) {
                                        ((ContentPicker)pagingActivity).onPathSelected(localPath);
                                    } else {
                                        openFilePath(localPath);
                                    }
                                } else {
                                    downloadAndCache((DescriptionItem) r.getTag(), localPath);
                                }
                            }
                        });
            } else {
                log.error(TAG, "onLoadResponse, r.key: %s, value: %s", r.getKey(), localPath);
            }
        }

        // Drawable results are not used here; only value paths and errors drive this listener.
        @Override
        public void onLoaded(ThumbnailCacheManager.LoadRequest r, Drawable d) {

        }

        // Returns the drawable unchanged.
        @Override
            public Drawable transformDrawable(Drawable d, ThumbnailCacheManager.LoadRequest r) {
                return d;

            }
        };


    /**
     * Only stores its arguments; nothing is requested until an item is opened.
     */
    public Files(@Provided Log log,
            @Provided Provider<ThumbnailCacheManager> thumbnailCacheManagerProvider,
            @Provided TypeRecognized typeRecognized,
            @Provided TypeRecognizationUtils typeRecognizationUtils,
            @Provided AdHocDownloader adHocDownloader,
            @Provided DynamicContextMenu dynamicContextMenu,
            @Provided DialogFactory dialogFactory,
            @Provided ToastFactory toastFactory,
            @Provided ApiConfigManager apiConfigManager,
            @Provided Converter converter,
            @Provided Analytics analytics,
            @Provided FileProviderHandler fileProviderHandler,
            PagingActivity pagingActivity) {
        this.log = log;
        this.thumbnailCacheManagerProvider = thumbnailCacheManagerProvider;
        this.typeRecognized = typeRecognized;
        this.typeRecognizationUtils = typeRecognizationUtils;
        this.adHocDownloader = adHocDownloader;
        this.dynamicContextMenu = dynamicContextMenu;
        this.dialogFactory = dialogFactory;
        this.toastFactory = toastFactory;
        this.pagingActivity = pagingActivity;
        this.apiConfigManager = apiConfigManager;
        this.analytics = analytics;
        this.fileProviderHandler = fileProviderHandler;
        this.converter = converter;
    }

    /**
     * Returns true only when mimeType is non-null, it passes the optional video filter, and the
     * package manager reports at least one activity for an ACTION_VIEW intent of that type. With
     * bVideoOnly false the filter is skipped. With it true, the type must also be a supported
     * video MIME type.
     */
    public static boolean canOpenWithAnyApp(Log log,
                                            String mimeType,
                                            Context context,
                                            TypeRecognized typeRecognized,
                                            boolean bVideoOnly) {
        boolean canOpen = false;
        if (mimeType != null) {
            boolean canOpenMimetype = !bVideoOnly || (bVideoOnly && typeRecognized.isSupportedVideoMimeType(mimeType));
            if (canOpenMimetype) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setType(mimeType);
                PackageManager packageManager = context.getPackageManager();
                // With flags 0 the query is not limited to activities in the default category.
                // Each match is logged with its index.
                List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
                if (!list.isEmpty()) {
                    canOpen = true;
                    log.verboseFormat(TAG, "----------list element--------------------------------");
                    log.verboseFormat(TAG, "mimeType = %s", mimeType);
                    int i = 0;
                    for (ResolveInfo resolveInfo : list) {
                        log.verboseFormat(TAG, "%d: %s", i++, resolveInfo);
                    }
                }
            }
        }
        return canOpen;
    }

    /**
     * Delegates with the video filter off whatever bVideoOnly holds, so it gives the same answer
     * as canOpenWithAnyApp with false.
     */
    public static boolean canOpenWithAnyAppUnchecked(Log log,
                                                     String mimeType,
                                                     Context context,
                                                     TypeRecognized typeRecognized,
                                                     boolean bVideoOnly) {
        return canOpenWithAnyApp(log, mimeType, context, typeRecognized, false);
    }

    /**
     * Builds a view intent from the file provider URI and the static mimeType, then starts it for
     * result with request code 2. A null path only logs a warning, and with no attached activity
     * nothing starts. Any exception from starting the activity, such as no app handling the type,
     * is logged and swallowed.
     */
    protected void openFilePath(String localPath) {
        if (localPath == null) {
            log.warn(TAG, "file path is null");
        } else {
            Uri openFileUri = fileProviderHandler.getUri(localPath);
            viewIntent.setDataAndType(openFileUri, mimeType);
            // Read permission lets the receiving app open the provider URI. The task flags start
            // that app in a new, cleared task kept out of recents.
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Activity activity = pagingActivity.getActivity();
            if (activity != null) {
                try {
                    activity.startActivityForResult(viewIntent, 2);
                } catch (Exception e) {
                    log.verboseWithThrowable(TAG, "Error Occured", e);
                }
            }
        }
    }

    // Downloads the item behind a progress dialog, then opens it or hands it to the content picker
    private void downloadItem(final DescriptionItem item) {
        // In picker mode, a pick is refused with selection turned off while the downloader has any
        // pending download. Otherwise the picker is told which item was chosen before the download
        // starts.
        Dialog newDialog = null;
        final boolean isPicker = isContentPickerMode();
        if (isPicker && adHocDownloader.getPendingDownloadCount() != 0) {
            ((ContentPicker)pagingActivity).setSelectionEnabled(false);
            return;
        } else {
            if (isPicker) {
                ((ContentPicker)pagingActivity).onDescriptionItemSelected(item);
            }
        }
        // Reset before the new dialog exists, so a cancel from an earlier download does not carry
        // over.
        cancelled = false;
        final Bundle bundle = new Bundle();
        // The download URL from the API configuration is preferred; an item without one falls back
        // to its id path.
        if (item.getDownloadUrl(apiConfigManager) != null) {
            bundle.putString("path", item.getDownloadUrl(apiConfigManager));
        } else {
            bundle.putString("path", item.getIdPathFile());
        }
        // This bundle is the download's configuration. The same bundle object goes to
        // enqueueDownload and to both cancel paths.
        bundle.putString("item_type", "DOCUMENT");
        bundle.putString("content_token", item.getContentToken());
        bundle.putString("title", item.getTitle());
        bundle.putString("name", item.getFileName());
        bundle.putLong("size", item.getContentType().getSize());
        bundle.putBoolean("content_permission", false);
        bundle.putBoolean("permission_detail", item.getPending());
        if (!TextUtils.isEmpty(item.getShareUid())) {
            bundle.putString("share_uid", item.getShareUid());
            bundle.putBoolean("is_public_share", item.isPublicShare());
        }
        if (!TextUtils.isEmpty(item.getServer())) {
            bundle.putString("server", item.getServer());
        }
        // Only picker downloads are marked pausable.
        if (isPicker) {
            bundle.putBoolean("is_pausable", true);
        }

        final AdHocDownloader.AdHocDownloaderCallback downloaderCallback =
                new AdHocDownloader.AdHocDownloaderCallback() {
                    @Override
                    public void onDownloaded(Object payload, Bundle configuration) {
                        // The downloader reports the file location under localPath. In picker mode
                        // the path goes to the picker; otherwise it is opened with the view
                        // intent. The dialog is dismissed afterwards either way.
                        String localPath = configuration.getString("localPath");
                        if (isPicker) {
                            ((ContentPicker) pagingActivity).onPathSelected(localPath);
                        } else {
                            openFilePath(localPath);
                        }
                        if (pagingActivity != null) {
                            dialogFactory.dismissDialog(pagingActivity.getActivity(), dialog);
                        }
                    }

                    @Override
                    public boolean onFailed(Bundle configuration) {
                        // cancelled is true only after a user cancel, so selection comes back on
                        // then and stays off for any other failure.
                        if (isPicker) {
                            ((ContentPicker) pagingActivity).setSelectionEnabled(
                                    cancelled);
                        }
                        if (pagingActivity != null) {
                            dialogFactory.dismissDialog(pagingActivity.getActivity(), dialog);
                        }
                        return false;
                    }

                    @Override
                    public void onStatus(final RemoteFileManager.Status status) {
                        // Progress is shown only in picker mode, with a ProgressDialog and a
                        // DownloadStatus, and the update is posted to the UI thread.
                        if (isPicker
                                && dialog instanceof ProgressDialog
                                && status instanceof LocalFileManagerImpl.DownloadStatus) {
                            final LocalFileManagerImpl.DownloadStatus downloadStatus = (LocalFileManagerImpl.DownloadStatus) status;
                            final ProgressDialog progressDialog = (ProgressDialog) dialog;
                            // Both counts must be positive, or progress shows 0. The 100.0 factor
                            // makes the division floating point: 512 of 2048 bytes gives 51200.0 /
                            // 2048 = 25.0, floored to 25. Long division of 512 by 2048 would give
                            // 0 before any scaling.
                            boolean isValidUpdate = (0L < downloadStatus.getTotalBytes()
                                    && 0L < downloadStatus.getBytesTransferred());
                            final int progress;
                            if (isValidUpdate) {
                                progress = (int) Math.floor(100.0
                                        * downloadStatus.getBytesTransferred()
                                        / downloadStatus.getTotalBytes());
                            } else {
                                progress = 0;
                            }
                            final Activity activity = pagingActivity.getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.setMax(100);
                                        progressDialog.setProgress(progress);
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onStateChanged(int state, boolean isDeviceConnected) {
                        // Picker mode only. The title switches between two string resources: one
                        // for a non-zero state, and for state 0 the same resource used as the
                        // dialog's initial title.
                        if (isPicker && dialog instanceof ProgressDialog) {
                            final ProgressDialog progressDialog = (ProgressDialog) dialog;
                            Activity activity = pagingActivity.getActivity();
                            if (activity != null) {
                                final Activity fActivity = activity;
                                final int fNewState = state;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        boolean isDownloading = (fNewState != 0);
                                        String title = fActivity.getString(
                                                (isDownloading ? R.string.kq : R.string.kp));
                                        progressDialog.setTitle(title);
                                    }
                                });
                            }
                        }
                    }
                };
        // Title, message and cancel text are filled only in picker mode with an attached activity;
        // otherwise they stay null.
        String title = null;
        String msg = null;
        String cancel = null;
        if (isPicker) {
            Activity activity = pagingActivity == null ? null : pagingActivity.getActivity();
            if (activity != null) {
                title = activity.getString(R.string.kp);
                String filename = bundle.getString("name");
                // The size comes from the item's content type; 0 is used if the key is absent.
                String size = Converter.toByteUnitValue(bundle.getLong("size", 0L)).toString();
                msg = activity.getString(R.string.ko, filename, size);
                cancel = activity.getString(R.string.ck);
            }
        }
        // A dialog left from a previous download is dismissed before a new one replaces it in the
        // field.
        dialogFactory.dismissDialog(pagingActivity.getActivity(), dialog);
        if (pagingActivity != null) {
            // The cancel listener marks the download as cancelled, then cancels it with the same
            // bundle and callback it was queued with.
            newDialog = dialogFactory.createProgressDialogWithFormat(pagingActivity.getActivity(),
                    !isPicker,
                    msg,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancelled = true;
                            adHocDownloader.cancelDownload(bundle,
                                    downloaderCallback);
                        }
                    },
                    isPicker);
        }
        // A picker dialog with a message gets a title, a horizontal bar for onStatus to fill, and
        // a negative button that cancels exactly as the cancel listener does.
        if (isPicker && newDialog instanceof ProgressDialog && !TextUtils.isEmpty(msg)) {
            ProgressDialog progressDialog = (ProgressDialog) newDialog;
            progressDialog.setTitle(title);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelled = true;
                            adHocDownloader.cancelDownload(bundle,
                                    downloaderCallback);
                        }
                    });
        }

        // The field is set before the download is queued, so callbacks arriving once it is queued
        // see this dialog.
        dialog = newDialog;
        adHocDownloader.enqueueDownload(bundle, downloaderCallback);
        dialogFactory.showDialog(pagingActivity.getActivity(), dialog);
        // Outside picker mode, a short toast built from two string resources is shown on the UI
        // thread.
        if (!isPicker) {
            pagingActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String messageText = String.format(pagingActivity.getActivity().getString(R.string.kH),
                            pagingActivity.getActivity().getString(R.string.aI));
                    toastFactory.makeText(messageText, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Decides how to open an item. Items with no MIME type, items no installed app can handle, and
     * other item types go to the visitor. Openable documents get a GET value request to the cache,
     * tagged with the item, whose answer reaches loadResponseListener. A null item does nothing.
     */
    public void openItemWithVisitor(DescriptionItem item, DescriptionFilesVisitor visitor) {
        descriptionItem = item;
        if (descriptionItem != null) {
            pagingActivity.prepareItemOpen();

            // Stored in the static field that openFilePath later puts on the view intent.
            mimeType = descriptionItem.getContentType().getType();
            if (mimeType == null) {
                descriptionItem.acceptVisitor(visitor, null);
            } else if ("application/octet-stream".equals(mimeType)) {
                String extension = descriptionItem.getExtension();
                // only an extension recognized as a document and as nothing else gets a MIME type lookup
                if (!typeRecognized.isSongExtension(extension)
                        && !typeRecognized.isPictureExtension(extension)
                        && !typeRecognized.isMovieExtension(extension)
                        && typeRecognized.isDocumentExtension(extension)) {
                    // The MIME type is replaced by the one mapped from the extension. The cache
                    // request is sent only if some app handles that mapped type.
                    mimeType = typeRecognized.getMimeTypeForExtension(descriptionItem.getExtension());
                    boolean bVideoSupported = canOpenWithAnyApp(log, mimeType,pagingActivity.getActivity(),
                            typeRecognized, false);
                    if (!bVideoSupported) {
                        descriptionItem.acceptVisitor(visitor, null);
                    } else {
                        ThumbnailCacheManagerImpl.ValueLoadRequest request = new ThumbnailCacheManagerImpl.ValueLoadRequest(item.getItemUid(), typeRecognizationUtils.getValueType(descriptionItem.getExtension()), ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.GET, null, loadResponseListener);
                        request.setTag(item);
                        thumbnailCacheManagerProvider.get().preload(request);
                    }
                } else {
                    descriptionItem.acceptVisitor(visitor, null);
                }
            } else if (descriptionItem instanceof DocumentDescriptionItem ||
                    descriptionItem instanceof NotSupportedDescriptionItem) {
                boolean bVideoSupported = canOpenWithAnyApp(log, mimeType, pagingActivity.getActivity(), typeRecognized, false);
                if (!bVideoSupported) {
                    descriptionItem.acceptVisitor(visitor, null);
                } else {
                    // Opens from an adapter of type ALL are tracked as a document media-open
                    // event.
                    if (descriptionItem.getAdapterType() != null && descriptionItem.getAdapterType().equals("ALL")) {
                        Map<String, String> map = new ArrayMap<>();
                        map.put("Media Type", "Documents");
                        map.put("Page", "All Files");
                        analytics.trackEventWithParams("Media Open", map);
                    }
                    ThumbnailCacheManagerImpl.ValueLoadRequest request = new ThumbnailCacheManagerImpl.ValueLoadRequest(item.getItemUid(), typeRecognizationUtils.getValueType(descriptionItem.getExtension()), ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.GET, null, loadResponseListener);
                    request.setTag(item);
                    thumbnailCacheManagerProvider.get().preload(request);
                }
            } else {
                descriptionItem.acceptVisitor(visitor, null);
            }
        }
    }

    /**
     * Asks the cache for an item's value, keyed by checksum rather than item uid, so the item can
     * be opened or picked. A null item does nothing.
     */
    public void requestThumbnail(DescriptionItem item) throws ModelException {
        if (item != null) {
            descriptionItem = item;
            mimeType = item.getContentType().getType();
            // An empty content type falls back to the platform's extension map, and that lookup
            // can still return null.
            boolean mimeTypeEmpty = TextUtils.isEmpty(mimeType);
            if (mimeTypeEmpty) {
                String extension = item.getExtension();
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (mimeType != null) {
                    log.verboseFormat(TAG, "mimetype = %s", mimeType);
                }
            }
            final boolean isPicker = isContentPickerMode();
            // Outside picker mode, an item with no MIME type cannot be opened, so the call throws
            // before any request is sent. Picker mode goes on without a type.
            if (!isPicker && TextUtils.isEmpty(mimeType)) {
                throw new ModelException("err_illegalargument", "Can not determine MIME type, can not open item");
            }

            ThumbnailCacheManagerImpl.ValueLoadRequest request = new ThumbnailCacheManagerImpl.ValueLoadRequest(item.getChecksum(), typeRecognizationUtils.getValueType(descriptionItem.getExtension()), ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.GET, null, loadResponseListener);
            request.setTag(item);
            // Only picker requests change the check type; other requests keep the default.
            if (isPicker) {
                request.setCheckType(
                        ThumbnailCacheManagerImpl.ValueLoadRequest.ImageValueCheckType.LOCAL_PATH_ONLY);
            }
            thumbnailCacheManagerProvider.get().preload(request);
        }
    }

    /**
     * Fills the menu by item type: songs, movies and pictures each get their own three strings.
     * Other items get the document strings when they are text files or a handler exists, and the
     * generic update otherwise.
     */
    public void populateContextMenu(DescriptionItem item, Menu menu, boolean bVideoManagerIsAvailable) {
        String mimeType = item.getMimeType();
        String ext = item.getExtension();

        boolean ext_exists = ext != null && !ext.isEmpty();

        if (item instanceof SongDescriptionItem) {
            DynamicContextMenu.addContextMenuItems(menu, R.string.oS, R.string.dI, R.string.oT);
            // Song menus hide and disable this menu item when the menu has it.
            MenuItem miHome = menu.findItem(R.id.bM);
            if (miHome != null) {
                miHome.setVisible(false);
                miHome.setEnabled(false);
            }
        } else if (item instanceof MovieDescriptionItem) {
            DynamicContextMenu.addContextMenuItemsCompact(menu, R.string.qI, R.string.dJ, R.string.qL);
        } else if (item instanceof PictureDescriptionItem) {
            DynamicContextMenu.addContextMenuItemsCompact(menu, R.string.ks, R.string.dH, R.string.kt);
        } else if (isTextFile(item) || (ext_exists
                ? canOpenWithAnyApp(log, mimeType, pagingActivity.getActivity(), typeRecognized, false)
                : canOpenWithAnyAppUnchecked(log, mimeType, pagingActivity.getActivity(), typeRecognized, false))) {
            // Among openable items, only documents and unsupported items that are text files get
            // the document entries. The rest fall through to updateContextMenuItems, like
            // unopenable items.
            if (item instanceof DocumentDescriptionItem ||
                    (item instanceof NotSupportedDescriptionItem && isTextFile(item))) {
                DynamicContextMenu.addContextMenuItemsCompact(menu, R.string.eB, R.string.eA, R.string.eC);
            } else {
                DynamicContextMenu.updateContextMenuItems(menu, bVideoManagerIsAvailable, R.string.gi, R.string.gh);
            }
        } else {
            DynamicContextMenu.updateContextMenuItems(menu, bVideoManagerIsAvailable, R.string.gi, R.string.gh);
        }
    }

    /**
     * True only for a txt extension, in any case, together with the exact type
     * application/octet-stream. For example, TXT with that type is true, while txt with text/plain
     * is false.
     */
    private static boolean isTextFile(DescriptionItem item) {
        String mimeType = item.getMimeType();
        String ext = item.getExtension();
        boolean ext_exists = ext != null && !ext.isEmpty();
        return (ext_exists && "txt".equalsIgnoreCase(ext)) && ("application/octet-stream".equals(mimeType));
    }

    /**
     * Needs both the extras flag and the ContentPicker type, which is what makes the ContentPicker
     * casts elsewhere valid whenever this returns true. A null activity or missing extras gives
     * false.
     */
    boolean isContentPickerMode() {
        Bundle bundle = pagingActivity != null ? pagingActivity.getExtras() : null;
        boolean isPickerForGetContentIntent = bundle != null
                && bundle.getBoolean("is_picker_for_get_content", false);
        boolean isContentPickerActivity = (pagingActivity instanceof ContentPicker);
        return isPickerForGetContentIntent && isContentPickerActivity;
    }

    /**
     * Dismisses the current download dialog directly, logging and ignoring any exception from
     * dismiss. A null dialog is only logged. The field itself is left unchanged.
     */
    public void dismissDialog() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                log.verboseFormat(TAG, "dismissDialog: Could not dismiss dialog");
            }
        } else {
            log.verboseFormat(TAG, "dismissDialog: Dialog is null, ignoring.");
        }
    }
}
