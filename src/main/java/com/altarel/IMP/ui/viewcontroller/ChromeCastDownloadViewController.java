/*
 * Fills in the download dialog shown before casting, collects the entity's items that can be cast,
 * and returns an existing download transfer for an item. The message methods each set the title
 * and two message lines from string resources, and most insert the share target's name.
 * prepareItems fills the inherited items list through canCast, and createTransfer only looks up
 * transfers the TransferManager already holds.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.res.Resources;
import android.view.View;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.VirtualMediaItem;
import com.altarel.IMP.transfermanager.TransferManager;
import com.altarel.IMP.transfermanager.transfer.DownloadTransfer;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.TagLogger;

import java.util.List;

public class ChromeCastDownloadViewController extends CloudTransferViewController {

	@Override
	protected void showDynamicGroupMessage() {
		Resources resources = getResources();

		String targetName = getShareTargetName();

		titleView.setText(resources.getString(R.string.downloading_dynamic_dialog_title));

		messageTitleView.setVisibility(View.GONE);
		message1View.setText(resources.getString(R.string.quickshare_download_dynamic_message, targetName));
		message2View.setVisibility(View.GONE);		
	}

	@Override
	protected void showPhotoMessage() {
		Resources resources = getResources();

		String targetName = getShareTargetName();

		titleView.setText(resources.getString(R.string.downloading_photo_dialog_title));

		messageTitleView.setVisibility(View.GONE);
		message1View.setText(resources.getString(R.string.quickshare_download_photo_message, targetName));
		message2View.setVisibility(View.GONE);
	}

	@Override
	protected void showQuickShareOnMessage() {
		Resources resources = getResources();

		titleView.setText(resources.getString(R.string.downloading_video_dialog_title));

		// Unlike the other messages, this one fills the message title instead of hiding it and
		// shows both message lines, and it uses no target name.
		messageTitleView.setText(resources.getString(R.string.quickshare_fast_download_title));
        message1View.setText(resources.getString(R.string.quickshare_fast_download_message1));
        message2View.setText(resources.getString(R.string.quickshare_fast_download_message2));
	}

	@Override
	protected void showQuickShareOffMessage() {
		Resources resources = getResources();

		String targetName = getShareTargetName();

		titleView.setText(resources.getString(R.string.downloading_video_dialog_title));

		messageTitleView.setVisibility(View.GONE);
		message1View.setText(resources.getString(R.string.quickshare_download_high_quality_message1, targetName));
        message2View.setText(resources.getString(R.string.quickshare_download_high_quality_message2));
	}

	@Override
	protected void showDefaultMessage() {
		Resources resources = getResources();

		String targetName = getShareTargetName();

		titleView.setText(resources.getString(R.string.downloading_video_dialog_title));

		messageTitleView.setVisibility(View.GONE);
		message1View.setText(resources.getString(R.string.quickshare_download_default_message, targetName));
        message2View.setVisibility(View.GONE);
	}

	@Override
	protected void prepareItems() {
        // A group adds each child that passes canCast. An entity that is neither a group nor an
        // item adds nothing. Items are appended to whatever the list already holds.
        if (entity instanceof MediaItemGroup) {
            for (MediaItem item : ((MediaItemGroup)entity).getItems()) {
                if(canCast(item)) {
                    items.add(item);
                }
            }
        }
        else if (entity instanceof MediaItem) {
        	MediaItem item = (MediaItem) entity;
        	if (canCast(item)) {
        		items.add(item);
	        }
        }
	}

    /**
     * Virtual items are tested first, so they never reach the device mask check. A group counts as
     * castable as soon as one of its children does, checked recursively.
     */
    private boolean canCast(MediaEntity item) {
    	boolean result = false;

    	if (item instanceof VirtualMediaItem) {
    		VirtualMediaItem virtualItem = (VirtualMediaItem) item;
    		// A virtual item is castable only when filterLocalDevice returns null.
    		if (virtualItem.filterLocalDevice() == null) {
	    		result = true;
    		}
    	} else if (item instanceof MediaItemGroup) {
    		MediaItemGroup mediaItemGroup = (MediaItemGroup) item;
	        for (MediaItem mi : mediaItemGroup.getItems()) {
	        	if (canCast(mi)) {
	        		result = true;
	        		break;
	        	}
	        }
    	}
    	// entities on any of the masked device types cannot be cast
    	else if ((item.getDeviceTypeMask() & 0x8003) == 0) {
    		result = true;
    	}    	

        return result;    	
    }

	/**
	 * Creates nothing. It returns the first DownloadTransfer the TransferManager already tracks
	 * for the item, or null when the lookup returns null, an empty list or no download transfer.
	 */
	@Override
	public Transfer createTransfer(MediaEntity item) {
		Transfer result = null;

		List<Transfer> transfers = TransferManager.getInstance().findTransfers(item);
		if (transfers != null && !transfers.isEmpty()) {
            for (Transfer t : transfers) {
                if (t instanceof DownloadTransfer ) {
                	result = t;
                	TagLogger.error("RP-ChromeCast", "returning transfer: " + t);
                	break;
                }
            }
		}

		return result;
	}
}
