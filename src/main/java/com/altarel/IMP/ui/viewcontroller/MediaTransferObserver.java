/*
 * Keeps a transfer progress display in step with the transfers that TransferManager reports for
 * one media entity. Changing the entity or the display runs syncProgressDisplay, which subscribes
 * to the two transfer notifications only while both are set, and shows or hides the bar depending
 * on whether any transfers exist. Matching notifications are re-posted to the main looper. There
 * the transfers are looked up again and reduced to one status code, an average progress, a bar
 * color, status text and remaining-time text, all pushed to the Display. getStatusForTransfers
 * returns its extra results through one-element arrays.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.transfermanager.TransferManager;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;

import java.util.List;

public class MediaTransferObserver implements NotificationObserver
{
    /**
     * Bit flags tested against Display.getTransferDisplayOptions(); LONG_STATUS_TEXT selects the
     * longer status strings.
     */
    public static final int TRANSFER_DISPLAY_OPTION_NONE = 0x0;
    public static final int TRANSFER_DISPLAY_OPTION_LONG_STATUS_TEXT = 0x1;

    /**
     * Status codes produced by getStatusForTransfers and switched on for color and message. That
     * method can also return -1 (substate 9 with an unrecognized wait reason), for which the color
     * falls to normal and the message to null.
     */
    private static final int TRANSFER_STATUS_RUNNING = 0;
    private static final int TRANSFER_STATUS_SLOW = 1;
    private static final int TRANSFER_STATUS_PAUSED_NO_CONNECTION = 2;
    private static final int TRANSFER_STATUS_PAUSED_WIFI = 3;
    private static final int TRANSFER_STATUS_PAUSED_STREAMING = 4;
    private static final int TRANSFER_STATUS_PAUSED_QUEUED = 5;
    private static final int TRANSFER_STATUS_QUEUED = 6;
    private static final int TRANSFER_STATUS_WAITING = 7;
    private static final int TRANSFER_STATUS_TRANSCODING = 8;

    private static final float SLOW_TRANSFER_REMAINING_TIME_LIMIT = 5.0f;

    /**
     * An average elapsed speed below 20 * 1024 = 20480, in the units Transfer.getElapsedSpeed
     * returns, marks the transfers as slow.
     */
    private static final float SLOW_TRANSFER_RATE_THRESHOLD = 20 * 1024;
    /**
     * An average speed of stopped transfers below 1.0 counts as stalled and is reported as paused
     * with no connection; this test is checked before the slow test.
     */
    private static final float STALLING_TRANSFER_RATE_THRESHOLD = 1.0f;

    /**
     * Number of frames in the animated waiting text; mWaitCycle runs through 0 to 3.
     */
    private static final int WAIT_CYCLE_LENGTH = 4;

    /**
     * Passed to getStatusMessageForTransferPurpose to pick the progressive wording (0) or the
     * imperative wording; getStatusForTransfers always reports NONE.
     */
    private static final int IMPERATIVE_LEVEL_NONE = 0;
    private static final int IMPERATIVE_LEVEL_SOME = 1;
    private static final int IMPERATIVE_LEVEL_ALL = 2;

    /**
     * Volatile so the snapshot taken in handleNotification sees the latest value written by
     * setMediaEntity.
     */
    private volatile MediaEntity mMediaEntity;
    private Display mDisplay;
    /**
     * Bound to the main looper, so notification handling is re-posted there before any Display
     * method is called.
     */
    private Handler mHandler;
    /**
     * Keeps the observer from being added to or removed from NotificationCenter twice.
     */
    private boolean mIsObserving;
    /**
     * Current frame of the waiting animation, advanced each time a WAITING message is built.
     */
    private int mWaitCycle;

    public MediaTransferObserver()
    {
        mWaitCycle = 0;
        mHandler = new Handler(Looper.getMainLooper());
    }

    public Display getDisplay()
    {
        return mDisplay;
    }

    /**
     * Setting the same display again does nothing; a change re-runs syncProgressDisplay, which
     * also unsubscribes when the new display is null.
     */
    public void setDisplay(Display display)
    {
        if (mDisplay != display) {
            mDisplay = display;
            syncProgressDisplay();
        }
    }

    public MediaEntity getMediaEntity()
    {
        return mMediaEntity;
    }

    /**
     * Setting the same entity again does nothing; a change re-runs syncProgressDisplay, which also
     * unsubscribes when the new entity is null.
     */
    public void setMediaEntity(MediaEntity entity)
    {
        if (mMediaEntity != entity) {
            mMediaEntity = entity;
            syncProgressDisplay();
        }
    }

    /**
     * Guarded by mIsObserving so it can be called on every sync; subscribes to both names that
     * handleNotification handles.
     */
    private void registerForNotifications()
    {
        if (!mIsObserving) {
            NotificationCenter.getInstance().addObserver(this, "transfer.progress");
            NotificationCenter.getInstance().addObserver(this, "transfer.state.change");
            mIsObserving = true;
        }
    }

    /**
     * NotificationCenter is null-checked here, and the flag is cleared either way, so a later
     * register subscribes again.
     */
    private void deregisterFromNotifications()
    {
        if (mIsObserving) {
            NotificationCenter nc = NotificationCenter.getInstance();
            if (nc != null) {
                nc.removeObserver(this, "transfer.progress");
                nc.removeObserver(this, "transfer.state.change");
            }
            mIsObserving = false;
        }
    }

    /**
     * Example: with both fields set and two transfers found, the bar is filled from those
     * transfers and shown without animation. With no transfers, or a missing entity or display, it
     * is hidden.
     */
    private void syncProgressDisplay()
    {
        boolean shouldHideProgress = true;
        /*
         * start/stop receiving transfer notifications based on whether we have
         * a media item to observe and a display on which to show info
         */
        if (mMediaEntity == null || mDisplay == null) {
            deregisterFromNotifications();
        }
        else {
            registerForNotifications();

            List<Transfer> transfers = TransferManager.getInstance().findTransfers(mMediaEntity);
            if (transfers.size() > 0) {
                shouldHideProgress = false;
                updateProgressBarForTransfers(transfers);
            }
        }

        // Visibility is applied last and without animation; updateProgressBarVisibility ignores a
        // null display.
        updateProgressBarVisibility(shouldHideProgress, false);
    }

    private void updateProgressBarVisibility(boolean hide, boolean animate)
    {
        if (mDisplay != null) {
            mDisplay.hideTransferProgress(hide, animate);
        }
    }

    private void updateProgressBarForTransfers(List<Transfer> transfers)
    {
        if (mDisplay != null) {
            // The display's filter runs first, so every value below reflects only the transfers it
            // keeps.
            transfers = mDisplay.filterTransfersForDisplay(transfers);

            // don't update status if there are no (remaining) transfers
            if (transfers.isEmpty()) {
                return;
            }

            // One-element arrays act as out-parameters for the purpose flags, imperative level and
            // device type that getStatusForTransfers computes alongside the status.
            int[] flags = new int[1],
                    imperativeLevel = new int[1],
                    deviceType = new int[1];
            int status = getStatusForTransfers(transfers, flags, imperativeLevel, deviceType);
            int transferPurpose = flags[0],
                    _imperativeLevel = imperativeLevel[0],
                    sourceDeviceType = deviceType[0];
            float progress = getOverallProgressForTransfers(transfers);
            int barColor = getStatusBarColorWithProgress(progress, transferPurpose, _imperativeLevel, status);
            String timeRemaining = null;

            // No remaining time is shown while waiting or while paused without connection;
            // timeRemaining stays null and null is passed to the display.
            if ((status != TRANSFER_STATUS_WAITING) && (status != TRANSFER_STATUS_PAUSED_NO_CONNECTION)) {
                timeRemaining = getTimeRemainingTextForTransfers(transfers);
            }


            String statusMessage = null;
            // The two calls differ only in the longMessage flag.
            if ((mDisplay.getTransferDisplayOptions() & TRANSFER_DISPLAY_OPTION_LONG_STATUS_TEXT) != 0) {
                statusMessage = getStatusMessageWithProgress(
                        progress, transferPurpose,
                        _imperativeLevel, status, sourceDeviceType,
                        true);
            }
            else {
                statusMessage = getStatusMessageWithProgress(
                        progress, transferPurpose, _imperativeLevel,
                        status, sourceDeviceType, false);
            }
            String progressMessage = null;
            // Percent text is filled only for WAITING, whose status text is the animated dots with
            // no percent. Other states already carry the percent inside the status text, so null
            // is passed here.
            if (status == TRANSFER_STATUS_WAITING) {
                progressMessage = getProgressPercent(progress);
            }

            // The bar itself is always set without animation.
            mDisplay.setTransferProgressBarColor(barColor);
            mDisplay.setTransferStatusText(statusMessage);
            mDisplay.setTransferInfoText(timeRemaining);
            mDisplay.setTransferPercentText(progressMessage);
            mDisplay.setTransferProgress(progress, false);
        }
    }

    private void updateProgressBarForFbTransfer(Float progress)
    {
        if (mDisplay != null) {
            Resources r = AppContext.getInstance().getResources();
            int barColor = r.getColor(R.color.transfer_progress_normal);
            String message = r.getString(R.string.mto_sharing);
            String progressMessage = getProgressPercent(progress);

            mDisplay.setShouldShowCancelIcon(false);
            mDisplay.hideTransferProgress(false, true);
            mDisplay.setTransferProgressBarColor(barColor);
            mDisplay.setTransferStatusText(message);
            mDisplay.setTransferPercentText(progressMessage);
            mDisplay.setTransferProgress(progress, false);
        }
    }

    /**
     * Runs on the main looper. States 0, 2 and 7 show the bar again with animation. States 4, 5
     * and 6 hide it with animation when no other transfer is found for the entity, which is also
     * true when the lookup is empty, and in that case the content refresh is skipped. All other
     * cases refresh the content from the same lookup.
     */
    private void transferStateDidChange(Transfer transfer)
    {
        // not all state changes require immediate attention
        boolean shouldUpdate = true;
        // Looked up with mMediaEntity as it is when the runnable runs, not the entity that matched
        // when the notification arrived.
        List<Transfer> transfers = TransferManager.getInstance().findTransfers(mMediaEntity);
        switch (transfer.getState()) {
            case 0:
            case 2:
            case 7:
                /* show the progress bar again */
                updateProgressBarVisibility(false, true);
                break;
            case 4:
            case 5:
            case 6:
                // hide the progress bar if this is the only transfer for the entity
                boolean onlyThisTransfer = true;
                // Every element is scanned, but the flag only ever turns false, so the result
                // equals an early exit.
                for (Transfer t : transfers) {
                    if (t != transfer) {
                        onlyThisTransfer = false;
                    }
                }
                if (onlyThisTransfer) {
                    updateProgressBarVisibility(true, true);
                    shouldUpdate = false;
                }
                break;
            default:
                break;
        }

        if (shouldUpdate) {
            updateProgressBarForTransfers(transfers);
        }
    }

    /**
     * The changed transfer only triggered the call; progress is recomputed across all transfers
     * for the entity.
     */
    private void transferDidChangeProgress(Transfer transfer)
    {
        if (TransferManager.getInstance() != null) {
            updateProgressBarForTransfers(TransferManager.getInstance().findTransfers(mMediaEntity));
        }
    }

    @Override
    public void handleNotification(String notification, Object observed, Object arg)
    {
        // Both fields are read once so the checks and the match use consistent values. Transfers
        // that sameMediaEntities does not match are dropped, and matching ones are posted to
        // mHandler so Display calls happen on the main thread.
        final MediaEntity mediaEntity = mMediaEntity;
        final Display display = mDisplay;
        if ((mediaEntity != null) && (display != null) &&
                (TransferManager.getInstance() != null)) {
            if ("transfer.state.change" == notification) {
                // arg is cast to Transfer for both notification names, so the posting side must
                // pass a Transfer.
                Transfer t = (Transfer) arg;
                if (sameMediaEntities(mediaEntity, t.getMediaItem())) {
                    final Transfer transfer = t;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            transferStateDidChange(transfer);
                        }
                    });
                }
            }
            else if ("transfer.progress" == notification) {
                Transfer t = (Transfer) arg;
                if (sameMediaEntities(mediaEntity, t.getMediaItem())) {
                    final Transfer transfer = t;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            transferDidChangeProgress(transfer);
                        }
                    });

                }
            }
        }
    }

    private void onFbUploadFinished()
    {
        updateProgressBarVisibility(true, true);
    }

    /**
     * Checks run in this order: reference identity; either side null means no match; equal
     * non-zero object IDs (0 means no ID); equal global persistent IDs; a RealTimes group prefix
     * in either direction; and a MediaItem belonging to a MediaItemGroup in either direction.
     * Example: an object with object ID 0 and global ID "g" matches another with global ID "g" and
     * object ID 5.
     */
    private boolean sameMediaEntities(MediaEntity item1, MediaEntity item2)
    {
        boolean ret = false;
        if (item1 == item2) {
            ret = true;
        }
        else if ((item1 == null) || (item2 == null)) {
            ret = false;
        }

        else /* item1 != item2 and neither is null */ {
            long item1ObjectID = item1.getObjectID();
            long item2ObjectID = item2.getObjectID();

			/* if we have both object ids and they're equal, return the match */
            if ((item1ObjectID != 0) && (item2ObjectID != 0) && (item1ObjectID == item2ObjectID)) {
                ret = true;
            }
            else {
				/* otherwise, use the globally unique identifiers to match the items */
                String guid1 = item1.getGlobalPersistentID();
                String guid2 = item2.getGlobalPersistentID();

                if ((guid1 != null) && guid1.equals(guid2)) {
                    ret = true;
                }
                else {
					/* realtimes group items use a different scheme for persistent IDs:
					 * the global ID of an item starts with the persistent ID of its group
					 *
					 * if either item is a RealTimesGroup and the other item's global ID
					 * starts with the group's persistent ID, the two are considered equal
					 */

                    String pr1 = item1.getPersistentID();
                    String pr2 = item2.getPersistentID();

                    if (item1.isRealTimesGroup() && (guid2 != null) &&
                            (pr1 != null) && guid2.startsWith(pr1)) {
                        ret = true;
                    }
                    else if (item2.isRealTimesGroup() && (guid1 != null) &&
                            (pr2 != null) && guid1.startsWith(pr2)) {
                        ret = true;
                    }
					/* here we determine if one object is a group of which the other is a
					 * member by looking for an item in the group items that matches the
					 * item that's not a group
					 *
					 * if we find a match, then the two are considered equal and we
					 * return true
					 */
                    else if ((item1 instanceof MediaItemGroup) && (item2 instanceof MediaItem)
                            && doesGroupContainsMediaItem((MediaItemGroup) item1, (MediaItem) item2)) {
                        ret = true;
                    }
                    else if ((item1 instanceof MediaItem) && (item2 instanceof MediaItemGroup)) {
                        ret = doesGroupContainsMediaItem((MediaItemGroup) item2, (MediaItem) item1);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Compares global persistent IDs only. An item without one never matches, group members
     * without one are skipped, and the loop stops at the first match.
     */
    private boolean doesGroupContainsMediaItem(MediaItemGroup group, MediaItem item)
    {
        boolean ret = false;
        String item1GUID = item.getGlobalPersistentID();

        if (item1GUID != null) {
            for (MediaItem t : group.getItems()) {
                String id = t.getGlobalPersistentID();
                if ((id != null) && id.equals(item1GUID)) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Unweighted mean of each transfer's progress, so 0.2 and 0.6 give 0.4. The list must be
     * non-empty, because 0.0f divided by a zero count yields NaN.
     */
    private float getOverallProgressForTransfers(List<Transfer> transfers)
    {
        float progressSum = 0.0f;

        int numTransfers = transfers.size();
        for (Transfer t : transfers) {
            progressSum += t.getProgress();
        }

        return progressSum / numTransfers;
    }

    /**
     * State 2 in any transfer takes precedence. Then substate 9 maps wait reason 1 to WAITING, 2
     * to TRANSCODING and anything else to -1; otherwise stalled beats slow, which beats running.
     * Without state 2, all-state-7 gives QUEUED, or PAUSED_QUEUED if any progress exceeds 0.1. Any
     * other mix gives PAUSED_NO_CONNECTION.
     */
    private int getStatusForTransfers(List<Transfer> transfers, int[] flags, int[] imperativeLevel, int[] deviceType)
    {
        int transferPurpose = 0;
        int sourceDeviceType = 0;
        int status;                     // TRANSFER_STATUS_*

        boolean hasRunningOrStoppedTransfers = false;
        boolean allTransfersQueued = true;
        boolean hasSomeProgress = false;
        int reason_held = 0;
        int iOSSubstate = 0;

        for (Transfer t : transfers) {
            int transferStatus = t.getState();
            // reason_held and iOSSubstate are overwritten on each pass, so only the last
            // transfer's values decide the substate-9 branch.
            reason_held = t.getWaitReason();

            float progress = t.getProgress();

            // all transfers are queued only if every one of them is in state 7
            allTransfersQueued = allTransfersQueued && (transferStatus == 7);

            // at least one has some measurable progress
            hasSomeProgress = hasSomeProgress || (progress > .1f);

            hasRunningOrStoppedTransfers = hasRunningOrStoppedTransfers || (transferStatus == 2);

            // assess the purpose
            transferPurpose |= t.getFlags();

            // get substate
            iOSSubstate = t.getSubstate();

            // source device types
            sourceDeviceType |= t.getSourceDeviceType();
        }

        // Each out array may be null and is then skipped.
        if (flags != null) {
            flags[0] = transferPurpose;
        }
        if (imperativeLevel != null) {
            imperativeLevel[0] = IMPERATIVE_LEVEL_NONE;
        }
        if (deviceType != null) {
            deviceType[0] = sourceDeviceType;
        }

        if (hasRunningOrStoppedTransfers) {
            boolean[] hasRate = {false};
            // Two averages over different subsets: the elapsed speed of active tracking transfers
            // for the slow test, and the average speed of active stopped transfers for the stall
            // test. Each test applies only when its subset is non-empty.
            float averageRate = getAverageTransferRateForTransfers(transfers, false, hasRate);
            boolean lowRate = (hasRate[0] && (averageRate < SLOW_TRANSFER_RATE_THRESHOLD));
            boolean[] hasRate2 = {false};
            float averageRate2 = getAverageTransferRateForTransfers(transfers, true, hasRate2);
            boolean stalled = (hasRate2[0] && (averageRate2 < STALLING_TRANSFER_RATE_THRESHOLD));

            if (iOSSubstate == 9) {
                if (reason_held == 1) {
                    status = TRANSFER_STATUS_WAITING;
                }
                else if (reason_held == 2) {
                    status = TRANSFER_STATUS_TRANSCODING;
                }
                else {
                    status = -1;
                }
            }
            else if (stalled) {
                status = TRANSFER_STATUS_PAUSED_NO_CONNECTION;
            }
            else if (lowRate) {
                status = TRANSFER_STATUS_SLOW;
            }
            else {
                status = TRANSFER_STATUS_RUNNING;
            }
        }
        else if (allTransfersQueued) {
            status = hasSomeProgress ? TRANSFER_STATUS_PAUSED_QUEUED : TRANSFER_STATUS_QUEUED;
        }
        else {
            status = TRANSFER_STATUS_PAUSED_NO_CONNECTION;
        }
        return status;
    }

    private boolean isTransferManagerPaused()
    {
        TransferManager tm = TransferManager.getInstance();
        return (tm.isPaused());
    }

    /**
     * Maps single purpose flag values to strings, and a level above 0 picks the imperative form.
     * Purpose 16 instead needs level 2 for it. Long messages pick the _to_album variants for 16
     * and the _higher_quality variants for 128. Device type 8 switches purposes 1 and 4 from send
     * to upload wording.
     */
    private String getStatusMessageForTransferPurpose(int transferPurpose, boolean longMessage, int imperativeLevel, int deviceType)
    {
        Resources r = AppContext.getInstance().getResources();
        int resId;

        switch (transferPurpose) {
            case 1:
            case 4:
                if (deviceType == 8) {
                    resId = (imperativeLevel > 0) ? R.string.mto_upload : R.string.mto_uploading;
                }
                else {
                    resId = (imperativeLevel > 0) ? R.string.mto_send : R.string.mto_sending;
                }
                break;
            case 2:
                resId = (imperativeLevel > 0) ? R.string.mto_download : R.string.mto_downloading;
                break;
            case 16:
                if (imperativeLevel < 2) {
                    resId = longMessage ? R.string.mto_adding_to_album : R.string.mto_adding;
                }
                else {
                    resId = longMessage ? R.string.mto_add_to_album : R.string.mto_add;
                }
                break;
            case 8:
                resId = R.string.mto_sharing;
                break;
            case 32:
                resId = R.string.mto_sharing;
                break;
            case 256:
                resId = R.string.mto_sharing;
                break;
            case 128:
                if (longMessage) {
                    resId = (imperativeLevel > 0) ? R.string.mto_upload_higher_quality : R.string.mto_uploading_higher_quality;
                }
                else {
                    resId = (imperativeLevel > 0) ? R.string.mto_upload : R.string.mto_uploading;
                }
                break;
            default:
                resId = (imperativeLevel > 0) ? R.string.mto_transfer : R.string.mto_transferring;
                break;

        }

        return r.getString(resId);
    }

    /**
     * Color depends only on the status. Slow has its own color; the no-connection, wifi and queued
     * pauses get the suspended color; everything else, including -1, gets the normal color.
     */
    private int getStatusBarColorWithProgress(float progress, int transferPurpose, int imperativeLevel, int transferStatus)
    {
        Resources r = AppContext.getInstance().getResources();
        int color;

        switch (transferStatus) {
            case TRANSFER_STATUS_RUNNING:
                color = r.getColor(R.color.transfer_progress_normal);
                break;
            case TRANSFER_STATUS_SLOW:
                color = r.getColor(R.color.transfer_progress_slow);
                break;
            case TRANSFER_STATUS_PAUSED_NO_CONNECTION:
            case TRANSFER_STATUS_PAUSED_WIFI:
            case TRANSFER_STATUS_PAUSED_QUEUED:
                color = r.getColor(R.color.transfer_progress_suspended);
                break;
            case TRANSFER_STATUS_PAUSED_STREAMING:
            case TRANSFER_STATUS_QUEUED:
                color = r.getColor(R.color.transfer_progress_normal);
                break;
            default:
                color = r.getColor(R.color.transfer_progress_normal);
        }

        return color;
    }

    /**
     * Running and transcoding append the percent to the purpose text, and slow adds ": " and the
     * slow string after that. Paused states show only the reason in short form and put the level-1
     * purpose text before it in long form. Queued formats the level-2 purpose text into
     * mto_waiting_to. Any other status, including -1, returns null.
     */
    private String getStatusMessageWithProgress(float progress, int transferPurpose, int imperativeLevel, int transferStatus, int deviceType, boolean longMessage)
    {
        String message = null;
        Resources r = AppContext.getInstance().getResources();
        // Leading space so it can be appended directly, e.g. purpose text followed by " 43%".
        String progressMessage = " " + getProgressPercent(progress);

        switch (transferStatus) {
            case TRANSFER_STATUS_RUNNING:
            case TRANSFER_STATUS_TRANSCODING:
                message = getStatusMessageForTransferPurpose(transferPurpose, longMessage, 0, deviceType);
                message += progressMessage;
                break;
            case TRANSFER_STATUS_SLOW:
                int resId = longMessage ? R.string.mto_slow_connection : R.string.mto_slow;
                String statusMessage = getStatusMessageForTransferPurpose(transferPurpose, longMessage, 0, deviceType);
                message = statusMessage + progressMessage + ": " + r.getString(resId);
                break;
            case TRANSFER_STATUS_PAUSED_NO_CONNECTION:
            case TRANSFER_STATUS_PAUSED_WIFI:
            case TRANSFER_STATUS_PAUSED_STREAMING:
            case TRANSFER_STATUS_PAUSED_QUEUED:
                // Short messages leave out the purpose text and show only the reason.
                statusMessage = longMessage ? getStatusMessageForTransferPurpose(transferPurpose, false, 1, deviceType) : null;
                if (transferStatus == TRANSFER_STATUS_PAUSED_NO_CONNECTION) {
                    resId = R.string.mto_no_connection;
                }
                else if (transferStatus == TRANSFER_STATUS_PAUSED_WIFI) {
                    resId = R.string.mto_no_wifi;
                }
                else if ((transferStatus == TRANSFER_STATUS_PAUSED_STREAMING) && longMessage) {
                    resId = R.string.mto_waiting_playback_finished;
                }
                else {
                    resId = R.string.mto_waiting;
                }

                if (statusMessage != null) {
                    message = statusMessage + "  " + r.getString(resId);
                }
                else {
                    message = r.getString(resId);
                }
                break;
            case TRANSFER_STATUS_QUEUED:
                statusMessage = getStatusMessageForTransferPurpose(transferPurpose, longMessage, 2, deviceType);
                message = String.format(r.getString(R.string.mto_waiting_to), statusMessage);
                break;
            case TRANSFER_STATUS_WAITING:
                message = r.getString(R.string.mto_uploading_animated);
                // Frames: mWaitCycle 0 gives three dots, 1 gives none, 2 gives one, 3 gives two.
                // Each dot is " ." and each missing dot is two spaces, so the appended text is
                // always six characters wide.
                int prefixLength = (mWaitCycle + WAIT_CYCLE_LENGTH - 1) % WAIT_CYCLE_LENGTH;
                int i = 0;
                for (i = 0; i < prefixLength; i++) {
                    message += " .";
                }

                int suffixLength = WAIT_CYCLE_LENGTH - prefixLength - 1;
                for (i = 0; i < suffixLength; i++) {
                    message += "  ";
                }

                // Each call advances the animation by one frame; updateProgressBarForTransfers
                // makes one call per update.
                mWaitCycle++;
                if (mWaitCycle >= WAIT_CYCLE_LENGTH) {
                    mWaitCycle = 0;
                }
                break;

            default:
                break;
        }

        return message;
    }

    /**
     * Rounds up: 0.425 gives 42.5, shown as "43%", and any positive progress below 1% shows as
     * "1%".
     */
    private String getProgressPercent(float progress)
    {
        float percent = 100.0f * progress;

        return "" + ((int) Math.ceil(percent)) + "%";
    }

    /**
     * nonzero picks the subset and the speed: true uses the average speed of stopped transfers,
     * false the elapsed speed of tracking ones. Only active transfers count. hasRate reports
     * whether any transfer was used, since a 0 return would otherwise be ambiguous.
     */
    private float getAverageTransferRateForTransfers(List<Transfer> transfers, boolean nonzero, boolean[] hasRate)
    {
        int usedTransferCount = 0;
        float rateSum = 0.0f;

        for (Transfer t : transfers) {
            boolean usable = nonzero ? t.isStopped() : t.isTracking();
            if (t.isActive() && usable) {
                float averageSpeed = nonzero ? t.getAverageSpeed() : t.getElapsedSpeed();
                rateSum += averageSpeed;
                usedTransferCount++;
            }
        }

        float averageRate = 0.0f;
        if (usedTransferCount > 0) {
            if (hasRate != null) {
                hasRate[0] = true;
            }

            averageRate = rateSum / usedTransferCount;
        }
        else if (hasRate != null) {
            hasRate[0] = false;
        }

        return averageRate;
    }

    /**
     * Takes the largest getTypeCode value among tracking transfers as the overall remaining time,
     * which the caller formats as seconds. hasTimeRemaining tells "no tracking transfers" apart
     * from a maximum of zero.
     */
    private int getMaxTimeRemainingForTransfers(List<Transfer> transfers, boolean[] hasTimeRemaining)
    {
        boolean transfersHaveTimeRemaining = false;
        int timeRemaining = 0;

        // find the maximum time remaining
        for (Transfer t : transfers) {
            if (t.isTracking()) {
                int timeRemainingForTransfer = t.getTypeCode();

                transfersHaveTimeRemaining = true;
                timeRemaining = Math.max(timeRemaining, timeRemainingForTransfer);
            }
        }

        if (hasTimeRemaining != null) {
            hasTimeRemaining[0] = transfersHaveTimeRemaining;
        }

        return timeRemaining;
    }

    /**
     * 45 gives "45s" and 125 gives "2m". 3725 is 62 minutes, shown as "1h, 2m". Returns null when
     * no transfer is tracking.
     */
    private String getTimeRemainingTextForTransfers(List<Transfer> transfers)
    {
        boolean[] hasRemaining = {false};
        String timeRemainingText = null;
        int timeRemaining = getMaxTimeRemainingForTransfers(transfers, hasRemaining);
        if (hasRemaining[0]) {
            if (timeRemaining < 60) {
                timeRemainingText = ("" + timeRemaining) + "s";
            }
            else if (timeRemaining < 60 * 60) {
                timeRemainingText = ("" + (timeRemaining / 60)) + "m";
            }
            else /* timeRemaining >= 1 hour */ {
                int remainingInMinutes = timeRemaining / 60;
                timeRemainingText = ("" + (remainingInMinutes / 60)) + "h, " +
                        ("" + (remainingInMinutes % 60)) + "m";
            }
        }

        return timeRemainingText;
    }

    /**
     * Implemented by the view that shows the progress. filterTransfersForDisplay can drop
     * transfers before any status is computed, and getTransferDisplayOptions is tested for
     * TRANSFER_DISPLAY_OPTION_LONG_STATUS_TEXT.
     */
    public interface Display
    {
        List<Transfer> filterTransfersForDisplay(List<Transfer> transfers);

        int getTransferDisplayOptions();

        void setShouldShowCancelIcon(boolean shouldShow);

        void hideTransferProgress(boolean hide, boolean animated);

        void setTransferProgressBarColor(int color);

        void setTransferStatusText(String text);

        void setTransferInfoText(String text);

        void setTransferPercentText(String text);

        void setTransferProgress(float progress, boolean animated);
    }
}
