/*
 * Status screen for a running upload, download or restore, chosen by the action of the starting
 * intent. onCreate checks permissions and the caller's certificate bytes, picks the upload or
 * download utils object as activityUtils, hands it this activity's views and restores saved
 * progress. onResume then refreshes the cancel button, pause reason and progress from the upload
 * or download queue. Clicks on the layout, the cancel button and the try-again view either finish
 * the screen, confirm and cancel the transfers, or resolve a paused queue by resuming it,
 * re-authenticating or opening RoamingActivity, whose OK result resumes the queue. A null activity
 * stored in activityUtils marks a screen that was not fully set up, and most callbacks skip their
 * work in that case.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.IntentStrings;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.CancelAllDownloadTask;
import com.bridato.syncdrive.android.model.util.CancelAllUploadTask;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.MessageLooperThread;
import com.bridato.syncdrive.android.model.util.PackageSignatureHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.RestoreTask;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadStatusUiUpdater;
import com.bridato.syncdrive.android.ui.gui.fragments.DownloadHelper;
import com.minonia.mockable.android.widget.ToastFactory;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Acts as its own click listener for the progress layout, the cancel button and the try-again
 * view, and as a PagingActivity with fixed stub answers.
 */
public class UploadDownloadStatusActivity extends BaseActivity implements View.OnClickListener, Constants,
        PagingActivity {

    @Inject
    DownloadDescriptionItemHolder mDownloadDescriptionItemHolder;

    @Inject
    DownloadQueue mDownloadQueue;

    @Inject
    UploadQueue mUploadQueue;

    @Inject
    UploadStatusUiUpdater mUploadStatusUiUpdater;

    /**
     * Providers are used for the cancel-all tasks so a task object is requested at the moment the
     * user cancels rather than during injection.
     */
    @Inject
    Provider<CancelAllUploadTask> mCancelAllUploadTaskProvider;

    @Inject
    Provider<CancelAllDownloadTask> mCancelAllDownloadTaskProvider;

    @Inject
    UploadStatusActivityUtils mUploadStatusActivityUtils;

    @Inject
    DownloadStatusActivityUtils mDownloadStatusActivityUtils;

    @Inject
    AuthenticationManager mAuthenticationManager;

    @Inject
    PackageSignatureHelper mPackageSignatureHelper;

    @Inject
    Converter mConverter;

    @Inject
    MessageLooperThread mMessageLooperThread;

    @Inject
    DownloadHelper mDownloadHelper;

    @Inject
    RestoreTask.RestoreTaskListener mRestoreTaskListener;

    @Inject
    ToastFactory mToastFactory;

    @Inject
    IntentStrings intentStrings;

    @Inject
    NotificationManager mNotificationManager;

    @Inject
    Appenrich appenrich;

    /**
     * Either the upload or the download utils object, chosen in onCreate from the intent action;
     * it holds the views, progress values, saved state and pause reason that the other methods
     * read.
     */
    protected UploadDownloadStatusActivityUtils activityUtils;

    /**
     * Set by onActivityResult and read once and cleared by onResume, so a return from a started
     * activity skips the progress refresh only on the following resume.
     */
    private boolean resultReceived;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // for tablet UI disable drawer menu
        if (showTabletUI()) {
            setNeedDrawerMenu(false);
        }

        // Upload uses the upload utils; both the download and the restore action use the download
        // utils.
        if (isCalledFromUpload()) {
            activityUtils = mUploadStatusActivityUtils;
        } else if (isCalledFromDownload() || isCalledFromMmRestore()) {
            activityUtils = mDownloadStatusActivityUtils;
        }
        // The required permission set depends on a boolean resource; without those permissions the
        // permission screen is launched and this activity finishes.
        String[] permissionStrings = mPermissionManager.getRequiredPermissions(getResources().getBoolean(R.bool.h));
        if (!mPermissionManager.hasPermissions(this, permissionStrings)) {
            mActivityLauncher.launchPermissionActivity(this, 3, 2, true);
            finish();
        }
        if (!getExited()) {

            // check for valid signature
            final byte[] cert = getIntent().getByteArrayExtra("cert_bytes");
            // The caller must put its certificate bytes in the cert_bytes extra; if the helper
            // rejects them the screen finishes and returns before this activity is stored in
            // activityUtils.
            if (!mPackageSignatureHelper.isValidSignature(cert)) {
                mLog.d("gui.activities.UploadDownloadStatusActivity", "not valid signature, finishing");
                finish();
                return;
            }

            // The saved bundle is kept on the utils object so the restore block below can read it
            // through getSavedState.
            activityUtils.setSavedState(savedInstanceState);

            // When finishOnClose returns true, only a plain layout is shown and the stored
            // activity is cleared, which makes onResume, onSaveInstanceState and the resolve
            // methods skip their work.
            if (mNetworkSwitchingDialogs.finishOnClose(this)) {
                setContentView(R.layout.cl);
                activityUtils.setActivity((Activity) null);
            } else {
                boolean uploadValidFlag = mUploadQueue.isUploading();
                boolean downloadValidFlag = mDownloadQueue.isActive();
                boolean roamingFlag = mUploadQueue.isRoaming();

                // Finishes unless the screen has something to show: a download call needs an
                // active download queue, an upload call needs an uploading or roaming upload
                // queue, and a restore call is always accepted. For example, a download intent
                // while the download queue is inactive makes the first clause true, the second
                // true because it is not an upload intent, and the third true, so the screen
                // finishes.
                if ((!isCalledFromDownload() || !downloadValidFlag)
                        && (!isCalledFromUpload() || !uploadValidFlag && !roamingFlag) && !isCalledFromMmRestore()) {
                    mLog.d("gui.activities.UploadDownloadStatusActivity", "invalid state, finishing");
                    finish();
                }
                mLog.d("gui.activities.UploadDownloadStatusActivity", ".called");

                // needs to be stored before accessing views using the
                // activity-specific findViewById-method below
                activityUtils.setActivity(this);
                setContentView(R.layout.cG);

                ((TextView) findViewById(R.id.kp)).setText(R.string.jM);
                setActionBarTitle(R.string.jM);
                ((TextView) findViewById(R.id.ko)).setText(R.string.jV);

                // Each view is handed to activityUtils, which updates them later; the IDs here
                // must exist in the layout set just above.
                activityUtils.setProgressTextView((TextView) findViewById(R.id.kn));
                activityUtils.setFileContentView((TextView) findViewById(R.id.kl));
                activityUtils.setProgressBar((ProgressBar) findViewById(R.id.km));
                activityUtils.setLayout((RelativeLayout) findViewById(R.id.gE));
                activityUtils.setRemainingTimeView((TextView) findViewById(R.id.kh));
                // The layout, the cancel button and the try-again view all route to onClick, which
                // tells them apart by view ID.
                activityUtils.getLayout().setOnClickListener(this);
                activityUtils.setCancelButton((Button) findViewById(R.id.kj));
                activityUtils.getCancelButton().setOnClickListener(this);
                activityUtils.getActivity().findViewById(R.id.kk).setOnClickListener(this);
                activityUtils.setAdditionalTextView((TextView) findViewById(R.id.l));

                if (256 == activityUtils.pauseReasonCode) {
                    activityUtils.setAdditionalTextBattery();
                }

                // On re-creation the saved values are written straight into the views and also
                // copied into the progress values map, so restoreViewContents and later updates
                // see the same state.
                if (activityUtils.getSavedState() != null) {

                    activityUtils.getFileContentView().setText(
                            activityUtils.getSavedState().getCharSequence("file content progress value"));

                    activityUtils.getProgressBar()
                            .setProgress(activityUtils.getSavedState().getInt("progress value"));

                    activityUtils.getProgressTextView().setText(
                            activityUtils.getSavedState().getCharSequence("progress text"));

                    CharSequence savedFileContent = activityUtils.getSavedState().getCharSequence(
                            "file content progress value");
                    // Blank or missing texts are not copied, so an empty saved text never
                    // overwrites a value already in the map.
                    if (savedFileContent != null && !savedFileContent.toString().trim().isEmpty()) {
                        activityUtils.getProgressValues().put("file content progress value",
                                savedFileContent);
                    }
                    CharSequence savedProgressText = activityUtils.getSavedState().getCharSequence(
                            "progress text");
                    if (savedProgressText != null && !savedProgressText.toString().trim().isEmpty()) {
                        activityUtils.getProgressValues().put("progress text",
                                savedProgressText);
                    }
                    // -1 is the default for a missing progress key and means nothing is copied; a
                    // saved 0 is still copied.
                    int savedProgressValue = activityUtils.getSavedState().getInt(
                            "progress value", -1);
                    if (-1 != savedProgressValue) {
                        activityUtils.getProgressValues().put("progress value",
                                savedProgressValue);
                    }

                }
                // Applies the map's contents to the views, whether they came from the bundle above
                // or were already in the map.
                restoreViewContents();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the analytics session that onResume starts, so the two calls pair up across each
        // visible period.
        analyticsSessionStop();
    }

    /**
     * Copies each of the three progress map entries into its view when present; a missing entry
     * leaves the view as it is. The keys are the same strings used by onSaveInstanceState and
     * onCreate, so a change to one must be made in all three places.
     */
    private void restoreViewContents() {
        CharSequence fileStatus = (CharSequence) activityUtils.getProgressValues().get(
                "file content progress value");
        if (fileStatus != null) {
            activityUtils.getFileContentView().setText(fileStatus);
        }

        CharSequence progressText = (CharSequence) activityUtils.getProgressValues().get(
                "progress text");
        if (progressText != null) {
            activityUtils.getProgressTextView().setText(progressText);
        }

        final Integer progressBarCurrentValueInt = (Integer) activityUtils.getProgressValues().get(
                "progress value");
        if (progressBarCurrentValueInt != null) {
            activityUtils.getProgressBar().setProgress(progressBarCurrentValueInt.intValue());
        }

        mLog.d("gui.activities.UploadDownloadStatusActivity",
                "updateViewContentsFromSavedContent, fileContent: %s, progressText: %s, progressValue: %s",
                activityUtils.getFileContentView().getText(),
                activityUtils.getProgressTextView().getText(),
                Integer.valueOf(activityUtils.getProgressBar().getProgress()));
    }

    /**
     * The three action checks compare the current intent's action to strings from intentStrings
     * and are re-evaluated on each call rather than cached.
     */
    private boolean isCalledFromDownload() {
        return matchesAction(intentStrings.getDownloadAction(), getIntent());
    }

    private boolean isCalledFromUpload() {
        return matchesAction(intentStrings.getUploadAction(), getIntent());
    }

    private boolean isCalledFromMmRestore() {
        return matchesAction(intentStrings.getMmRestoreAction(), getIntent());
    }

    /**
     * The configured action is the receiver of equals, so an intent without an action simply does
     * not match.
     */
    private static boolean matchesAction(final String action, final Intent intent) {
        return action.equals(intent.getAction());
    }

    @Override
    protected void onResume() {
        mLog.d("gui.activities.UploadDownloadStatusActivity", "> onResume()");
        analyticsSessionStart();

        // The flag is copied and cleared before super.onResume, so only this one resume sees the
        // value that onActivityResult set.
        final boolean resultReceived = this.resultReceived;
        this.resultReceived = false;

        super.onResume();

        // first we need to ensure if the activity was properly instantiated
        // (UploadDownloadStatusActivity > onCreate()), if it wasn't (eg. due to
        // the
        // calling Signature not being valid) we just ignore the default
        // implementation
        if (activityUtils.getActivity() != null) {

            final boolean calledFromDownload = isCalledFromDownload();
            final boolean calledFromUpload = isCalledFromUpload();
            final boolean calledFromMmRestore = isCalledFromMmRestore();

            mLog.d("gui.activities.UploadDownloadStatusActivity",
                    "onResume calledFromUpload: %b, calledFromDownload: %b, calledFromMmRestore: %b",
                    Boolean.valueOf(calledFromUpload), Boolean.valueOf(calledFromDownload), Boolean.valueOf(calledFromMmRestore));

            // The cancel button and remaining time start hidden and are shown again only by the
            // branch for the current call when its transfer is pending, active or not cancelled.
            activityUtils.hideCancelButtonAndRemainingTime();
            if (calledFromUpload) {
                mLog.d("gui.activities.UploadDownloadStatusActivity", "onResume calledFromUpload");
                final UploadQueue uploadQueue = mUploadQueue;
                if (hasPendingUploads()) {
                    activityUtils.showCancelButtonAndRemainingTime(false);
                    activityUtils.getCancelButton().setText(R.string.qq);
                    // The utils pause reason is set to 3 for uploads and 2 for downloads and
                    // restore; onClick compares against these values when the layout is tapped.
                    activityUtils.setPauseReason(3);
                }

                final int errors = uploadQueue.getPauseReason();
                // Progress is refreshed only when the queue has no pause reason, no activity
                // result just came back and uploads are pending.
                if (0 == errors && !resultReceived && hasPendingUploads()) {
                    // Skipped when the UI updater reports cancellation or nothing is queued,
                    // leaving whatever the views already show.
                    if (!mUploadStatusUiUpdater.isCancelled() && 0L != uploadQueue.getTotalQueuedSize()) {

                        final boolean isInSingleFileMode = uploadQueue.hasSingleItemQueued();
                        mLog.d("gui.activities.UploadDownloadStatusActivity",
                                "onCreate, UploadQueue.isInSingleFileMode = %b",
                                Boolean.valueOf(isInSingleFileMode));

                        // Several queued items show overall progress with the updater's status
                        // message; a single item shows that file's own progress and its status
                        // text.
                        if (!isInSingleFileMode) {
                            int overallProgress = uploadQueue.getTotalUploadProgress();
                            String progressText = mUploadStatusUiUpdater.buildStatusMessage(this);
                            mLog.d("gui.activities.UploadDownloadStatusActivity",
                                    "onCreate: updating progress with: overallProgress = %d, progressString = %s",
                                    Integer.valueOf(overallProgress), progressText);
                            activityUtils.updateUploadProgress(overallProgress, progressText,
                                    activityUtils.getUploadRemainingTime());
                        } else {
                            int progress = uploadQueue.getCurrentFileProgress();

                            String fileTitle = activityUtils.getFileStatusText();
                            mLog.d("gui.activities.UploadDownloadStatusActivity",
                                    "onCreate: updating progress with: currentProgress = %d, uploadTitle = %s",
                                    Integer.valueOf(progress), fileTitle);
                            activityUtils.updateUploadProgress(progress, fileTitle,
                                    activityUtils.getUploadRemainingTime());
                        }
                    }
                }
                // Runs whether or not progress was updated, so the layout's visibility is
                // recomputed on every upload resume.
                activityUtils.updateProgressLayoutVisibility();
            } else if (calledFromDownload) {
                mLog.d("gui.activities.UploadDownloadStatusActivity", "onResume calledFromDownload");
                final DownloadQueue downloadQueue = mDownloadQueue;
                if (downloadQueue.isActive()) {
                    activityUtils.showCancelButtonAndRemainingTime(false);
                    activityUtils.getCancelButton().setText(R.string.qq);
                    // The prefix text depends on whether the description holder reports an active
                    // download.
                    activityUtils.setProgressPrefix(
                            getString(mDownloadDescriptionItemHolder.getDownloading() ? R.string.fU
                                    : R.string.fN));
                    activityUtils.setPauseReason(2);

                    if (mDownloadQueue.isActive()) {
                        final int errors = downloadQueue.getPauseReason();
                        if (0 == errors && !resultReceived) {
                            if (0L != downloadQueue.getTotalQueuedBytes()) {
                                // Exactly one queued file passes the byte counts directly; more
                                // than one shows a percentage, for example 25 of 100 transferred
                                // bytes gives round(100 * 25 / 100) = 25; a file count of zero
                                // updates nothing.
                                if (1L == downloadQueue.getQueuedFileCount()) {
                                    // single file download
                                    activityUtils.updateProgress(
                                            downloadQueue.getTransferredBytes(),
                                            downloadQueue.getTotalQueuedBytes(),
                                            activityUtils.getDownloadRemainingTime());
                                } else if (1L < downloadQueue.getQueuedFileCount()) {
                                    // multiple file download
                                    int overallProgress = Math.round(100.0F
                                            * Float.valueOf((float) downloadQueue.getTransferredBytes())
                                            / Float.valueOf((float) downloadQueue.getTotalQueuedBytes()));
                                    // The current file number is the queued count minus the
                                    // remaining queue size plus one, so with 5 files queued and 3
                                    // still in the queue the message shows file 3 of 5, followed
                                    // by the transferred and total sizes in byte units.
                                    String progressString = String.format(
                                            getString(mDownloadDescriptionItemHolder.getDownloading() ?
                                                    R.string.fV : R.string.fO),
                                            String.valueOf(downloadQueue.getQueuedFileCount()
                                                    - downloadQueue.getQueueSize() + 1L),
                                            String.valueOf(downloadQueue.getQueuedFileCount()),
                                            Converter.toByteUnitValue(downloadQueue.getTransferredBytes()).toString(),
                                            Converter.toByteUnitValue(downloadQueue.getTotalQueuedBytes()).toString());
                                    mLog.d("gui.activities.UploadDownloadStatusActivity",
                                            "onCreate: updating progress with: overallProgress = %d, progressString = %s",
                                            Integer.valueOf(overallProgress), progressString);
                                    activityUtils.updateProgress(overallProgress, progressString,
                                            activityUtils.getDownloadRemainingTime());
                                }
                            } else {
                                // With zero queued bytes no progress is shown; only a log line is
                                // written.
                                mLog.d("gui.activities.UploadDownloadStatusActivity",
                                        "DownloadQueue.getTotalQueuedBytes(): 0");
                            }
                        }
                    }
                }
                activityUtils.updateProgressLayoutVisibility();
            } else if (calledFromMmRestore) {
                // A restore shows the cancel button unless its listener reports cancellation; the
                // progress layout is hidden in either case.
                if (!mRestoreTaskListener.isCancelled()) {
                    activityUtils.showCancelButtonAndRemainingTime(true);
                    activityUtils.getCancelButton().setText(R.string.qq);
                    activityUtils.setPauseReason(2);
                }
                activityUtils.hideProgressLayout();
            }

            // Re-applies the stored progress values after the queue-based updates; skipped when
            // the file content view is not set.
            if (activityUtils.getFileContentView() != null) {
                restoreViewContents();
            }
        }

        mLog.d("gui.activities.UploadDownloadStatusActivity", "< onResume()");
    }

    /**
     * Reads the pause reason of the queue named by the flags, but only while that queue is
     * uploading or active; otherwise it stays 0 and no re-authentication happens. When bit 4 is
     * set the auth token is fetched on a new background thread, so this method returns at once and
     * the outcome is not reported back here.
     */
    private void doReauthIfNecessary(final boolean isCalledFromUpload, final boolean isCalledFromDownload) {
        mLog.d("gui.activities.UploadDownloadStatusActivity",
                "doReauthIfNecessary(isCalledFromUpload=%b, isCalledFromDownload=%b)",
                Boolean.valueOf(isCalledFromUpload), Boolean.valueOf(isCalledFromDownload));

        int errors = 0;

        if (isCalledFromUpload) {
            final UploadQueue uploadQueue = mUploadQueue;
            if (uploadQueue.isUploading()) {
                errors = uploadQueue.getPauseReason();
            }
        } else if (isCalledFromDownload) {
            final DownloadQueue downloadQueue = mDownloadQueue;
            if (downloadQueue.isActive()) {
                errors = downloadQueue.getPauseReason();
            }
        }

        // bit 4 marks a pause caused by a missing sign-in
        final boolean isPausedDueToSignIn = (4 & errors) != 0;

        if (isPausedDueToSignIn) {
            mLog.d("gui.activities.UploadDownloadStatusActivity",
                    "doReauthIfNecessary: isPausedDueToSignIn==true => do reauth");
            // The token request runs off the main thread; a ModelException is only printed.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mAuthenticationManager.getAuthToken();
                    } catch (final ModelException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            mLog.d("gui.activities.UploadDownloadStatusActivity",
                    "doReauthIfNecessary: isPausedDueToSignIn==false => do nothing");
        }
    }

    @Override
    protected void onDestroy() {
        mLog.d("gui.activities.UploadDownloadStatusActivity", "onDestroy()");
        // Clears the stored activity and most view references on the utils object, so it no longer
        // points at this destroyed screen and getActivity returns null for later checks.
        activityUtils.setActivity((Activity) null);
        activityUtils.setCancelButton((Button) null);
        activityUtils.setAdditionalTextView((TextView) null);
        activityUtils.setFileContentView((TextView) null);
        activityUtils.setProgressBar((ProgressBar) null);
        activityUtils.setLayout((RelativeLayout) null);
        activityUtils.setProgressTextView((TextView) null);
        super.onDestroy();
    }

    /**
     * Saves the three progress values under the keys onCreate reads back; skipped when no activity
     * is stored, because the views may not be set then.
     */
    @Override
    protected void onSaveInstanceState(final Bundle savedInstanceState) {
        // first we need to ensure if the activity was properly instantiated
        // (UploadDownloadStatusActivity > onCreate()), if it wasn't (eg. due to
        // the
        // calling Signature not being valid) we just ignore the default
        // implementation
        if (activityUtils.getActivity() != null) {
            mLog.d("gui.activities.UploadDownloadStatusActivity", "onSaveInstanceState()");
            savedInstanceState.putCharSequence("file content progress value",
                    activityUtils.getFileContentView().getText());
            savedInstanceState.putInt("progress value", activityUtils.getProgressBar()
                    .getProgress());
            savedInstanceState.putCharSequence("progress text",
                    activityUtils.getProgressTextView().getText());
        } else {
            mLog.d("gui.activities.UploadDownloadStatusActivity", "onSaveInstanceState(): default");
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(final View v) {
        mLog.d("gui.activities.UploadDownloadStatusActivity", "onClick()");

        // A tap on the progress layout during uploads finishes the screen when it is paused:
        // either the utils pause reason is 3, the updater is not cancelled and the upload queue
        // has a pause reason, or it is 2 with no pending update and the download queue has a pause
        // reason. The notification whose ID equals that pause reason is cancelled first.
        if (v.getId() == R.id.gE) {
            if (isCalledFromUpload()) {
                // if in pause state, we stop the service
                if ((3 == activityUtils.getPauseReason() && !mUploadStatusUiUpdater.isCancelled()
                        && (0 != mUploadQueue.getPauseReason()))
                        || (2 == activityUtils.getPauseReason()
                                && !activityUtils.isPendingUpdate() && (0 != mDownloadQueue.getPauseReason()))) {
                    mNotificationManager.cancel(activityUtils.getPauseReason());
                    finish();
                } else if (mApiConfigManager.pauseClickEnabled && !mDownloadQueue.isActive()
                        && 2 == activityUtils.getPauseReason() && activityUtils.isPendingUpdate()) {
                    // nothing to do here
                }

            }
        } else if (v.getId() == R.id.kj) {
            // The cancel button on an upload screen asks for confirmation first; the negative
            // button only closes the dialog and the screen.
            if (isCalledFromUpload()) {
                final String dialogTitle = getString(R.string.cl);
                final String dialogBody = getString(R.string.cm);
                final String positiveButtonLabel = getString(R.string.ca);
                final String negativeButtonLabel = getString(R.string.jv);
                CustomAlertDialog alertDialog;
                DialogDetails dialogDetails = new DialogDetails(
                        this, DialogDetails.MessageType.INFORMATION, dialogTitle,
                        dialogBody, positiveButtonLabel, null,
                        negativeButtonLabel, null);
                dialogDetails.setNegativeListener(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        dialog.dismiss();
                        finish();
                    }

                });
                // Confirming cancels pending uploads through a new cancel-all task; the
                // single-item and multi-item branches do the same steps in a different order, and
                // both mark the cancel-all button as hit before running the task. The
                // user-cancelled flag and pause reset are applied even when nothing was pending.
                dialogDetails.setPositiveListener(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        // cancel the upload if there are any pending uploads
                        // remaining

                        if (hasPendingUploads() && !mUploadStatusUiUpdater.isCancelled()
                                && mUploadQueue.hasSingleItemQueued()) {
                            mUploadQueue.markCancelAllButtonHit(true);
                            mCancelAllUploadTaskProvider.get().execute(new Void[]{});
                            activityUtils.hideCancelButtonAndRemainingTime();
                            activityUtils.hideProgressLayout();
                        } else if (hasPendingUploads() && !mUploadQueue.hasSingleItemQueued()) {
                            activityUtils.hideCancelButtonAndRemainingTime();
                            activityUtils.hideProgressLayout();
                            mUploadQueue.markCancelAllButtonHit(true);
                            mCancelAllUploadTaskProvider.get().execute(new Void[]{});
                        }

                        mNabUtil.setCancelledByUser(true);
                        activityUtils.resetPauseState();
                        dialog.dismiss();
                        finish();
                    }

                });
                alertDialog = DialogFactory
                        .createAlertDialog(dialogDetails);
                // Not cancelable, so it can be closed only through its two buttons, each of which
                // also finishes the activity.
                alertDialog.setCancelable(false);
                alertDialog.setOwnerActivity(this);
                alertDialog.show();
            } else if (isCalledFromDownload()) {
                // A download started as a restore shows an extra long toast before cancelling.
                if (getIntent().getBooleanExtra("is_restore", false)) {
                    mToastFactory.makeText(getString(R.string.tZ, getString(R.string.aI)),
                            Toast.LENGTH_LONG).show();
                }
                // Only an active download queue is cancelled; the progress message is shown and
                // the cancel controls hidden, then the utils object decides whether to finish.
                if (mDownloadQueue.isActive()) {
                    mCancelAllDownloadTaskProvider.get().execute(new Void[]{});
                    appenrich.trackEvent("CANCEL_DOWNLOAD");
                    activityUtils.showProgressMessage(getString(R.string.fB), true);
                    activityUtils.hideCancelButtonAndRemainingTime();
                    activityUtils.hideProgressLayout();
                }
                activityUtils.finishActivityIfComplete(this);
            } else if (isCalledFromMmRestore()) {
                // A restore is cancelled through the download helper, and empty message 3 is
                // posted to the looper thread's handler before the same finish check.
                mDownloadHelper.cancelAllDownloads();
                mMessageLooperThread.getHandler().sendEmptyMessage(3);
                activityUtils.hideCancelButtonAndRemainingTime();
                activityUtils.showProgressMessage(getString(R.string.fB), true);
                activityUtils.finishActivityIfComplete(this);
            }
        } else if (v.getId() == R.id.kk) {
            // The try-again view resolves the paused queue with stateChanged false, so only a
            // pause made of bit 0x100 alone resumes directly.
            if (isCalledFromUpload()) {
                resolveUploadStatus(false);
            } else if (isCalledFromDownload()) {
                resolveDownloadStatus(false);
            }
        }
    }

    public final void finishActivity() {
        finish();
    }

    /**
     * The PagingActivity methods return fixed answers: no title, no key, paging enabled, and
     * ignored refresh and state changes.
     */
    @Override
    public final String getPagingTitle() {
        return null;
    }

    @Override
    public final Activity getActivity() {
        // Returns the activity stored in activityUtils, which is null before onCreate stores it
        // and after onDestroy.
        return activityUtils.getActivity();
    }

    public final void refreshPaging() {
        // ignore
    }

    public final boolean isPagingEnabled() {
        return true;
    }

    public final String getPagingKey() {
        return null;
    }

    public final void onPagingStateChanged(final boolean enabled) {
        // ignore
    }

    /**
     * True while the upload queue is uploading or has any nonzero pause reason, so a queue that is
     * not uploading but has pause reason 0x80 still counts as pending.
     */
    final boolean hasPendingUploads() {
        final UploadQueue uploadQueue = mUploadQueue;
        final int errors = uploadQueue.getPauseReason();
        boolean pendingFlag = uploadQueue.isUploading();
        pendingFlag = pendingFlag || (0 != errors);

        return pendingFlag;
    }

    /**
     * Runs only for a fully set-up screen whose try-again view is visible and whose upload queue
     * has a pause reason. It either resumes the queue, starts re-authentication, or opens
     * RoamingActivity with a title and text chosen from the pause bits; the roaming result comes
     * back through onActivityResult, which calls this again with stateChanged true.
     */
    private void resolveUploadStatus(final boolean stateChanged) {
        // first we need to ensure if the activity was properly instantiated
        // (UploadDownloadStatusActivity > onCreate()), if it wasn't (eg. due to
        // the
        // calling Signature not being valid) we just ignore the default
        // implementation
        if (activityUtils.getActivity() != null) {
            // we need to ensure that the "try again"-button is actually visible
            // - otherwise, we are in the initial state and should do nothing
            if (activityUtils.getActivity().findViewById(R.id.kk).getVisibility() == View.VISIBLE) {
                final UploadQueue uploadQueue = mUploadQueue;
                int errors = uploadQueue.getPauseReason();
                if (0 != errors) {
                    // only errors made up of the handled bits are resolved here
                    final boolean hasOnlyHandledErrors = (errors & ~0xb84) == 0;

                    if (hasOnlyHandledErrors) {
                        // Resumes when called after a roaming OK result or when 0x100 is the only
                        // bit. Example: errors 0x104 is handled but not 0x100 alone, and bit 4 is
                        // set, so re-authentication runs; errors 0x100 resumes at once.
                        if (stateChanged
                                || (errors & ~0x100) == 0) {
                            // try again for all errors
                            uploadQueue.requestResume(errors);
                        } else {
                            final int pausedDueToSignIn = 4 & errors;
                            if (0 != pausedDueToSignIn) {
                                doReauthIfNecessary(true, false);
                                return;
                            } else {
                                // we just invoke the roaming dialog
                                final Intent roamingIntent = new Intent(
                                        UploadDownloadStatusActivity.this, RoamingActivity.class);
                                // NO_HISTORY keeps the roaming screen out of the back stack and
                                // SINGLE_TOP avoids a second copy when it is already on top.
                                roamingIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                final boolean wifiOnlyNetworkDownFlag = (0x200
                                        & errors)
                                        != 0;
                                final boolean networkDownFlag = (0x80
                                        & errors)
                                        != 0;
                                // Custom texts are added only when bit 0x80 is clear: 0x200 takes
                                // priority and includes the storage size in MB, otherwise 0x800
                                // selects its own texts; with 0x80 set the roaming screen gets no
                                // custom extras.
                                if (!networkDownFlag) {
                                    if (wifiOnlyNetworkDownFlag) {
                                        roamingIntent.putExtra("CUSTOM_TITLE",
                                                getString(R.string.ja));
                                        roamingIntent.putExtra(
                                                "CUSTOM_TEXT",
                                                getString(R.string.iZ, Integer
                                                        .valueOf(activityUtils.getStorageMb())));
                                    }
                                    else
                                    {
                                        final boolean requestOwnStoreFlag = (0x800
                                                & errors ) != 0;
                                        if(requestOwnStoreFlag)
                                        {
                                            roamingIntent.putExtra("CUSTOM_TITLE",
                                                    getString(R.string.qt));
                                            roamingIntent.putExtra(
                                                    "CUSTOM_TEXT",
                                                    getString(R.string.qs));
                                        }
                                    }
                                }

                                // The same request code is checked in onActivityResult; returning
                                // here keeps the progress layout visible while the roaming screen
                                // is open.
                                startActivityForResult(roamingIntent, 49182);
                                return;
                            }
                        }
                    }

                    // Reached after a direct resume or when the pause includes an unhandled bit.
                    activityUtils.hideProgressLayout();
                }
            }
        }
    }

    /**
     * Same flow as resolveUploadStatus for the download queue, except there is no separate text
     * for bit 0x200, and the 0x800 text depends on whether the description holder reports
     * downloading.
     */
    private void resolveDownloadStatus(final boolean stateChanged) {
        // first we need to ensure if the activity was properly instantiated
        // (UploadDownloadStatusActivity > onCreate()), if it wasn't (eg. due to
        // the
        // calling Signature not being valid) we just ignore the default
        // implementation
        if (activityUtils.getActivity() != null) {
            // we need to ensure that the "try again"-button is actually visible
            // - otherwise, we are in the initial state and should do nothing
            if (activityUtils.getActivity().findViewById(R.id.kk).getVisibility() == View.VISIBLE) {
                final DownloadQueue downloadQueue = mDownloadQueue;
                final int errors = downloadQueue.getPauseReason();
                if (0 != errors) {
                    // only errors made up of the handled bits are resolved here
                    final boolean hasOnlyHandledErrors = (errors & ~0xb84) == 0;

                    if (hasOnlyHandledErrors) {
                        if (stateChanged
                                || (errors & ~0x100) == 0) {
                            // try again for all errors
                            downloadQueue.requestResume(errors);
                        } else {
                            final int pausedDueToSignIn = 4
                                    & errors;
                            if (0 != pausedDueToSignIn) {
                                doReauthIfNecessary(false, true);
                                return;
                            } else {
                                // we just invoke the roaming dialog
                                final Intent roamingIntent = new Intent(
                                        UploadDownloadStatusActivity.this, RoamingActivity.class);
                                roamingIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                final boolean networkDownFlag = (0x80
                                        & errors)
                                        != 0;
                                if (!networkDownFlag) {
                                    final boolean requestOwnStoreFlag = (0x800
                                            & errors)
                                            != 0;
                                    if (requestOwnStoreFlag) {
                                        roamingIntent.putExtra("CUSTOM_TITLE",
                                                getString(R.string.eJ));
                                        roamingIntent
                                                .putExtra(
                                                        "CUSTOM_TEXT",
                                                            getString(mDownloadDescriptionItemHolder.getDownloading() ? R.string.lR
                                                                : R.string.eI));
                                    }
                                }

                                startActivityForResult(roamingIntent, 49182);
                                return;
                            }
                        }
                    }

                    activityUtils.hideProgressLayout();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Marked for every result, including other request codes and cancellations, so the next
        // onResume skips its progress refresh.
        resultReceived = true;

        if (49182 == requestCode) {
            // Only an OK roaming result resolves again with stateChanged true, which resumes the
            // queue for any handled pause bits.
            if (Activity.RESULT_OK == resultCode) {
                if (isCalledFromUpload()) {
                    resolveUploadStatus(true);
                } else if (isCalledFromDownload()) {
                    resolveDownloadStatus(true);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final QueryDto getQueryDto(final String key) {
        return null;
    }

    /**
     * The screen may be shown in every application state except CRASHED.
     */
    @Override
    protected boolean isApplicationStateValidForActivity(final ApplicationState applicationState) {
        return ApplicationState.CRASHED != applicationState;
    }

}
