/*
 * Takes content shared by other apps (a single send or a multiple send) and turns each item into
 * an upload entry. onCreate first checks for a Wi-Fi-only sync setting while only mobile data is
 * connected, and in that case shows a dialog. Otherwise, or after the user presses OK, it asks the
 * NAB service for status. Either callback creates the media scanner and processes the intent.
 * handleIntent resolves each shared uri to a local file, either a media-store path or a copy in
 * Cache/.Temp, builds a typed description item, queues videos for scanning and hands the list to
 * checkLoginAndUpload. If the user is not logged in or the configuration is missing, the app is
 * launched and the items are kept until a preference change reports a login, which restarts the
 * upload.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.ContentType;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DocumentDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDetailDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.IOUtils;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.AlertActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadFileAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadFileActionFactory;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.minonia.android.tos.TermsOfServicesManager;
import com.minonia.mockable.android.widget.ToastFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * The preference listener is used to resume a deferred upload. The FileActionListener callbacks do
 * nothing in this class.
 */
public class OneTouchUploadActivity extends RootActivity implements SharedPreferences.OnSharedPreferenceChangeListener, FileActionListener {

    private static final String LOG_TAG = OneTouchUploadActivity.class.getSimpleName();

    /**
     * Queried in onCreate, together with the sync setting, to decide whether the Wi-Fi warning
     * dialog is needed.
     */
    @Inject
    WifiStatusProvider wifiStatusProvider;

    @Inject
    BaseActivityUtils mBaseActivityUtils;

    @Inject
    LocalDescriptionHelper mLocalDescriptionHelper;

    @Inject
    DataStorage mDataStorage;

    @Inject
    NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;

    @Inject
    LocalDetailDescriptionFactory mLocalDetailDescriptionFactory;

    @Inject
    PreferenceManager mPreferenceManager;

    @Inject
    AuthenticationStorage mAuthenticationStorage;

    @Inject
    NabUiUtils mNabUiUtils;

    @Inject
    PreferencesEndPoint mPreferencesEndPoint;

    @Inject
    IntentActivityManager mIntentActivityManager;

    @Inject
    Provider<SyncConfigurationPrefHelper> syncConfigurationPrefHelperProvider;

    /**
     * Null-checked before use in handleIntent.
     */
    @Inject
    Appenrich mAppenrich;

    @Inject
    UploadFileActionFactory mUploadFileActionFactory;

    @Inject
    ToastFactory mToastFactory;

    @Inject
    TermsOfServicesManager termsOfServicesManager;

    /**
     * Set when a shared uri cannot be turned into a file uri; it makes the next
     * createDescriptionItem build a document item. It is reset only when that call actually builds
     * an item, so after a failed item the flag carries over to the next one.
     */
    private boolean forceDocument;

    // file paths queued for the media scanner, cleared once the last one
    // has been scanned.
    LinkedList<String> pendingFilePaths;

    // media scanner for the queued file paths
    MediaScannerConnection mediaScanner;

    /**
     * Items held back while the app is launched for login or configuration.
     * onSharedPreferenceChanged takes them, clears the field and retries the upload.
     */
    private ArrayList<DescriptionItem> pendingDescriptionItems;

    /**
     * Static reference set in handleIntent. It is the listener registered in handleLaunchResult
     * and unregistered in onSharedPreferenceChanged.
     */
    private static OneTouchUploadActivity activeInstance;

    /**
     * The store on which the deferred-upload listener was registered, kept so that the same store
     * is used to unregister it.
     */
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        if (getExited()) { // nothing to do once the activity has exited
            return;
        }

        // The helper is fetched from its provider each time the activity is created.
        boolean isWifiAutomaticallySyncSettingOn = syncConfigurationPrefHelperProvider.get()
                .isSettingEnabled("is.wifi.on");
        boolean isWifiAttached = wifiStatusProvider.isWifiConnected();
        boolean isAnyNetowrkAttached = wifiStatusProvider.isWifiOrMobileConnected();

        // Example: mobile data on, Wi-Fi off and the setting on gives the dialog. With no network
        // at all, isAnyNetowrkAttached is false, so the dialog is skipped and the NAB path runs.
        // The activity stays open while the dialog waits for OK or Cancel.
        if (isAnyNetowrkAttached && isWifiAutomaticallySyncSettingOn && !isWifiAttached) {

            // The listeners are registered under the same id that the dialog intent carries in its
            // "id" extra below.
            AlertActivity.addListeners("oneTouchUploadNetworkError",
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            onWifiDialogOk();
                        }
                    }, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            onWifiDialogCancel();
                        }
                    });

            Intent wifiErrorDialog = new Intent(this, AlertActivity.class);

            wifiErrorDialog.putExtra("id", "oneTouchUploadNetworkError");
            wifiErrorDialog.putExtra("ismsgstringreceived", true);
            wifiErrorDialog.putExtra("title",
                    com.bridato.syncdrive.android.ui.R.string.media_backup_no_wifi_connected);
            wifiErrorDialog.putExtra("message", getString(R.string.settings_wifi_not_connected) + "\n"
                    + getString(R.string.settings_wifi_not_connected_info_question));
            wifiErrorDialog.putExtra("actionbuttontext", R.string.lbl_media_ok);
            wifiErrorDialog.putExtra("cancelbuttontext", R.string.btn_media_cancel);
            // NEW_TASK together with MULTIPLE_TASK starts the dialog in a task of its own.
            wifiErrorDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

            startActivity(wifiErrorDialog);

        }

        else if (!mNabUtil.checkMDNChange(true)) {
            // Reached only when checkMDNChange(true) returns false. Otherwise nothing more happens
            // in onCreate.
            requestNabStatus();
        }

    }

    /**
     * Sends NAB service call 26 with appInForeground always set to true, adding type "config" when
     * the state is not provisioned. Both callbacks continue the share flow, so the upload does not
     * depend on whether the call succeeded.
     */
    private void requestNabStatus() {
        Map<String, Object> nabArgument = new HashMap<String, Object>();
        boolean appInForeground = true;

        nabArgument.put("appInForeground", appInForeground);

        if (!mNabUtil.isStateProvisioned()) {
            nabArgument.put("type", "config");
        }
        NabCallback nabCallback = new NabCallback() {
            @Override
            public void onNabCallSuccess(int action, Map<String, Object> resultdata) {

                // On success, the flow stops here without finishing the activity when the update
                // check value is 1 or the terms are not accepted.
                if (1 == (mNabUtil.getUpdateCheckValueFromTreasure())
                        || !termsOfServicesManager.isTOSAccepted()) {
                    return;
                }
                // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY is set when the activity is reopened from
                // the recent-tasks list. In that case the shared content is not uploaded again;
                // the main app is opened and this activity finishes.
                boolean intentIsConsumed = (Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY == (getIntent()
                        .getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));

                mLog.debug(LOG_TAG, "isIntentConsumed: %b", intentIsConsumed);

                if (intentIsConsumed) {
                    launchAppWithAction(null);
                    finish();

                } else {

                    // The queue and the scanner must exist before handleIntent runs, because
                    // handleIntent and createDescriptionItem lock on pendingFilePaths, and
                    // synchronizing on null throws.
                    pendingFilePaths = new LinkedList<String>();
                    mediaScanner = new MediaScannerConnection(getApplicationContext(),
                            new MediaScannerConnection.MediaScannerConnectionClient() {
                                @Override
                                public void onMediaScannerConnected() {
                                    // The connection is asynchronous. handleIntent calls connect()
                                    // only after all items have been created, so the queue is
                                    // already filled when this runs.
                                    synchronized (pendingFilePaths) {
                                        // scan all files
                                        for (String path : pendingFilePaths) {
                                            mediaScanner.scanFile(path, null);
                                        }
                                    }
                                }

                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    synchronized (pendingFilePaths) {
                                        // disconnect once the last file is scanned.
                                        if (path.equals(pendingFilePaths.getLast())) {
                                            mediaScanner.disconnect();
                                            pendingFilePaths.clear();
                                        }
                                    }
                                }
                            });
                    handleIntent();
                }

            }

            // Same flow as on success, but without the update and terms check.
            @Override
            public void onNabCallFail(NabException nabException) {

                boolean intentIsConsumed = (Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY == (getIntent()
                        .getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));

                mLog.debug(LOG_TAG, "isIntentConsumed: %b", intentIsConsumed);

                if (intentIsConsumed) {
                    launchAppWithAction(null);
                    finish();

                } else {

                    pendingFilePaths = new LinkedList<String>();
                    mediaScanner = new MediaScannerConnection(getApplicationContext(),
                            new MediaScannerConnection.MediaScannerConnectionClient() {
                                @Override
                                public void onMediaScannerConnected() {
                                    synchronized (pendingFilePaths) {
                                        // scan all files
                                        for (String path : pendingFilePaths) {
                                            mediaScanner.scanFile(path, null);
                                        }
                                    }
                                }

                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    synchronized (pendingFilePaths) {
                                        // disconnect once the last file is scanned.
                                        if (path.equals(pendingFilePaths.getLast())) {
                                            mediaScanner.disconnect();
                                            pendingFilePaths.clear();
                                        }
                                    }
                                }
                            });
                    handleIntent();
                }

            }
        };

        // Creates a service handler bound to this callback and issues the call with the arguments
        // built above.
        mNabSyncServiceHandlerFactory.create(nabCallback).makeServiceCall(26, nabArgument);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener on the NAB preferences is active only between onResume and onPause.
        mNabUiUtils.getNabPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mNabUiUtils.getNabPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Acts only when the intent carries EXTRA_STREAM or EXTRA_TEXT, has a non-null type and its
     * action is SEND or SEND_MULTIPLE. For any non-null intent that does not return early, it
     * tracks the interaction event and finishes the activity after handing the items over.
     */
    private void handleIntent() {
        Intent intent = getIntent();

        if (intent != null) {
            mLog.verbose(LOG_TAG, "intent != null");
            boolean hasExtraStream = intent.hasExtra(Intent.EXTRA_STREAM);
            boolean hasExtraText = intent.hasExtra(Intent.EXTRA_TEXT);

            if (hasExtraStream) {
                mLog.debug(LOG_TAG, "this intent DOES have required Extra(Intent.EXTRA_STREAM)");
            }
            if (hasExtraText) {
                mLog.debug(LOG_TAG, "this intent DOES have required Extra(Intent.EXTRA_TEXT)");
            }

            // Set before any upload starts, so that handleLaunchResult has a listener to register.
            activeInstance = this;
            String type = intent.getType();
            mLog.verbose(LOG_TAG, "intent type=%s", type);
            if (hasExtraStream || hasExtraText) {
                if (type != null) {
                    String action = intent.getAction();
                    if (Intent.ACTION_SEND.equals(action)) {
                        DescriptionItem descriptonItem = null;
                        Uri streamUri = null;
                        // When both extras are present, the stream is used and the text is
                        // ignored.
                        if (hasExtraStream) {
                            streamUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                            mLog.verbose(LOG_TAG, "STREAM uri=%s", streamUri);
                        } else {
                            // handle plain text share.
                            String text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
                            mLog.verbose(LOG_TAG, "Intent.EXTRA_TEXT=%s", text);
                            // The text is saved into a .txt file and from then on is treated like
                            // any shared file uri.
                            streamUri = createUriFromText(text);
                            mLog.verbose(LOG_TAG, "streamUri=%s", streamUri);

                        }
                        Uri filePathUri = resolveMediaFilePath(streamUri);
                        if (filePathUri != null) {
                            mLog.verbose(LOG_TAG, "created file uri.");
                            streamUri = filePathUri;
                        } else {
                            Uri fileUri = copyContentToFile(streamUri);
                            if (fileUri != null) {
                                mLog.verbose(LOG_TAG, "created file uri.");
                                streamUri = fileUri;
                            } else {
                                mLog.verbose(LOG_TAG,
                                        "force document - can't create file uri from uri=%s",
                                        streamUri);
                                forceDocument = true;
                            }
                        }
                        if (streamUri != null) {
                            descriptonItem = createDescriptionItem(streamUri, type, action);
                            // Video items add their paths to the queue during
                            // createDescriptionItem. The scanner connects only if something was
                            // queued.
                            synchronized (pendingFilePaths) {
                                if ((pendingFilePaths != null) && !pendingFilePaths.isEmpty()) {
                                    mediaScanner.connect();
                                }
                            }

                            mLog.debug(LOG_TAG, "user is logged in, try to do addd backup");

                            // A null item, from an unsupported scheme, a private file or an
                            // unresolvable path, means nothing is uploaded, but the activity still
                            // finishes below.
                            if (descriptonItem != null) {
                                mLog.debug(LOG_TAG, "startFileUpload(DescriptionItem)");
                                ArrayList<DescriptionItem> itemList = new ArrayList<DescriptionItem>();
                                itemList.add(descriptonItem);
                                startFileUpload(itemList);
                            }
                        }
                    } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                        // Returning here skips both the event tracking and finish(), so the
                        // activity stays open.
                        if (!hasExtraStream) {
                            mLog.verbose(LOG_TAG,
                                    "SEND_MULTIPLE: but EXTRA_TEXT and NO EXTRA_STREAM?! it should not happen - returning");
                            return;
                        }

                        DescriptionItem descriptionItem = null;
                        ArrayList<DescriptionItem> descriptionItemList = new ArrayList<DescriptionItem>();
                        ArrayList<Parcelable> uriList = intent
                                .getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                        // Each uri goes through the same resolution as a single send. A failed
                        // resolution only sets forceDocument, and the item is still attempted with
                        // the original uri.
                        if (!uriList.isEmpty()) {
                            for (Parcelable uriItem : uriList) {
                                Uri streamUri = (Uri) uriItem;
                                Uri filePathUri = resolveMediaFilePath(streamUri);
                                if (filePathUri == null) {
                                    // copy the content to a temp file
                                    filePathUri = copyContentToFile(streamUri);
                                }
                                if (filePathUri != null) {
                                    streamUri = filePathUri;
                                    mLog.verbose(LOG_TAG, "created file uri.");
                                } else {
                                    mLog.verbose(LOG_TAG,
                                            "force document - can't create file uri from uri=%s",
                                            streamUri);
                                    forceDocument = true;
                                }
                                descriptionItem = createDescriptionItem(streamUri, type, action);
                                if (descriptionItem != null) {
                                    descriptionItemList.add(descriptionItem);
                                }
                            }
                            synchronized (pendingFilePaths) {
                                if ((pendingFilePaths != null) && !pendingFilePaths.isEmpty()) {
                                    mediaScanner.connect();
                                }
                            }

                            mLog.debug(LOG_TAG, "user is logged mulbtin, try to do a backup");

                            // Items that came back null are dropped. An empty list still reaches
                            // checkLoginAndUpload, where it is only logged once the user is logged
                            // in.
                            startFileUpload(descriptionItemList);
                        }

                    }
                }
            }
            if (mAppenrich != null) {
                mAppenrich.trackEvent("CLOUD_APP_INTERACTIONS");
            }
            // Finishes the activity even though the upload itself is still running through
            // runOnUiThread.
            finish();
        } else {
            mLog.verbose(LOG_TAG, "oh no! intent == null");
        }
    }

    /**
     * Writes the whole text to a file named after its first ten characters at most, lowercased,
     * with spaces and slashes turned into underscores. Example: "Hello World notes" gives "hello
     * worl", then "hello_worl.txt". The same prefix overwrites the earlier file. Returns null if
     * any file step throws an IOException.
     */
    private Uri createUriFromText(String text) {
        Uri uri = null;
        mLog.verbose(LOG_TAG, "createUriFromPlainText text=%s", text);

        try {
            int maxNameLength = 10;
            String filename = text.substring(0, (maxNameLength >= text.length()) ? text.length()
                    : maxNameLength).toLowerCase();
            // path separators would point the file into other folders
            filename = filename.trim().replaceAll(" ", "_").replace('/', '_');
            filename += ".txt";
            mLog.verbose(LOG_TAG, "filename=%s", filename);

            String dirpath = mDataStorage.getRootPath() + "Cache/.Temp";
            mLog.verbose(LOG_TAG, "full dir path=%s", dirpath);

            File dir = new File(dirpath);
            // The result of mkdirs is ignored. If the folder is still missing, createNewFile
            // throws, and the method returns null.
            dir.mkdirs();

            File f = new File(dirpath + "/" + filename);
            if (f.exists()) {
                f.delete();
            }
            f.createNewFile();
            // The file is removed only when the process's virtual machine exits normally.
            f.deleteOnExit();

            BufferedWriter bw = new BufferedWriter(new FileWriter(f));
            try {
                bw.write(text);
            } finally {
                bw.close();
            }

            uri = Uri.fromFile(f);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return uri;
    }

    private Uri resolveMediaFilePath(Uri uri) {

        mLog.verbose(LOG_TAG, "starting uri=%s", uri);
        // uris other than content ones are returned unchanged
        Uri fileUri = uri;
        if ((uri != null) && uri.toString().contains("content://")) {
            fileUri = null;
            String[] proj = {
                MediaStore.Files.FileColumns.DATA
            };

            Cursor cursor = null;
            String path = null;
            try {
                // Any exception from the query is printed and leads to a null result.
                cursor = managedQuery(uri, proj, null, null, null);

                if (cursor != null) {
                    if (1 == cursor.getCount()) {
                        cursor.moveToFirst();
                        int column_index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                        path = cursor.getString(column_index);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    // The cursor is closed on every path, including after an exception.
                    LocalDescriptionHelper.closeCursor(cursor);
                }
            }
            if (path != null) {
                File file = new File(path);
                if (file.exists()) {
                    fileUri = Uri.fromFile(file);
                }
            }

        }
        return fileUri;
    }

    /**
     * Chooses the local path according to the uri scheme, drops private files, then builds a
     * picture, movie, song or document item from the recognized type. The uri must have a non-null
     * scheme, because switching on a null string throws. Returns null when no usable path is
     * found.
     */
    private DescriptionItem createDescriptionItem(Uri streamUri, String type, String action) {
        String realPath = null;

        String scheme = streamUri.getScheme();
        String mediaPath = null;

        switch (scheme) {
            case "file":
                realPath = mediaPath = streamUri.getPath();
                break;
            case "http":
            case "https":
                // http and https links are not uploaded; the user is shown a short toast and no
                // item is built.
                mToastFactory.makeText(getString(R.string.placehilder_media_no_support), Toast.LENGTH_SHORT)
                        .show();
                mediaPath = null;
                break;
            default:
                if (ContentResolver.SCHEME_CONTENT.equals(streamUri.getScheme())
                        && MediaStore.AUTHORITY.equals(streamUri.getAuthority())) {

                    String[] proj = {
                        MediaStore.Images.Media.DATA
                    };
                    mLog.debug(LOG_TAG, "getRealPathFromURI() : media store content uri");
                    Cursor cursor = managedQuery(streamUri, proj, null, null, null);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            mediaPath = realPath = cursor.getString(0);
                            // The break leaves the switch with the path from the cursor, skipping
                            // the file-existence check below.
                            break;
                        }
                    }
                    // Without a row, the uri's own text is tried as a path and kept only if a file
                    // with exactly that name exists.
                    realPath = mediaPath = streamUri.toString();

                    if (!TextUtils.isEmpty(realPath)) {
                        File f = new File(realPath);
                        if (f.exists()) {
                            mediaPath = realPath;
                        } else {
                            mediaPath = null;
                        }
                    } else {
                        mediaPath = null;
                    }

                } else {
                    mediaPath = null;
                    mLog.debug(LOG_TAG, "getRealPathFromURI: non media store content uri(%s)",
                            streamUri);
                }
                break;
        }

        // Files inside the app's own data directory are dropped, except those in the Cache/.Temp
        // copy area.
        if (mediaPath != null && isInPrivateDataDir(mediaPath)) {
            mLog.debug(LOG_TAG, "ignoring application private file, path=%s", mediaPath);
            mediaPath = null;
        }

        DescriptionItem uploadItem;
        if (mediaPath == null) {
            uploadItem = null;
        } else {
            // The extension is the text after the last dot, or "Unknown" when there is none.
            // Example: "/sdcard/photo.jpg" gives "jpg".
            String ext = "Unknown";
            int pos = mediaPath.lastIndexOf('.');
            if (pos > 0) {
                ext = mediaPath.substring(pos + 1);
            }

            mLog.debug(LOG_TAG, "ext=%s", ext);

            String recognizedType = type;
            if ("*/*".equals(type)
                    || action.equalsIgnoreCase(Intent.ACTION_SEND_MULTIPLE)) {

                recognizedType = mApiConfigManager.getMimeTypeForFile(ext, new java.io.File(mediaPath));
            }
            mLog.debug(LOG_TAG,
                    "Uploading:  type=%s, recognizedType=%s, uri=%s, path=%s",
                    type,
                    recognizedType,
                    streamUri,
                    mediaPath);

            if (!forceDocument) {
                // Matching is by substring: "image/jpeg" gives a picture, "video/mp4" a movie and
                // "audio/mpeg" a song. Anything else, or null, gives a document.
                if (recognizedType != null && recognizedType.contains("image")) {

                    uploadItem = new PictureDescriptionItem();
                    uploadItem.setIdPathFile(streamUri.toString());
                    PictureDescriptionItem pictureItem = (PictureDescriptionItem) uploadItem;
                    String[] projection = {
                            MediaStore.Files.FileColumns.DATA, MediaStore.Images.Media._ID,
                            MediaStore.Images.Media.ORIENTATION
                    };
                    Cursor cursor = null;
                    // For file uris, the factory is tried first with the flag set to true and, if
                    // that returns no cursor, again with false.
                    if ("file".equals(streamUri.getScheme())) {
                        cursor = mLocalDetailDescriptionFactory.prepareCursorForUri(streamUri,
                                getApplicationContext(),
                                    "image", projection, true);

                        if (cursor == null) {

                            cursor = mLocalDetailDescriptionFactory.prepareCursorForUri(streamUri,
                                getApplicationContext(),
                                    "image", projection, false);
                        }
                    } else {
                        cursor = managedQuery(streamUri, projection, null, null, null);

                    }
                    try {
                        // The id and orientation are set only when exactly one row matches.
                        // Otherwise the picture item keeps its defaults.
                        if ((cursor != null) && (1 == cursor.getCount())) {
                            cursor.moveToFirst();

                            int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);

                            long id = cursor.getLong(idIndex);

                            pictureItem.setId(id);

                            int orientationColumn = cursor
                                    .getColumnIndex(MediaStore.Images.Media.ORIENTATION);

                            String orientation = "0";
                            // The orientation stays "0" when the column is not found (index -1).
                            if (orientationColumn > 0) {
                                orientation = cursor.getString(orientationColumn);
                            }

                            if (!TextUtils.isEmpty(orientation)) {
                                pictureItem.setOrientation(orientation);
                            }
                        }
                    } finally {
                        LocalDescriptionHelper.closeCursor(cursor);
                    }

                } else if (recognizedType != null && recognizedType.contains("video")) {
                    synchronized (pendingFilePaths) {
                        // Only videos are queued for the media scanner.
                        pendingFilePaths.add(streamUri.getPath());
                    }
                    uploadItem = new MovieDescriptionItem();
                    uploadItem.setIdPathFile(streamUri.toString());

                } else if (recognizedType != null
                        && recognizedType.contains("audio")) {

                    uploadItem = new SongDescriptionItem();
                    uploadItem.setIdPathFile(streamUri.toString());

                } else {
                    // other file type
                    uploadItem = new DocumentDescriptionItem();
                    // Documents use the local path as their id, while the media types use the uri
                    // string.
                    uploadItem.setExtension(ext);
                    uploadItem.setIdPathFile(mediaPath);
                }
            } else {
                uploadItem = new DocumentDescriptionItem();
                uploadItem.setExtension(ext);
                uploadItem.setIdPathFile(mediaPath);
            }
            // The common fields come from the file on disk: modification time, name, size and
            // title. The content type is built from the declared intent type, not from
            // recognizedType.
            File f = new File(mediaPath);
            uploadItem.setCreationDate(new Date(f.lastModified()));
            uploadItem.setFileName(new File(mediaPath).getName());
            uploadItem.setContentType(new ContentType(type, new File(
                    mediaPath).length()));
            uploadItem.setTitle(Path.retrieveFileNameFromPath(mediaPath));
            uploadItem.setLocalFilePath(mediaPath);
            // The flag is reset only after an item has been built.
            forceDocument = false;
        }
        return uploadItem;
    }

    /**
     * Both paths are compared in canonical form, so a path with ".." segments or links is judged
     * by where it actually leads. Example: a file under the app's data directory but outside
     * Cache/.Temp returns true. A failure to resolve a path also returns true, so the file is
     * skipped.
     */
    private boolean isInPrivateDataDir(String path) {
        try {
            String target = new File(path).getCanonicalPath();
            String tempDir = new File(mDataStorage.getRootPath() + "Cache/.Temp").getCanonicalPath();
            // The separator is appended so that a sibling such as ".TempX" does not count as being
            // inside the temp folder.
            if (target.startsWith(tempDir + File.separator)) {
                return false;
            }
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Copies the content into <root>Cache/.Temp, in a folder named by the hash of the uri (so two
     * items of the same name keep their own copies). The file takes the provider's DISPLAY_NAME
     * when exactly one row comes back, and the last path segment otherwise. Returns null when the
     * stream cannot be opened, a step before the copy throws, or the copy fails.
     */
    private Uri copyContentToFile(Uri uri) {
        InputStream is = null;
        try {
            ContentResolver cr = getContentResolver();

            is = cr.openInputStream(uri);
            mLog.verbose(LOG_TAG, "is: %s", is);
            if (is != null) {
                // The folder name is the hex form of String.hashCode, which gives eight digits
                // when the hash is negative.
                String dirpath = mDataStorage.getRootPath() + "Cache/.Temp/" + Integer.toHexString(uri.toString().hashCode());
                mLog.verbose(LOG_TAG, "full dir path=%s", dirpath);

                File dir = new File(dirpath);
                dir.mkdirs();

                // Falls back to the last path segment, which may be null. If no display name
                // replaces it, the file is named "null".
                String filename = uri.getLastPathSegment();
                String[] projection = {
                    MediaStore.MediaColumns.DISPLAY_NAME
                };
                Cursor c = managedQuery(uri, projection, null, null, null);
                try {
                    if (c != null) {
                        if (1 == c.getCount()) {
                            c.moveToFirst();
                            filename = c.getString(0);
                        }
                    }
                } finally {
                    LocalDescriptionHelper.closeCursor(c);
                }

                if (filename != null) {
                    // keep only the last part of the name given by the provider
                    filename = new File(filename).getName();
                }

                File f = new File(dirpath + "/" + filename);
                // An earlier copy of the same uri is replaced.
                if (f.exists()) {
                    f.delete();
                }
                f.createNewFile();
                f.deleteOnExit();

                OutputStream os = new FileOutputStream(f);
                try {
                    int c_read = -1;
                    byte[] buffer = new byte[1024];
                    // Copies the stream in 1 KB chunks until read returns -1.
                    while (-1 != (c_read = is.read(buffer))) {
                        os.write(buffer, 0, c_read);
                    }
                    os.flush();
                } catch (Exception e) {
                    // a partial copy is removed and not returned
                    f.delete();
                    return null;
                } finally {
                    IOUtils.closeQuietly(os);
                }

                // The input stream is closed by the outer finally block after this return.
                return Uri.fromFile(f);
            }

        } catch (Exception e) {
            mLog.debug(LOG_TAG, "Can't save file from content Uri", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
        return null;
    }

    private void startFileUpload(ArrayList<DescriptionItem> selectedFileList) {
        mLog.debug(LOG_TAG, "startFileUpload(ArrayList<DescriptionItem>)");
        checkLoginAndUpload(selectedFileList);
    }

    /**
     * Marks the API configuration inactive, then decides on the UI thread. If the user is not
     * logged in, it launches the app and waits for a login. If the user is logged in but the
     * location uri is empty or both config versions are zero, it launches the main action and
     * waits on the endpoint preferences. Otherwise it starts the upload.
     */
    private void checkLoginAndUpload(final ArrayList<DescriptionItem> selectedFileList) {
        mApiConfigManager.setActive(false);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (mPreferenceManager.isUserLoggedIn()) {
                    String urlString = mApiConfigManager.getSncLocationUri();

                    boolean emptyLocationUri = TextUtils.isEmpty(urlString);

                    int globalVersion = mPreferenceManager.getGlobalVersion();
                    int localVersion = mPreferenceManager.getLocalVersion();
                    // Only both versions being zero counts as missing. For example, global 0 and
                    // local 3 is accepted.
                    boolean missingConfigVersion = (globalVersion == 0) && (localVersion == 0);
                    if (emptyLocationUri || missingConfigVersion) {

                        mLog.debug(LOG_TAG,
                            "calling relaunchApp(...) because (emptyLocationUri:%b || missingConfigVersion:%b) == true",
                                emptyLocationUri,
                                missingConfigVersion);

                        handleLaunchResult(mIntentActivityManager.getMainActionName(), true);
                    } else {
                        mLog.debug(LOG_TAG, "trying to upload now");
                        if ((selectedFileList != null) && !selectedFileList.isEmpty()) {
                            Bundle argument = new Bundle();
                            DescriptionContainer<DescriptionItem> descriptionContainer = new DescriptionContainer<DescriptionItem>();
                            descriptionContainer.setResultList(selectedFileList);
                            // Several items are marked as both backup and manual uploads; a single
                            // item is marked as a manual upload only.
                            if (1 < selectedFileList.size()) {
                                for (DescriptionItem item : selectedFileList) {
                                    item.setBackup(true);
                                    item.setManualUpload(true);
                                }
                            } else {
                                selectedFileList.get(0).setManualUpload(true);
                            }
                            // The list is sorted smallest first by getFileSize.
                            Collections.sort(selectedFileList, new FileSizeComparator());
                            argument.putSerializable("description_container",
                                    descriptionContainer);
                            UploadFileAction uploadFileAction = mUploadFileActionFactory
                                    .create(OneTouchUploadActivity.this);
                            argument.putBoolean("one_touch_upload", true);
                            // This activity is both the action's context and its listener, and its
                            // listener callbacks do nothing.
                            uploadFileAction.execute(argument, OneTouchUploadActivity.this);
                        } else {
                            mLog.error(LOG_TAG, "empty upload list, ignore!");
                        }
                    }
                } else {
                    mLog.debug(LOG_TAG, "user login: %b", false);
                    handleLaunchResult(null, false);

                }
            }

            // Stores the items, opens the app (with a null action for the login case), then
            // registers activeInstance on "GeneralPref" or on the endpoint preferences. Nothing is
            // registered while activeInstance is null.
            private void handleLaunchResult(final String urlString, boolean useEndPointPrefs) {
                pendingDescriptionItems = selectedFileList;
                launchAppWithAction(urlString);

                if (!useEndPointPrefs) {
                    // The stored login status is set to false before the listener is registered.
                    mAuthenticationStorage.setUserLoginStatus(false);
                    if (activeInstance != null) {
                        sharedPreferences = getApplicationContext().getSharedPreferences(
                            "GeneralPref", MODE_PRIVATE);
                        sharedPreferences.registerOnSharedPreferenceChangeListener(activeInstance);
                    }

                } else {
                    if (activeInstance != null) {
                        sharedPreferences = mPreferencesEndPoint.getPreferences();
                        sharedPreferences.registerOnSharedPreferenceChangeListener(activeInstance);
                    }
                }

            }

        });
    }

    @Override
    public final boolean onActionConfirmed(FileAction fileAction) {

        // Returns false without acting on the confirmation.
        return false;
    }

    @Override
    public final void onDismissed() {

    }

    @Override
    public final boolean onActionCancelled(FileAction fileAction) {
        // Returns false without acting on the cancellation.
        return false;
    }

    @Override
    protected boolean isApplicationStateValidForActivity(ApplicationState actualApplicationState) {
        // The activity accepts any application state.
        return true;
    }

    /**
     * Resumes a deferred upload only when the login or NAB auth status key changes while NAB is
     * authenticated and the user is logged in. The listener is removed before the upload is
     * started again.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // preferences values to take into account to start the upload.

        boolean doUpload = false;
        // Example: "user_login_status_key" changes while NAB is authenticated, so the upload is
        // retried. Any other key is ignored.
        if ("user_login_status_key".equals(key)) {
            doUpload = mPreferenceManager.isNabAuthenticated();
        } else if ("nab_auth_status_key".equals(key)
                && mPreferenceManager.isNabAuthenticated()) {
            doUpload = true;
        }
        if (doUpload) {
            boolean userLoginStatus = mPreferenceManager.isUserLoggedIn();
            mLog.debug(LOG_TAG, "onSharedPreferenceChanged, login status: %b", userLoginStatus);
            if (userLoginStatus) {
                // The items are taken and the field is cleared before the retry, so a later change
                // does not upload them twice. If the retry defers again, handleLaunchResult stores
                // them again.
                ArrayList<DescriptionItem> itemsToUpload = pendingDescriptionItems;
                pendingDescriptionItems = null;
                if (activeInstance != null && this.sharedPreferences != null) {
                    this.sharedPreferences.unregisterOnSharedPreferenceChangeListener(activeInstance);
                }
                checkLoginAndUpload(itemsToUpload);
            }
        }
    }

    private void launchAppWithAction(String selectedApp) {
        // Uses this app's own launcher intent. The action is the given name, or null for the login
        // case.
        Intent intent = getPackageManager().getLaunchIntentForPackage(
                getApplicationContext().getPackageName());
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setAction(selectedApp);
        startActivity(intent);

    }

    /**
     * onClick listener for ok button.
     */
    final void onWifiDialogOk() {
        mLog.debug(LOG_TAG, "onClick(OK) on wifi dialog ");
        // OK continues along the same path that onCreate takes when no warning is needed.
        if (!mNabUtil.checkMDNChange(true)) {
            requestNabStatus();
        }
    }

    /**
     * onClick listener for cancel button.
     */
    final void onWifiDialogCancel() {
        mLog.debug(LOG_TAG, "onClick(Cancel) on wifi dialog ");
        // we finish this activity
        finish();
    }

    /**
     * Orders items smallest file size first, treating a null item as size 0. The sizes are
     * compared instead of subtracted, so large long values cannot overflow the int result.
     * Example: sizes 5 and 3 give 1.
     */
    private static class FileSizeComparator implements Comparator<DescriptionItem> {

        @Override
        public int compare(DescriptionItem object1, DescriptionItem object2) {
            long size1 = object1 == null ? 0 : object1.getFileSize();
            long size2 = object2 == null ? 0 : object2.getFileSize();
            int result = 0;
            if (size1 > size2) {
                result = 1;
            } else if (size1 < size2) {
                result = -1;
            }

            return result;
        }
    }

}
