/*
 * Follows the same flow as the regular presenter but reports video-player outcomes. presentError
 * stores the listener, checks ActionManager for a running transfer of the item to the cloud
 * device, and shows the already-uploading or the upload-required dialog to match. The dialog's
 * action number is mapped to a ResultAction and passed to the listener field as it stands when the
 * callback runs, so the listener must be set and non-null when the dialog closes.
 */
package com.altarel.IMP.chromecast.presentation;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.viewcontroller.ViewController;

/**
 * Shows the already-uploading or upload-required dialog for a video and reports the
 * user's choice to the listener.
 */
public class VideoChromeErrorPresenter extends BaseChromeErrorPresenter {


    public enum ResultAction {
        START_UPLOAD_CLOSE_PLAYER,
        RESUME_PLAYBACK_DISCONNECT_CHROMECAST,
        START_PLAYBACK_ANYHOW
    }

    public interface Listener {
        void presenterDidFinish(ResultAction resultAction);
    }

    protected Listener listener;

    public VideoChromeErrorPresenter(MediaItem mediaItem, int mode) {
        super(mediaItem, mode);
    }

    public void presentError(Listener listener) {
        this.listener = listener;
        if (actionManager.hasActiveTransferTo(mediaItem, cloudDevice)) {
            showAlreadyUploadingDialog(new ViewController.PresentationCompletionHandler() {

                @Override
                public void viewControllerDidFinishPresentation(
                        ViewController dialog, int action) {
                    // Already-uploading dialog: action 1 yields
                    // RESUME_PLAYBACK_DISCONNECT_CHROMECAST, and any other value yields
                    // START_PLAYBACK_ANYHOW.
                    if (action == 1) {
                        VideoChromeErrorPresenter.this.listener
                                .presenterDidFinish(ResultAction.RESUME_PLAYBACK_DISCONNECT_CHROMECAST);
                    } else {
                        VideoChromeErrorPresenter.this.listener
                                .presenterDidFinish(ResultAction.START_PLAYBACK_ANYHOW);
                    }
                }
            });
        } else {
            showUploadRequiredDialog(mediaItem,
                    new ViewController.PresentationCompletionHandler() {
                        @Override
                        public void viewControllerDidFinishPresentation(
                                ViewController dialog, int action) {
                            // Upload-required dialog: 1, 0 and 2 each map to one result. Any other
                            // action number matches no branch, so the listener is never called for
                            // it.
                            if (action == 1) {
                                VideoChromeErrorPresenter.this.listener
                                        .presenterDidFinish(ResultAction.START_UPLOAD_CLOSE_PLAYER);
                            } else if (action == 0) {
                                VideoChromeErrorPresenter.this.listener
                                        .presenterDidFinish(ResultAction.RESUME_PLAYBACK_DISCONNECT_CHROMECAST);
                            } else if (action == 2) {
                                VideoChromeErrorPresenter.this.listener
                                        .presenterDidFinish(ResultAction.START_PLAYBACK_ANYHOW);
                            }

                        }
                    });
        }
    }

}
