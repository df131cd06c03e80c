/*
 * Fills the shared title and message views of the cloud-transfer dialog with quick-share text and
 * decides which media items may be uploaded. Each message hook sets the title and usually hides
 * the message title and the second message, inserting the share target's name where the string
 * takes one. prepareItems gathers uploadable items from the entity, using canUpload as the filter,
 * and canUpload itself recurses into groups. createTransfer does not build anything: it looks up
 * an upload already registered with the TransferManager for the target.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.res.Resources;
import android.view.View;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.VirtualMediaItem;
import com.altarel.IMP.transfermanager.TransferManager;
import com.altarel.IMP.transfermanager.transfer.CloudUploadTransfer;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.TagLogger;

import java.util.List;

/**
 * QuickShareUploadViewController presents a message to the user with details for quick shared
 * items.
 */
public class QuickShareUploadViewController extends CloudTransferViewController {
    /**
     * Uses the dynamic-group title, with only the first message line visible and the share target
     * name passed as the string's format argument.
     */
    @Override
    protected void showDynamicGroupMessage() {
        Resources res = getResources();
        String shareTargetName = getShareTargetName();

        titleView.setText(res.getString(R.string.uploading_dynamic_dialog_title));
        messageTitleView.setVisibility(View.GONE);
        message1View.setText(res.getString(R.string.quickshare_upload_dynamic_message, shareTargetName));
        message2View.setVisibility(View.GONE);
    }

    @Override
    protected void showPhotoMessage() {
        Resources res = getResources();
        String shareTargetName = getShareTargetName();

        titleView.setText(res.getString(R.string.uploading_photo_dialog_title));
        messageTitleView.setVisibility(View.GONE);
        message1View.setText(res.getString(R.string.quickshare_upload_photo_message, shareTargetName));
        message2View.setVisibility(View.GONE);
    }

    /**
     * The only hook that writes text into all four views and uses no share target name; it hides
     * nothing here.
     */
    @Override
    protected void showQuickShareOnMessage() {
        Resources res = getResources();

        titleView.setText(res.getString(R.string.uploading_video_dialog_title));
        messageTitleView.setText(res.getString(R.string.quickshare_fast_upload_title));
        message1View.setText(res.getString(R.string.quickshare_fast_upload_message1));
        message2View.setText(res.getString(R.string.quickshare_fast_upload_message2));
    }

    /**
     * Splits the high-quality message over two lines, and only the first line carries the share
     * target name.
     */
    @Override
    protected void showQuickShareOffMessage() {
        Resources res = getResources();
        String shareTargetName = getShareTargetName();

        titleView.setText(res.getString(R.string.uploading_video_dialog_title));
        messageTitleView.setVisibility(View.GONE);
        message1View.setText(res.getString(R.string.quickshare_upload_high_quality_message1, shareTargetName));
        message2View.setText(res.getString(R.string.quickshare_upload_high_quality_message2));
    }

    @Override
    protected void showDefaultMessage() {
        Resources res = getResources();
        String shareTargetName = getShareTargetName();

        titleView.setText(res.getString(R.string.uploading_video_dialog_title));
        messageTitleView.setVisibility(View.GONE);
        message1View.setText(res.getString(R.string.quickshare_upload_default_message, shareTargetName));
        message2View.setVisibility(View.GONE);
    }

    /**
     * Appends to items: a group adds each member that passes canUpload, one by one, a single item
     * adds itself if it passes, and any other entity type adds nothing.
     */
    @Override
    protected void prepareItems() {
        if (entity instanceof MediaItemGroup) {
            MediaItemGroup mig = (MediaItemGroup) entity;

            for (MediaItem mi : mig.getItems()) {
                if (canUpload(mi)) {
                    items.add(mi);
                }
            }
        } else if (entity instanceof MediaItem) {
            MediaItem mi = (MediaItem) entity;

            if (canUpload(mi)) {
                items.add(mi);
            }
        }
    }

    /**
     * Returns the first CloudUploadTransfer among the transfers found for the target, or null when
     * the lookup returns null, an empty list, or only other transfer kinds.
     */
    @Override
    public Transfer createTransfer(MediaEntity target) {
        // first try to find existing transfer for the target
        List<Transfer> transfers = TransferManager.getInstance().findTransfers(target);

        if (transfers != null && !transfers.isEmpty()) {
            for (Transfer t : transfers) {
                if (t instanceof CloudUploadTransfer) {
                    TagLogger.error("RP-ChromeCast", "returning transfer: " + t);
                    return t;
                }
            }
        }

        // no upload transfers
        return null;
    }

    /**
     * A virtual item is uploadable only when filterCastDevice returns null, and a group is
     * uploadable when at least one member is, checked recursively and stopping at the first hit,
     * so an empty group gives false. For any other entity the bit with value 8 in the device type
     * mask must be clear: a mask of 9 gives 9 & 8 = 8, so false, while a mask of 3 gives 0, so
     * true.
     */
    private boolean canUpload(MediaEntity me) {
        boolean ret = false;

        if (me instanceof VirtualMediaItem) {
            ret = ((VirtualMediaItem) me).filterCastDevice() == null;
        } else if (me instanceof MediaItemGroup) {
            for (MediaItem mi : ((MediaItemGroup) me).getItems()) {
                if (canUpload(mi)) {
                    ret = true;
                    break;
                }
            }
        } else {
            ret = (me.getDeviceTypeMask() & 8) == 0;
        }

        return ret;
    }
}
