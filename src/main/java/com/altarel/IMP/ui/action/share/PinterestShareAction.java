/*
 * Shares media to Pinterest through PinterestSharer. Local and cloud items are shared directly. A
 * remote photo or video is also shared directly, unless its device-type mask has 0x200 set and 8
 * clear. In that case it is first copied to the device found with flag 8, while an upload view
 * controller is shown. The controller's result either cancels the transfer of its first item or
 * shares the first completed item.
 */
package com.altarel.IMP.ui.action.share;

import android.app.Activity;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.action.share.publicshare.PinterestSharer;
import com.altarel.IMP.ui.viewcontroller.QuickShareUploadViewController;
import com.altarel.IMP.ui.viewcontroller.ViewController;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class PinterestShareAction extends ShareService {

    private QuickShareUploadViewController pinterestController;

    public PinterestShareAction(Activity activity, String title,
                               String description, int flags,
                               ActionManager.ActionCompletionCallback callback, Set<MediaEntity> entities) {
        // The label PINTEREST_LINK matches getServiceName and the key the upload controller is
        // presented with.
        super(activity, ShareDispatcher.buildCloudServices(flags), title, description, "PINTEREST_LINK",
                entities, callback);
    }

    @Override
    protected void shareLocal(MediaEntity item, HashMap<String, Object> params, Device.CompletionCallback callback) {
        sharePublic(item, callback);
    }

    @Override
    protected void shareRemote(MediaEntity item, HashMap<String, Object> params,
                               Device.CompletionCallback callback) {

        // Eligible photos and videos take the same upload path; ineligible items and all other
        // types are shared directly.
        if (item.isPhoto() && isPinterestEligible(item)) {
            showPhotoPicker(item, callback);
        } else if (item.isVideo() && isPinterestEligible(item)) {
            showVideoPicker(item, callback);
        } else {
            sharePublic(item, callback);
        }
    }

    @Override
    protected void shareCloud(MediaEntity item, HashMap<String, Object> params,
            Device.CompletionCallback callback) {
        sharePublic(item, callback);
    }

    @Override
    public String getServiceName() {
        return "PINTEREST_LINK";
    }

    private void sharePublic(MediaEntity item, Device.CompletionCallback callback) {
        // The sharer reports through the inherited listener, tagged with trackingId.
        PinterestSharer sharer = new PinterestSharer(item, trackingId, listener);
        sharer.start();
    }


    private void showPhotoPicker(final MediaEntity item,
                                 final Device.CompletionCallback callback) {

        // The device found with flag 8 is cast to CloudDevice and used as the transfer target.
        final CloudDevice cloud = (CloudDevice)DeviceManager.getInstance().getFirstDeviceWithFlags(8);

        pinterestController = new QuickShareUploadViewController();
        // Result 0 cancels the cloud transfer of the first listed item; result 1 shares the first
        // completed item; any other result does nothing.
        pinterestController.present(item, "PINTEREST_LINK", null, new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController,
                                                            int result) {
                QuickShareUploadViewController castVC = ((QuickShareUploadViewController)viewController);
                switch (result) {
                    case 0:
                        sendSelectedToCloud(castVC, cloud, callback);
                        break;
                    case 1:
                        sharePickedItem(castVC, cloud, callback);
                        break;
                }

            }
        });

        // Starts copying the item to the cloud with no completion callback; the controller above
        // handles the result.
        ActionManager.getInstance().transferToDevice(item, cloud, null);
    }

    /**
     * Same flow as showPhotoPicker, used for eligible videos.
     */
    private void showVideoPicker(final MediaEntity item,
                                 final Device.CompletionCallback callback) {

        final CloudDevice cloud = (CloudDevice)DeviceManager.getInstance().getFirstDeviceWithFlags(8);

        pinterestController = new QuickShareUploadViewController();
        pinterestController.present(item, "PINTEREST_LINK", null, new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController,
                                                            int result) {
                QuickShareUploadViewController castVC = ((QuickShareUploadViewController)viewController);
                switch (result) {
                    case 0:
                        sendSelectedToCloud(castVC, cloud, callback);
                        break;
                    case 1:
                        sharePickedItem(castVC, cloud, callback);
                        break;
                }

            }
        });

        ActionManager.getInstance().transferToDevice(item, cloud, null);
    }

    private void sharePickedItem(QuickShareUploadViewController castVC, CloudDevice cloud, Device.CompletionCallback callback) {
        // Nothing is shared if no item has finished uploading.
        List<MediaItem> items = castVC.getCompletedItems();
        if (items != null && items.size() > 0) {
            MediaItem  item = items.get(0);
            sharePublic(item, callback);
        }
    }

    private void sendSelectedToCloud(QuickShareUploadViewController castVC, CloudDevice cloud, Device.CompletionCallback callback) {
        List<MediaItem> items = castVC.getItems();
        if (items != null && items.size() > 0) {
            MediaItem  item = items.get(0);
            ActionManager.getInstance().cancelTransfersForDevice(item, cloud);
        }
    }

    private boolean isPinterestEligible(MediaEntity item){
        // For example, a mask of 0x200 is eligible, but 0x208 is not because bit 8 is also set.
        int itemFlags = item.getDeviceTypeMask();
        // device type 0x200 present, cloud device type 8 absent
        return (itemFlags & 0x200) != 0 && (itemFlags & 8) == 0;
    }
}
