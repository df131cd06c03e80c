/*
 * Runs a modal share dialog for a set of media entities, with an optional panel of extra share
 * options. showShareDialog stores its arguments in fields and then shows the modal, and
 * onCreateContentView reads those fields to configure the share view and the options panel. The
 * options frame's visibility depends on two flags: keyboardVisible, from keyboard notifications,
 * and sharePanelExpanded, from the share view's selection listener. On phones the activity is held
 * in portrait while the dialog is visible. The previous orientation is restored when the view
 * disappears. Finishing or pressing back releases some video items from their devices.
 */
package com.altarel.IMP.ui.viewcontroller.sharing;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implement share media controller.
 */
public final class ShareDialog extends ViewController implements View.OnClickListener, NotificationObserver
{
    /**
     * Private copy of the caller's set, so later changes by the caller do not affect the dialog;
     * also scanned by releaseVideoDevices on dismissal.
     */
    private Set<MediaEntity> mediaEntities;
    private int shareType;
    /**
     * Only assigned when share options are passed; otherwise it keeps any earlier value or stays
     * null, which is why willDismiss checks it for null.
     */
    private ArrayList<ShareOption> shareOptions;
    private boolean showShareOptions;

    private ShareOptionsPanel.ShareOptionClickHandler optionClickHandler;

    private ActionManager.ActionCompletionCallback actionCallback;

    private ViewGroup shareOptionsFrame;

    /**
     * Updated only while share options are shown, from the boolean carried in the keyboard
     * notification's target.
     */
    private boolean keyboardVisible;
    /**
     * Only recorded on non-tablets; viewDidDisappear reads it under the same tablet check.
     */
    private int savedOrientation;

    /**
     * Set from the share view's selection listener to true when the selection is empty; while true
     * the share options frame is hidden.
     */
    protected boolean sharePanelExpanded;

    /**
     * Every field is assigned before showModal so that onCreateContentView finds them in place; a
     * null mediaEntities set fails at addAll, while a null shareOptions list just disables the
     * options panel.
     */
    public final void showShareDialog(Set<MediaEntity> mediaEntities, List<ShareOption> shareOptions, ShareOptionsPanel.ShareOptionClickHandler optionClickHandler, int shareType, ActionManager.ActionCompletionCallback actionCallback, PresentationCompletionHandler handler)
    {
        this.optionClickHandler = optionClickHandler;
        this.actionCallback = actionCallback;
        this.shareType = shareType;

        // make local copy of media entities set
        this.mediaEntities = new HashSet<MediaEntity>();
        this.mediaEntities.addAll(mediaEntities);

        // if share options are specified, set up view with them
        if (shareOptions != null)
        {
            // Copied into a new list because willDismiss clears this list, and clearing must not
            // empty the caller's list.
            this.shareOptions = new ArrayList<ShareOption>(shareOptions);
            this.showShareOptions = true;
        }
        else
        {
            this.showShareOptions = false;
        }

        this.showModal(handler);
    }

    /**
     * Shortcut for the plain share view with no extra options panel and no option click handler.
     */
    public final void showShareDialogForType(Set<MediaEntity> mediaEntities, int shareType, ActionManager.ActionCompletionCallback actionCallback, PresentationCompletionHandler handler)
    {
        this.showShareDialog(mediaEntities, null, null, shareType, actionCallback, handler);
    }

    /**
     * The share view finishes with result 0 and cancels with result 1, and the back key (onKeyUp)
     * also dismisses with 0, so in willDismiss only a cancel skips releasing video devices.
     */
    @Override
    protected final View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View contentView = inflater.inflate(R.layout.realtimes_share_dialog, container, false);

        // callbacks handed to the share view to dismiss the modal dialog with result 0 or 1
        Runnable closeOnFinishRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                ShareDialog.this.dismiss(0);
            }
        };

        Runnable closeOnCancelRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                ShareDialog.this.dismiss(1);
            }
        };

        // set up the share view
        RealtimesShareView shareView = (RealtimesShareView) contentView.findViewById(R.id.app_share_view);
        // Captured in a final local so the wrapper keeps forwarding to the caller's callback even
        // after willDismiss sets the field to null.
        final ActionManager.ActionCompletionCallback callback = this.actionCallback;
        shareView.configure(this.mediaEntities, this.shareType,
                closeOnFinishRunnable,
                closeOnCancelRunnable,
                new ActionManager.ActionCompletionCallback()
                {
                    @Override
                    public void actionManagerDidCompleteAction(ActionManager actionManager, int actionType, String intentName, List<MediaEntity> entities, List<MediaEntity> failedEntities, List<MediaEntity> outputEntities, List<Exception> errors)
                    {
                        callback.actionManagerDidCompleteAction(actionManager, actionType, intentName, entities, failedEntities, outputEntities, errors);
                    }
                }, new RealtimesShareView.SelectionListener()
                {
                    @Override
                    public void onSelectionChanged(boolean isEmpty)
                    {
                        // An empty selection counts as expanded and hides the options; a non-empty
                        // selection with the keyboard hidden shows them.
                        ShareDialog.this.sharePanelExpanded = isEmpty;

                        // apply showShareOptions and sharePanelFrame visibility
                        if (ShareDialog.this.showShareOptions)
                        {
                            ShareDialog.this.updateOptionsVisibility();
                        }
                    }
                });

        if (!this.isTablet())
        {
            // store orientation and switch to portrait mode if possible
            // Share dialog always shown in portrait
            this.savedOrientation = this.getActivity().getRequestedOrientation();

            // The previous orientation is saved before forcing portrait; if it was already
            // portrait, nothing is changed now or restored later.
            if (this.savedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            {
                this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // show share options if requested
        this.shareOptionsFrame = (ViewGroup)contentView.findViewById(R.id.share_options_frame);

        if (this.showShareOptions)
        {
            ShareOptionsPanel shareOptionsPanel = (ShareOptionsPanel) contentView.findViewById(R.id.share_options_panel);
            // When options are not shown, the frame is hidden once here and later selection or
            // keyboard events never touch it, since both paths check showShareOptions.
            shareOptionsPanel.setContentLayoutMode(0);
            shareOptionsPanel.setShareOptionClickHandler(this.optionClickHandler);
            shareOptionsPanel.addItems(this.shareOptions);
        }
        else
        {
            shareOptionsFrame.setVisibility(View.GONE);
        }

        return contentView;
    }

    @Override
    public final void onClick(View v)
    {
        // clicks are not handled here
    }

    @Override
    public final void handleNotification(String name, Object target, Object userData)
    {
        // track keyboard visibility so the share options are hidden while the keyboard is shown
        if (this.showShareOptions)
        {
            // Compared with ==, so only a name passed as this same string instance takes this
            // branch; the target must be a Boolean or the cast throws.
            if (name == "app.keyboard_visibility_changed")
            {
                this.keyboardVisible = (Boolean) target;

                this.updateOptionsVisibility();
            }
        }
    }

    private void updateOptionsVisibility()
    {
        // Example: keyboard hidden (false) and selection non-empty (sharePanelExpanded false)
        // gives visible; if either flag is true the frame is GONE.
        boolean visible = !this.keyboardVisible && !this.sharePanelExpanded;
        shareOptionsFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected final void willDismiss(int result)
    {
        // Result 0 comes from finishing or from the back key; result 1 (cancel) keeps the video
        // devices untouched.
        if (result == 0)
        {
            releaseVideoDevices();
        }

        // release references to the action callback and the share options
        this.actionCallback = null;

        if (this.shareOptions != null)
        {
            this.shareOptions.clear();
        }
    }

    @Override
    protected final void viewWillAppear()
    {
        super.viewWillAppear();

        // Registered when the view appears and removed in viewDidDisappear, so keyboard changes
        // are only tracked while the dialog is on screen.
        NotificationCenter.getInstance().addObserver(this, "app.keyboard_visibility_changed");
    }

    @Override
    protected final void viewDidDisappear()
    {
        NotificationCenter.getInstance().removeObserver(this, "app.keyboard_visibility_changed");

        // restore orientation
        if (!this.isTablet() && this.savedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        {
            // Restores the orientation saved in onCreateContentView, after unregistering and
            // before the superclass call.
            this.getActivity().setRequestedOrientation(this.savedOrientation);
        }

        super.viewDidDisappear();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returns true for the back key on key-down so the event is claimed and onKeyUp can
        // dismiss the dialog; other keys are left unhandled.
        return (keyCode == KeyEvent.KEYCODE_BACK);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean handled = false;

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            dismiss(0);
            handled = true;
        }

        return handled;
    }

    /**
     * Only MediaItems that are real-times videos and have bit 0x80 set in their local file
     * location are removed, each from its own device when it has one, with an empty options map
     * and no completion handler.
     */
    private void releaseVideoDevices()
    {
        // release videos
        if (this.mediaEntities != null)
        {
            for (MediaEntity entity : this.mediaEntities)
            {
                if (entity instanceof MediaItem)
                {
                    MediaItem item = (MediaItem)entity;

                    if (item.isRealTimesVideo())
                    {
                        if ((item.getLocalFileLocation() & 0x80) != 0)
                        {
                            Device device = item.getDevice();

                            if (device != null)
                            {
                                device.removeItem(item, new HashMap<String, Object>(), null);
                            }
                        }
                    }
                }
            }
        }
    }
}
