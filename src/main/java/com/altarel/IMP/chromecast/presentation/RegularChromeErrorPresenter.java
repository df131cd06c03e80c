/*
 * Picks one of the base class's two upload dialogs and turns the dialog's action number into a
 * ResultAction for the caller. presentError stores the listener first, then asks ActionManager
 * whether a transfer of this item to the cloud device is already running. If one is, the
 * already-uploading dialog is shown; otherwise the upload-required one is.
 */
package com.altarel.IMP.chromecast.presentation;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.viewcontroller.ViewController;

/**
 * Shows the already-uploading or upload-required dialog and reports the user's choice
 * to the listener.
 */
public class RegularChromeErrorPresenter extends BaseChromeErrorPresenter {

    public enum ResultAction {
        START_UPLOAD, START_PLAYBACK_ANYHOW, DISMISS
    }

    public interface Listener {
        void presenterDidFinish(ResultAction resultAction);
    }

    /**
     * Read when the dialog finishes, not when it opens. Calling presentError again before the
     * first dialog closes sends both results to the newer listener, and the listener must be
     * non-null by then.
     */
    protected Listener listener;

    public RegularChromeErrorPresenter(MediaItem mediaItem, int mode) {
        super(mediaItem, mode);
    }

    public void presentError(Listener listener) {
        this.listener = listener;
        if (actionManager.hasActiveTransferTo(mediaItem, cloudDevice)) {
            showAlreadyUploadingDialog(new ViewController.PresentationCompletionHandler() {

                @Override
                public void viewControllerDidFinishPresentation(
                        ViewController dialog, int action) {
                    // Already-uploading dialog: action 1 dismisses, and every other value,
                    // including a mode-2 play choice, means play anyway.
                    if (action == 1) {
                        RegularChromeErrorPresenter.this.listener
                                .presenterDidFinish(ResultAction.DISMISS);
                    } else {
                        RegularChromeErrorPresenter.this.listener
                                .presenterDidFinish(ResultAction.START_PLAYBACK_ANYHOW);
                    }
                }
            });

        } else {
            showUploadRequiredDialog(mediaItem, new ViewController.PresentationCompletionHandler() {
                @Override
                public void viewControllerDidFinishPresentation(
                        ViewController dialog, int action) {
                    // Upload-required dialog: 1 starts the upload, 2 plays without uploading, and
                    // any other value, such as a cancel, falls back to DISMISS.
                    if (action == 1) {
                        RegularChromeErrorPresenter.this.listener
                                .presenterDidFinish(ResultAction.START_UPLOAD);
                    } else if (action == 2) {
                        RegularChromeErrorPresenter.this.listener
                                .presenterDidFinish(ResultAction.START_PLAYBACK_ANYHOW);
                    } else {
                        RegularChromeErrorPresenter.this.listener
                                .presenterDidFinish(ResultAction.DISMISS);
                    }
                }
            });
        }
    }
}
