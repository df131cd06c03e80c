/*
 * Keeps a transfer status screen in step with upload, download or restore progress. Transfer code
 * calls the update methods. Each one first stores text, percentage and remaining time in a shared
 * map through synchronized methods. Then, if an activity and its views are attached, it posts a
 * runnable that copies the map into the views on the UI thread. Because values are saved before
 * the activity check, progress reported while no screen is attached is still there for later
 * updates. The visibility of the cancel button, the remaining-time view and the progress layout
 * depends on the percentage and on the pause-reason flags of the upload or download queue, chosen
 * by the activity's intent action.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.IntentStrings;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.bridato.syncdrive.android.model.transport.SessionTransferData;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.ui.R;
import com.minonia.android.util.Log;

import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * Subclasses supply buildPauseReasonText and getPauseResourceId; views, the activity and the
 * layout are injected through the package-private setters at the end of the class.
 */
public abstract class UploadDownloadStatusActivityUtils implements Constants {

    /**
     * Taken from this instance's toString() once at construction, so every log line from one
     * instance carries the same tag.
     */
    private final String logTag = this.toString();

    private final Log log;

    /**
     * Null means no screen is attached; ShowCancelButtonAndTimeRunnable reads it directly. Every
     * posted runnable checks it again on the UI thread, because setActivity can clear it after the
     * runnable is posted but before it runs.
     */
    Activity activity;

    private final Context context;

    private final BaseActivityUtils baseActivityUtils;

    private final UploadQueue uploadQueue;

    private final DownloadQueue downloadQueue;

    private final ApiConfigManager apiConfigManager;

    protected final Resources resources;

    protected final DownloadDescriptionItemHolder downloadItemHolder;

    /**
     * Last reason passed to getPauseReasonDescription; zero, which resetPauseState also sets,
     * makes that method clear the additional text.
     */
    int pauseReasonCode = 0;

    /**
     * Holds the isOnWifi argument of getPauseReasonDescription; it is assigned before
     * buildPauseReasonText is called there.
     */
    boolean pauseRequested;

    /**
     * Package-private like cancelButton so ShowCancelButtonAndTimeRunnable can toggle both; hiding
     * uses INVISIBLE, which keeps its space in the layout, while the button uses GONE.
     */
    TextView remainingTimeView;

    Button cancelButton;

    /**
     * Separate from pauseReasonCode; only setPauseReason writes it and only getPauseReason reads
     * it.
     */
    private int pauseReason;

    private TextView additionalTextView;

    private TextView fileContentView;

    private TextView progressTextView;

    private ProgressBar progressBar;

    private Bundle savedState;

    private RelativeLayout layout;

    /**
     * Session data from the most recent getUploadRemainingTime or getDownloadRemainingTime call.
     * updateSavedContentValues checks whether it is active to decide whether a remaining time is
     * kept, and it stays null until one of those getters runs.
     */
    private SessionTransferData transferData;

    // Read and written from both the UI thread and the transfer threads.
    private volatile HashMap<String, Object> progressValues = new HashMap<String, Object>();

    /**
     * Set true by showProgressMessage and cleared when updateUploadProgress or
     * updateMmRestoreProgress gets past its view check; isPendingUpdate reports it.
     */
    private boolean needsRefresh;

    /**
     * Joined with a space in front of the MB text in the byte-based updateProgress, so the empty
     * default leaves that text starting with a space.
     */
    private String progressPrefix = "";

    private final IntentStrings intentStrings;

    /**
     * Stores collaborators only. Views, activity, layout and saved state start null, and every UI
     * update skips its view step until the setters have supplied them.
     */
    public UploadDownloadStatusActivityUtils(Log log, Context context,
            BaseActivityUtils baseActivityUtils, UploadQueue uploadQueue, DownloadQueue downloadQueue,
            ApiConfigManager apiConfigManager, Resources resources, DownloadDescriptionItemHolder downloadItemHolder,
            IntentStrings intentStrings) {
        this.log = log;
        this.context = context;
        this.baseActivityUtils = baseActivityUtils;
        this.uploadQueue = uploadQueue;
        this.downloadQueue = downloadQueue;
        this.apiConfigManager = apiConfigManager;
        this.resources = resources;
        this.downloadItemHolder = downloadItemHolder;
        this.intentStrings = intentStrings;
    }

    /**
     * Saves the text and progress values of this activity's views for later, if they are valid.
     * 
     * @param fileContentProgressValue a String
     * @param progressText a String
     * @param progressValue an int between 0 and 100
     */
    private synchronized void updateSavedContentValues(String fileContentProgressValue, String progressText, int progressValue,
            String remainingTime, boolean upload) {

        // Each entry is overwritten only when the argument carries a value: null or blank text and
        // a progress of -1 leave the earlier entry in place. That lets showProgressMessage and
        // updateProgressText change the file content text alone.
        log.verboseFormat(logTag, "updateSavedContentValues, fileContent: %s, progressText: %s, progressValue: %d",
                fileContentProgressValue, progressText, progressValue);

        if (fileContentProgressValue != null && !fileContentProgressValue.trim().isEmpty()) {
            progressValues.put("file content progress value", fileContentProgressValue);
        }

        if (progressText != null && !progressText.trim().isEmpty()) {
            progressValues.put("progress text", progressText);
        }

        // With upload true the stored time follows remainingTime alone, whatever transferData
        // holds; a blank value removes the entry, so the view then shows null.
        if (upload) {
            /*
             * If upload is set to true (which is done when this method is called as part of updateMmRestoreProgress)
             * and 'remainingTime' is not empty, save this time in progressValues keyed with "remaining_time".
             * If 'remainingTime' is empty, then remove the "remaining_time" key from progressValues.
             */
            if (remainingTime != null && !remainingTime.trim().isEmpty()) {
                progressValues.put("remaining_time", remainingTime);
            } else {
                progressValues.remove("remaining_time");
            }

        } else if (transferData != null && transferData.isActive()) {
            /*
             * If remainingTime is not empty and SessionTransferData#isActive() returns true,
             * save the remainingTime in progressValues keyed with "remaining_time".
             */

            if (remainingTime != null && !remainingTime.trim().isEmpty()) {
            // A blank time during an active session leaves the previous time in the map, so the
            // view keeps showing the last estimate.
            progressValues.put("remaining_time", remainingTime);
            }
        } else {
            // Reached when upload is false and transferData is null or inactive; the time is
            // dropped even if remainingTime is non-blank.
            progressValues.remove("remaining_time");
        }

        // -1 is the "no progress" sentinel. Any other value, even one outside 0..100, is stored
        // boxed as an Integer, which the runnables cast back.
        if (-1 != progressValue) {
            progressValues.put("progress value", progressValue);
        }
    }

    /**
     * Uses the same lock as updateSavedContentValues, so a UI-thread read never overlaps a write.
     * A key never stored gives null, which callers either pass to setText or check before
     * unboxing.
     */
    private synchronized Object getProgressValue(String key) {
        return progressValues.get(key);
    }

    /**
     * Calling equals on the action means a null intent action yields false; the intent itself must
     * be non-null.
     */
    static boolean matchesAction(String action, Intent intent) {
        return action.equals(intent.getAction());
    }

    /**
     * Updates the progress bar and status text indicating progress.
     *
     * @param progressAmount a long
     * @param progressTotal a long
     * @param remainingTime a String
     */
    public final void updateProgress(long progressAmount, long progressTotal, final String remainingTime) {

        log.info(logTag, "updateProgress()");

        // A zero total is skipped to avoid dividing by zero, so nothing is saved for that call.
        if (null != context && 0 != progressTotal) {
            // Example: 5242880 of 10485760 bytes gives 100 * 5242880 / 10485760 = 50, saved as
            // "50%". The MB text divides by 1048576 (2^20) and reads "5 MB", R.string.jW, "10 MB".
            final int progressPercent = (int) (100 * progressAmount / progressTotal);
            // DecimalFormat rounds half-even by default, so 1.25 MB shows as "1.2" and 1.35 MB as
            // "1.4".
            final DecimalFormat format = new DecimalFormat("#.#"); // Displays no decimal places if the value is a whole
                                                                   // number.
            // Make sure all UI values get updated even if the activity isn't running.
            updateSavedContentValues(progressPrefix + " " + format.format(progressAmount / 1048576.0) + " MB "
                    + context.getString(R.string.jW) + " " + format.format(progressTotal / 1048576.0) + " MB",
                    progressPercent + "%", progressPercent, remainingTime, false);
        }

        // The values saved above are kept, so returning here only skips the view update; any later
        // update posts the newest values.
        if (null == activity || null == progressTextView || null == progressBar || null == fileContentView
                || null == remainingTimeView) {
            return;
        }

        // The runnable reads the map rather than this call's arguments, so it shows whatever is
        // newest when it runs, possibly from a later call.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != activity) {
                    progressTextView.setText((CharSequence) getProgressValue("progress text"));
                    fileContentView.setText((CharSequence) getProgressValue("file content progress value"));
                    remainingTimeView.setText((CharSequence) getProgressValue("remaining_time"));
                    Integer progressValue = (Integer) getProgressValue("progress value");
                    if (null != progressValue) {
                        progressBar.setProgress(progressValue.intValue());
                        // Only exactly 100 tries to finish; finishActivityIfComplete still asks
                        // baseActivityUtils whether finishing is allowed.
                        if (100 == progressValue.intValue()) {
                            finishActivityIfComplete(activity);
                        }
                    }
                }
            }
        });
    }

    /**
     * Updates the progress bar and status text indicating progress.
     * 
     * @param progressPercent an int between 0 and 100
     * @param fileContent a String representing the progress in file count
     */
    public final void updateProgress(final int progressPercent, final String fileContent,
            final String remainingTime) {

        log.info(logTag, "updateProgress()");

        // Unlike the byte-based overload, the caller supplies the percentage, so there is no
        // division and no zero check, only the context check.
        if (null != context) {

            // Make sure all UI values get updated even if the activity isn't running.
            updateSavedContentValues(fileContent, progressPercent + "%", progressPercent, remainingTime, false);
        }

        if (null == activity || null == progressTextView || null == progressBar || null == fileContentView
                || null == remainingTimeView) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same view step as the byte-based overload, including finishing only at exactly
                // 100.
                if (null != activity) {
                    progressTextView.setText((CharSequence) getProgressValue("progress text"));
                    fileContentView.setText((CharSequence) getProgressValue("file content progress value"));
                    remainingTimeView.setText((CharSequence) getProgressValue("remaining_time"));
                    Integer progressValue = (Integer) getProgressValue("progress value");
                    if (null != progressValue) {
                        progressBar.setProgress(progressValue.intValue());
                        if (100 == progressValue.intValue()) {
                            finishActivityIfComplete(activity);
                        }
                    }
                }
            }
        });
    }

    /**
     * Updates the upload progress bar and status text indicating progress.
     * 
     * @param progressPercent an int between 0 and 100
     * @param fileContentProgressValue a String representing the progress in file count
     * @param remainingTime Remaining time to complete the current upload.
     */
    public final synchronized void updateUploadProgress(final int progressPercent,
            final String fileContentProgressValue, final String remainingTime) {

        log.verboseFormat(logTag, "updateUploadProgress()");

        if (null != context) {
            // Make sure all UI values get updated even if the activity isn't running.
            updateSavedContentValues(fileContentProgressValue, progressPercent + "%", progressPercent, remainingTime,
                    false);
        }

        if (null == activity || null == progressTextView || null == progressBar || null == fileContentView
                || null == remainingTimeView) {
            return;
        }
        // Cleared under this method's lock before the post, so isPendingUpdate turns false even if
        // the runnable has not yet run.
        needsRefresh = false;

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (null != activity) {
                    progressTextView.setText((CharSequence) getProgressValue("progress text"));
                    fileContentView.setText((CharSequence) getProgressValue("file content progress value"));
                    remainingTimeView.setText((CharSequence) getProgressValue("remaining_time"));
                    Integer progressValue = (Integer) getProgressValue("progress value");
                    if (null != progressValue) {
                        progressBar.setProgress(progressValue.intValue());
                    }
                    // Only finish if there's no more work to be done.
                    boolean done = matchesAction(intentStrings.getUploadStatusAction(),
                            activity.getIntent()) ? 0 == uploadQueue.getPauseReason() : 0 == downloadQueue.getPauseReason();
                    if (null != progressValue) {
                        // At 100 or more with nothing paused, the button is hidden and the
                        // activity may finish. A paused queue at 100% keeps the cancel button
                        // visible and the screen open.
                        if (100 <= progressValue.intValue() && done) {
                            // Checking the current visibility first avoids needless setVisibility
                            // calls on every progress tick.
                            if (View.GONE != cancelButton.getVisibility()) {
                                cancelButton.setVisibility(View.GONE);
                            }
                            hideProgressLayout();
                            finishActivityIfComplete(activity);
                        } else {
                            if (View.VISIBLE != cancelButton.getVisibility()) {
                                cancelButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    // Must run after the button visibility above is set, because it reads that
                    // visibility. After completion the button is GONE, so the layout stays hidden.
                    updateProgressLayoutVisibility();
                }
            }
        });
    }

    /**
     * Updates the MM restore progress bar and status text indicating progress.
     *
     * @param progressPercent an int between 0 and 100
     * @param fileContentProgressValue a String representing the progress in file count
     * @param remainingTime Remaining time to complete the current restore.
     */
    public final synchronized void updateMmRestoreProgress(final int progressPercent, final String fileContentProgressValue,
            final String remainingTime) {

        log.verboseFormat(logTag, "updateMmRestoreProgress()");

        // Saved without a context check and with upload=true, so the remaining time is kept or
        // removed by its own value, independent of transferData.
        updateSavedContentValues(fileContentProgressValue, progressPercent + "%", progressPercent, remainingTime, true);

        // Unlike updateUploadProgress, this check leaves out remainingTimeView.
        if (null == activity || null == progressTextView || null == progressBar || null == fileContentView) {
            return;
        }
        needsRefresh = false;

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (null != activity) {
                    progressTextView.setText((CharSequence) getProgressValue("progress text"));
                    fileContentView.setText((CharSequence) getProgressValue("file content progress value"));
                    remainingTimeView.setText((CharSequence) getProgressValue("remaining_time"));
                    Integer progressValue = (Integer) getProgressValue("progress value");
                    if (null != progressValue) {
                        progressBar.setProgress(progressValue.intValue());
                        // No queue pause check here: any value of 100 or more hides the cancel
                        // button and tries to finish.
                        if (100 <= progressValue.intValue()) {
                            if (View.GONE != cancelButton.getVisibility()) {
                                cancelButton.setVisibility(View.GONE);
                            }
                            finishActivityIfComplete(activity);
                        } else {
                            if (View.VISIBLE != cancelButton.getVisibility()) {
                                cancelButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    // The progress layout is hidden on every restore update, whatever the
                    // percentage.
                    hideProgressLayout();
                }
            }
        });
    }

    /**
     * Sets a message to be displayed as status text and hides the progress layout.
     * 
     * @param statusText indicates the action currently under way
     */
    public final void showProgressMessage(final String statusText, boolean paused) {

        // Saves only the file content text: null progress text and -1 leave the percentage
        // entries. With upload false, the remaining time is dropped unless transferData is active.
        updateSavedContentValues(statusText, null, -1, null, false);
        // Set before the activity check, so a pending refresh is recorded even when no screen is
        // attached.
        needsRefresh = true;

        if (null == activity || null == fileContentView) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != activity) {                    
                    fileContentView.setText(statusText);
                    // Always hides the progress layout, whereas updateProgressText recomputes its
                    // visibility.
                    hideProgressLayout();
                }
            }
        });
    }

    /**
     * Updates the progress text.
     * 
     * @param statusText a String
     */
    public final void updateProgressText(final String statusText) {
        log.verboseFormat(logTag, "updateProgressText, message: %s", statusText);
        // Saves the same way as showProgressMessage but leaves needsRefresh unchanged.
        updateSavedContentValues(statusText, null, -1, null, false);

        if (null == activity || null == fileContentView) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != activity) {
                    fileContentView.setText(statusText);
                    // Recomputed from the current cancel button visibility and queue flags rather
                    // than forced hidden.
                    updateProgressLayoutVisibility();
                }
            }
        });
    }

    /**
     * The update methods' completion paths go through here, so baseActivityUtils.canFinishActivity
     * gates every automatic finish.
     */
    final void finishActivityIfComplete(Activity activityToFinish) {
        if (baseActivityUtils.canFinishActivity()) {
            activityToFinish.finish();
        }
    }

    /**
     * Indicates whether there is a UI for users to interact with.
     * 
     * @return true if the activity exists.
     */
    public final boolean hasActivity() {
        return null != activity;
    }

    /**
     * Ends the current activity.
     */
    public final void finishIfActivityRunning() {
        log.verboseFormat(logTag, "finishIfActivityRunning()");

        if (null != activity) {
            // Unlike finishActivityIfComplete, this finishes without asking baseActivityUtils.
            activity.finish();
        }
    }

    final Button getCancelButton() {
        return cancelButton;
    }

    final void setCancelButton(Button cancelButton) {
        this.cancelButton = cancelButton;
    }

    /**
     * Replaces the normal layout with a screen indicating the result of the sync operation.
     * 
     * @param message indicates the result of the operation
     * @param detailMessage describes the overall results of the operation
     */
    public final void displayOperationFinishedLayout(final CharSequence message, final String detailMessage) {
        log.verboseFormat(logTag, "displayOperationFinishedLayout.called");
        // Nothing happens without an attached activity; nothing is saved for a later screen.
        if (null != activity) {
            // Done on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != activity) {
                        // Each view is looked up by id on each call, and a missing view is skipped
                        // rather than failing.
                        View operationFinishedLayout = activity.findViewById(R.id.gD);
                        if (null != operationFinishedLayout) {
                            operationFinishedLayout.setVisibility(View.VISIBLE);
                            TextView mainMessage = (TextView) operationFinishedLayout.findViewById(R.id.kr);
                            if (null != mainMessage) {
                                mainMessage.setText(message);
                            }
                            TextView detailedMessage = (TextView) operationFinishedLayout.findViewById(R.id.kq);
                            if (null != detailedMessage) {
                                detailedMessage.setText(detailMessage);
                            }
                        }
                        // The progress view is hidden even when the finished layout is not found.
                        View progressView = activity.findViewById(R.id.gE);
                        if (null != progressView) {
                            progressView.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Hides the cancel button and the remaining time, if the cancel button is not already gone.
     * 
     * @param show a boolean
     */
    public final void changeCancelButtonVisibility(boolean show) {
        log.verboseFormat(logTag, "changeCancelButtonVisibility(%b)", false);

        // Posts only while the button exists and is not already GONE, so repeated calls after
        // hiding do nothing.
        if (null != cancelButton && View.GONE != cancelButton.getVisibility() && null != activity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != activity) {
                        cancelButton.setVisibility(View.GONE);
                        if (null != remainingTimeView) {
                            // INVISIBLE rather than GONE, so the time view keeps its place in the
                            // layout.
                            remainingTimeView.setVisibility(View.INVISIBLE);
                        }
                        hideProgressLayout();
                    }
                }
            });
        }
    }

    /**
     * Resets the additional text to empty on the UI thread, looking the view up again and storing
     * it in the field each time.
     */
    private void clearAdditionalText() {

        if (null == activity) {
            return;
        }

        // Done on the main thread.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (null != activity) {
                    additionalTextView = (TextView) activity.findViewById(R.id.l);
                    if (null != additionalTextView) {
                        additionalTextView.setText("");
                    }
                }
            }
        });
    }

    /**
     * Its string is used as a format with a single argument, the battery percentage built in
     * setAdditionalTextBattery.
     */
    abstract protected int getPauseResourceId();

    /**
     * Updates the additional TextView related to battery level.
     */
    final void setAdditionalTextBattery() {
        log.info(logTag, "setAdditionalTextBattery()");

        if (activity != null) {
            log.info(logTag, "setAdditionalTextBattery::mActivity");
            // Done on the main thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != activity) {
                        additionalTextView = (TextView) activity.findViewById(R.id.l);
                        if (additionalTextView != null) {
                            log.info(logTag, "setAdditionalTextBattery::mAdditionalText");
                            // The threshold is multiplied by 100 and rounded: 0.15 gives "15",
                            // which fills the argument of the pause resource's format.
                            String percentage =
                                    Integer.toString(Math.round(apiConfigManager.getBatteryThreshold() * 100.0F));
                            String additionalTextCaption =
                                    String.format(resources.getString(getPauseResourceId()), percentage);
                            additionalTextView.setText(additionalTextCaption);
                        }
                    }
                }
            });
        } else {
            log.info(logTag, "setAdditionalTextBattery::mActivity is NULL");
        }
    }

    /**
     * Clears only the code and the text; pauseRequested keeps its last value.
     */
    public final void resetPauseState() {
        pauseReasonCode = 0;
        clearAdditionalText();
    }

    /**
     * Both fields are assigned before buildPauseReasonText is called, and a zero reason also
     * clears the additional text; the built text is returned to the caller.
     */
    public final String getPauseReasonDescription(int pauseReason, boolean isOnWifi) {
        pauseReasonCode = pauseReason;
        pauseRequested = isOnWifi;
        String text = buildPauseReasonText();
        if (0 == pauseReasonCode) {
            clearAdditionalText();
        }
        log.verboseFormat(logTag, "getPauseReasonDescription(0x%x): text: %s", pauseReasonCode, text);
        return text;
    }

    /**
     * Called only from getPauseReasonDescription, after pauseReasonCode and pauseRequested are
     * updated.
     */
    abstract protected String buildPauseReasonText();

    final int getStorageMb() {
        // Converts KB to MB and rounds half up: 1536 KB gives 1.5, which rounds to 2, and 1535 KB
        // rounds to 1.
        return Math.round(apiConfigManager.getStorageKb() / 1024f);
    }

    /**
     * Shows the progress-related layout only while the cancel button is visible and the queue's state flags are set
     * and all lie within the 0xb84 mask; hides it otherwise.
     */
    protected final void updateProgressLayoutVisibility() {
        // Hidden unless the cancel button is VISIBLE and the flags are non-zero with no bits
        // outside the mask. Example: 0x4 & ~0xb84 is 0, so the layout is shown; 0x1 has a bit
        // outside the mask, so it is hidden.
        if (null != activity) {
            boolean hide = true;
            if (null != cancelButton && View.VISIBLE == cancelButton.getVisibility()) {
                int stateFlags = matchesAction(intentStrings.getUploadStatusAction(), activity.getIntent())
                        ? uploadQueue.getPauseReason() : downloadQueue.getPauseReason();
                hide = (0 == stateFlags)
                    || (0 != (stateFlags & ~0xb84));
            }
            // The layout with id R.id.kk must exist in the activity, since the lookup result is
            // used without a null check.
            activity.findViewById(R.id.kk).setVisibility(hide ? View.GONE : View.VISIBLE);
        }
    }

    final void hideProgressLayout() {
        if (null != activity) {
            // Same view that updateProgressLayoutVisibility toggles, here forced GONE.
            activity.findViewById(R.id.kk).setVisibility(View.GONE);
        }
    }

    /**
     * Touches views directly without runOnUiThread, so callers must already be on the UI thread.
     */
    final void hideCancelButtonAndRemainingTime() {
        log.verboseFormat(logTag, "hideCancelButtonAndRemainingTime.called, mCancelButton: %s", cancelButton);

        if (null != activity) {
            if (null != cancelButton) {
                cancelButton.setVisibility(View.GONE);
            }
            if (null != remainingTimeView) {
                remainingTimeView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Touches views directly, like hideCancelButtonAndRemainingTime. forceUpdate first reloads the
     * saved remaining time, which is null if none is stored.
     */
    final void showCancelButtonAndRemainingTime(boolean forceUpdate) {
        if (null != activity) {
            if (null != cancelButton) {
                cancelButton.setVisibility(View.VISIBLE);
            }
            if (null != remainingTimeView) {
                if (forceUpdate) {
                    remainingTimeView.setText((CharSequence) getProgressValue("remaining_time"));
                }
                remainingTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns a string listing information about active file transfer status.
     *
     * @return a String
     */
    public final synchronized String getFileStatusText() {
        // Stays empty when the upload queue is empty or when its single item has no transcoded
        // path.
        String fileStatusText = "";
        if (!uploadQueue.getAllItems().isEmpty()) {
            if (uploadQueue.hasSingleItemQueued()) {
                String filename = uploadQueue.getAllItems().get(0).getTranscodedPath();
                if (filename != null) {
                    // Keeps the text after the last '/'; a path without one gives lastIndexOf -1,
                    // so substring(0) returns the whole path.
                    fileStatusText = filename.substring(filename.lastIndexOf('/') + 1);
                }
            } else {
                // Counts finished items, while getPendingStatusText counts queued minus finished.
                fileStatusText = uploadQueue.getFinishedItemCount() + " " + context.getString(R.string.qv);
            }
        }

        return fileStatusText;
    }

    /**
     * Negative values, or values of 31536000000 seconds or more, return null; otherwise one of
     * three string resources is filled with plural quantities.
     */
    private String formatRemainingTime(long secondsRemaining) {
        String timeLeft = null;
        Resources resources = context.getResources();
        if (0 <= secondsRemaining) {
            if (3600L > secondsRemaining) {
                // Example: 125 seconds gives 2 minutes and 5 seconds; each count is passed both as
                // the plural quantity and as its format argument.
                int minutes = (int) (secondsRemaining / 60L);
                int seconds = (int) (secondsRemaining % 60L);
                timeLeft =
                        resources.getString(R.string.qp, resources.getQuantityString(R.plurals.m, minutes, minutes),
                                resources.getQuantityString(R.plurals.t, seconds, seconds));
            } else if (86400L > secondsRemaining) {
                int hours = (int) (secondsRemaining / 3600L);
                // Example: 3725 seconds gives 1 hour and 2 minutes, and the leftover 5 seconds are
                // dropped.
                int minutes = (int) (secondsRemaining % 3600L / 60L);
                timeLeft =
                        resources.getString(R.string.qo, resources.getQuantityString(R.plurals.l, hours, hours),
                                resources.getQuantityString(R.plurals.m, minutes, minutes));
            } else if (31536000000L > secondsRemaining) {
                // Example: 90061 seconds gives 1 day, 1 hour and 1 minute.
                int days = (int) (secondsRemaining / 86400L);
                int hours = (int) (secondsRemaining % 86400L / 3600L);
                int minutes =
                        (int) (secondsRemaining % 3600L / 60L);
                timeLeft =
                        resources.getString(R.string.qn, resources.getQuantityString(R.plurals.d, days, days),
                                resources.getQuantityString(R.plurals.l, hours, hours),
                                resources.getQuantityString(R.plurals.m, minutes, minutes));
            }
        }
        return timeLeft;
    }

    /**
     * The method formats seconds to human readable values.
     * 
     * @param secondsRemaining value in seconds
     * 
     * @return formatted time to display according to the mapping logic
     */
    public final String formatTimeLeft(long secondsRemaining) {
        // Unlike formatRemainingTime, this shows only one unit and rounds to the nearest one, with
        // the same null cases.
        String timeLeft = null;
        if (0 <= secondsRemaining) {
            // Under a minute the exact second count is shown, e.g. 45 fills R.string.pP with "45".
            if (60L > secondsRemaining) {
                int seconds = (int) secondsRemaining;
                timeLeft = String.format(context.getString(R.string.pP), String.valueOf(seconds));
            } else if (3600L > secondsRemaining) {
                int minutes = (int) (secondsRemaining / 60L);
                long remainingSeconds = secondsRemaining % 60L;
                // A remainder of 30 seconds or more rounds up: 90 gives 2 minutes, and 3599 gives
                // 60 minutes, still in the minute format.
                timeLeft =
                        (30L > remainingSeconds) ?
                                String.format(context.getString(R.string.pO), String.valueOf(minutes))
                                : String.format(context.getString(R.string.pO), String.valueOf(++minutes));
            } else if (86400L > secondsRemaining) {
                int hours = (int) (secondsRemaining / 3600L);
                long remainingMinutes = (secondsRemaining % 3600L);
                // The variable holds seconds within the hour, so 1800 is the half-hour mark: 5400
                // seconds gives 1 hour plus 1800, which rounds up to 2.
                timeLeft =
                        (1800L > remainingMinutes) ?
                                String.format(context.getString(R.string.pN), String.valueOf(hours))
                                : String.format(context.getString(R.string.pN), String.valueOf(++hours));
            } else if (31536000000L > secondsRemaining) {
                int days = (int) (secondsRemaining / 86400L);
                long remainingHours = (secondsRemaining % 86400L);
                // 43200 seconds is the half-day mark: 129600 seconds gives 1 day plus 43200, which
                // rounds up to 2 days.
                timeLeft =
                        (43200L > remainingHours) ?
                                String.format(context.getString(R.string.pM), String.valueOf(days))
                                : String.format(context.getString(R.string.pM), String.valueOf(++days));
            }
        }
        return timeLeft;
    }

    /**
     * Returns the formatted remaining upload time, or null if there is no time estimate.
     *
     * @return a String
     */
    public final synchronized String getUploadRemainingTime() {
        // Replaces transferData under the same lock as updateSavedContentValues. Whichever
        // remaining-time getter ran last decides how later progress calls treat the remaining
        // time.
        transferData = uploadQueue.getSessionTransferData();
        // Returns null without an estimate, and formatRemainingTime can also return null for an
        // out-of-range value.
        return transferData.hasTimeEstimate() ? formatRemainingTime(transferData.getRemainingTime()) : null;
    }

    /**
     * Returns the formatted remaining download time, or null if there is no time estimate.
     *
     * @return remaining time a String
     */
    public final synchronized String getDownloadRemainingTime() {
        // Same as getUploadRemainingTime but takes its session data from the download queue.
        transferData = downloadQueue.getSessionTransferData();
        return transferData.hasTimeEstimate() ? formatRemainingTime(transferData.getRemainingTime()) : null;
    }

    /**
     * Returns a string listing information about pending file transfer status.
     *
     * @return the text
     */
    public final synchronized String getPendingStatusText() {
        String pendingStatusText = "";
        if (!uploadQueue.getAllItems().isEmpty()) {
            if (uploadQueue.hasSingleItemQueued()) {
                String filename = uploadQueue.getAllItems().get(0).getTranscodedPath();
                if (filename != null) {
                    pendingStatusText = filename.substring(filename.lastIndexOf('/') + 1);
                }
            } else {
                // Example: 10 queued and 4 finished gives "6 " followed by the R.string.qv text.
                pendingStatusText =
                        (uploadQueue.getQueuedItemCount() - uploadQueue.getFinishedItemCount()) + " "
                                + context.getString(R.string.qv);
            }
        }
        return pendingStatusText;
    }

    final void setRemainingTimeView(TextView remainingTimeView) {
        this.remainingTimeView = remainingTimeView;
    }

    public final void setRemainingTimeVisibility(final int visibility) {
        if (null != activity) {
            // Posted to the UI thread, so transfer threads may call this; the activity and view
            // are checked again when the runnable runs.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != activity) {
                        if (null != remainingTimeView) {
                            remainingTimeView.setVisibility(visibility);
                        }
                    }
                }
            });
        }
    }

    public final View getLayout() {
        return layout;
    }

    final void setLayout(RelativeLayout layout) {
        this.layout = layout;
    }

    final void setAdditionalTextView(TextView additionalTextView) {
        this.additionalTextView = additionalTextView;
    }

    final Bundle getSavedState() {
        return savedState;
    }

    final void setSavedState(Bundle savedState) {
        this.savedState = savedState;
    }

    final TextView getFileContentView() {
        return fileContentView;
    }

    final void setFileContentView(TextView fileContentView) {
        this.fileContentView = fileContentView;
    }

    final ProgressBar getProgressBar() {
        return progressBar;
    }

    final void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    final TextView getProgressTextView() {
        return progressTextView;
    }

    final void setProgressTextView(TextView progressTextView) {
        this.progressTextView = progressTextView;
    }

    /**
     * Returns the live map, so reads or writes through it bypass the lock that the other accessors
     * use.
     */
    final HashMap<String, Object> getProgressValues() {
        return progressValues;
    }

    final void setProgressPrefix(String progressPrefix) {
        this.progressPrefix = progressPrefix;
    }

    final int getPauseReason() {
        return pauseReason;
    }

    final void setPauseReason(int pauseReason) {
        this.pauseReason = pauseReason;
    }

    /**
     * True from a showProgressMessage call until an upload or restore update next gets past its
     * view check.
     */
    final boolean isPendingUpdate() {
        return needsRefresh;
    }

    public final Activity getActivity() {
        return activity;
    }

    final void setActivity(Activity activity) {
        // The log call tolerates a null activity and a null intent. Passing null detaches the
        // screen, after which updates keep saving values but skip their view step.
        log.verboseFormat(logTag, "setActivity(%s), action=%s", activity, null == activity ? null : (null == activity
                .getIntent() ? null : activity.getIntent().getAction()));
        this.activity = activity;
    }

    public final boolean hasDownloadItems() {
        // Delegates to the download item holder's downloading flag.
        return downloadItemHolder.getDownloading();
    }
}
