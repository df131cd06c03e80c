/*
 * Builds the upload-related alert dialogs shared by the Chromecast error presenters, taking
 * titles, messages and button labels from app resources. The constructor captures the media item,
 * the ActionManager singleton and the first DeviceManager device matching flags 8; subclasses use
 * these to decide which dialog to show. The mode field switches every dialog except the
 * upload-completed one: mode 2 uses the strings named for large video and bitrate and a different
 * button set, and any other value uses the plain upload-required strings. Each dialog passes the
 * completion handler straight to AlertDialogController, so the subclass decides what the returned
 * action number means.
 */
package com.altarel.IMP.chromecast.presentation;

import android.content.res.Resources;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;

public abstract class BaseChromeErrorPresenter {
    protected MediaItem mediaItem;
    protected ActionManager actionManager;
    protected CloudDevice cloudDevice;
    protected int mode;

    public BaseChromeErrorPresenter(MediaItem mediaItem, int mode) {
        super();

        this.mediaItem = mediaItem;
        this.actionManager = ActionManager.getInstance();
        // 8 selects the cloud device
        this.cloudDevice = (CloudDevice) DeviceManager.getInstance().getFirstDeviceWithFlags(8);
        this.mode = mode;
    }

    /**
     * Mode 2 shows three buttons, so the user can also pick play; other modes offer only upload
     * and cancel. Titles are passed in the order upload, cancel, then play; AlertDialogController
     * decides which action number each button reports back.
     */
    protected void showUploadRequiredDialog(MediaItem mediaItem,
                                            final ViewController.PresentationCompletionHandler completionHandler) {

        Resources resources = AppContext.getInstance().getResources();

        String title = resources.getString(mode == 2 ? 
										R.string.videoplayer_title_largevideo : R.string.videoplayer_title_uploadrequired_chromecast);
        String message = resources.getString(mode == 2 ? 
        								R.string.videoplayer_message_uploadrequiredforcast_bitrate : R.string.videoplayer_message_uploadrequiredforcast);
        String uploadButtonTitle = resources.getString(R.string.dialog_button_upload);
        String cancelButtonTitle = resources.getString(R.string.dialog_button_cancel);

        if (mode == 2) {
            AlertDialogController.showThreeButtonAlert(title, message, uploadButtonTitle, cancelButtonTitle, resources.getString(R.string.dialog_button_play), completionHandler);
        } else {
            AlertDialogController.showTwoButtonAlert(title, message, uploadButtonTitle, cancelButtonTitle, completionHandler);
        }
    }

    /**
     * In mode 2 the user can cancel or play, so two buttons are shown, cancel first and then play;
     * otherwise a single OK button acknowledges the running upload.
     */
    protected void showAlreadyUploadingDialog(
            final ViewController.PresentationCompletionHandler completionHandler) {

        Resources resources = AppContext.getInstance().getResources();

        String title = resources.getString(mode == 2 ? 
											R.string.videoplayer_title_largevideo : R.string.videoplayer_title_uploadrequired_chromecast);
        String message = resources.getString(mode == 2 ? 
        								R.string.videoplayer_message_already_uploading_bitrate : R.string.videoplayer_message_already_uploading);

        if (mode == 2) {
            AlertDialogController.showTwoButtonAlert(title,
                    message, resources.getString(R.string.dialog_button_cancel), 
                    resources.getString(R.string.dialog_button_play),completionHandler);
        } else {
            String okButtonTitle = resources.getString(R.string.dialog_button_ok);
            AlertDialogController.showSingleButtonAlert(title,
                    message,
                    okButtonTitle,
                    completionHandler);
        }

    }

    /**
     * Unlike the other two dialogs this one is public and does not depend on mode. Its message is
     * formatted with the title of the item held in the field, not with a parameter.
     */
    public void showUploadCompletedDialog(
            final ViewController.PresentationCompletionHandler completionHandler) {

        Resources resources = AppContext.getInstance().getResources();

        String title = resources
                .getString(R.string.videoplayer_title_upload_already_completed);
        String message = resources.getString(
                R.string.videoplayer_message_video_already_uploaded,
                new Object[]{mediaItem.getTitle()});
        String okButtonTitle = resources.getString(R.string.dialog_button_ok);
        AlertDialogController.showSingleButtonAlert(title,
                message, okButtonTitle,
                completionHandler);

    }

}
