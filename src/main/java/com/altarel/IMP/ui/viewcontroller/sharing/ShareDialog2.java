/*
 * Shows a modal share screen for targets 2 and 4 with a title, one artwork image and a message
 * field, and dispatches the share when the share button is tapped. showShareDialog validates the
 * target and copies the items before showModal, and onCreateContentView then reads those items to
 * pick the artwork, so showShareDialog has to come first. On phones, the activity is held in
 * portrait while the screen is up, and its earlier orientation is restored in viewDidDisappear.
 * Tapping share sends through ShareDispatcher with the typed message when canShareNatively holds;
 * otherwise it falls back per target without dismissing.
 */
package com.altarel.IMP.ui.viewcontroller.sharing;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.twitter.TwitterDevice;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.action.share.ShareDispatcher;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.RPEditText;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShareDialog2 extends ViewController implements View.OnClickListener
{
    /**
     * A private copy, so later changes to the caller's set do not affect this dialog.
     */
    private Set<MediaEntity> mediaItems;
    /**
     * Either 2 or 4; the same value is passed to ShareDispatcher as its target mask.
     */
    private int target;
    /**
     * Cleared in willDismiss, so after dismissal nothing here can reach the caller's callback.
     */
    private ActionManager.ActionCompletionCallback actionCallback;
    private View shareButton;
    private View cancelButton;
    private RPEditText messageField;
    private ImageView mediaImage;
    private TextView titleView;
    /**
     * Written only on phones; on tablets it stays 0, and viewDidDisappear never reads it.
     */
    private int previousOrientation;

    /**
     * Throws IllegalArgumentException for any shareType other than 2 or 4, before any state is
     * set.
     */
    public void showShareDialog(Set<MediaEntity> itemsToShare, int shareType,
                                ActionManager.ActionCompletionCallback callback,
                                PresentationCompletionHandler completionHandler)
    {
        if (!isSupportedTarget(shareType))
        {
            throw new IllegalArgumentException("Invalid target: " + shareType);
        }

        this.target = shareType;
        this.actionCallback = callback;

        this.mediaItems = new HashSet<MediaEntity>();
        this.mediaItems.addAll(itemsToShare);

        showModal(completionHandler);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        int layoutRes = R.layout.simple_share_dialog;
        View view = inflater.inflate(layoutRes, container, false);

        titleView = (TextView) view.findViewById(R.id.title);
        cancelButton = view.findViewById(R.id.cancel_button);
        shareButton = view.findViewById(R.id.share_button);
        mediaImage = (ImageView) view.findViewById(R.id.media_image);
        messageField = (RPEditText) view.findViewById(R.id.message);

        shareButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        messageField.clearFocus();

        // Called here because it needs the views just found; it also applies the portrait lock and
        // sets the title.
        loadArtwork();

        return view;
    }

    private void loadArtwork()
    {
        URL artworkUrl = null;

        // With one entity, its artwork is used; with several, the first MediaItem or
        // MediaItemGroup in iteration order wins and other entity types are skipped. A group with
        // no artwork URLs, or no usable entity, leaves the URL null.
        if (mediaItems.size() == 1)
        {
            MediaEntity entity = mediaItems.iterator().next();
            if (entity instanceof MediaItem)
            {
                artworkUrl = ((MediaItem) entity).getArtworkUrl();
            }
            else if (entity instanceof MediaItemGroup)
            {
                List<URL> urls = ((MediaItemGroup) entity).getArtworkURLs(1);
                artworkUrl = urls.size() > 0 ? urls.get(0) : null;
            }
        }
        else
        {
            for (MediaEntity entity : mediaItems)
            {
                if (entity instanceof MediaItem)
                {
                    artworkUrl = ((MediaItem) entity).getArtworkUrl();
                    break;
                }
                else if (entity instanceof MediaItemGroup)
                {
                    List<URL> urls = ((MediaItemGroup) entity).getArtworkURLs(1);
                    artworkUrl = urls.size() > 0 ? urls.get(0) : null;
                    break;
                }
            }
        }

        // 0xFFdddddd is an opaque light gray in ARGB.
        mediaImage.setPlaceholderBackgroundColor(0xFFdddddd);
        mediaImage.setImageURL(artworkUrl);

        // lock to portrait on phones.
        if (!isTablet())
        {
            // The lock is applied only when the current request is not already portrait, and
            // viewDidDisappear undoes it on the same condition.
            previousOrientation = getActivity().getRequestedOrientation();
            if (previousOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        titleView.setText(getTitleRes());
    }

    @Override
    protected void willDismiss(int result)
    {
        actionCallback = null;
    }

    @Override
    protected void viewDidDisappear()
    {
        // restore original orientation.
        if (!isTablet() && previousOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        {
            getActivity().setRequestedOrientation(previousOrientation);
        }
    }

    @Override
    public void onClick(View v)
    {
        // Buttons are matched by identity; cancel dismisses with result 0.
        if (cancelButton == v)
        {
            dismiss(0);
        }
        else if (shareButton == v)
        {
            onShareTapped();
        }
    }

    private void onShareTapped()
    {
        if (canShareNatively())
        {
            shareWithMessage();
        }
        else
        {
            fallbackShare();
        }
    }

    private int getTitleRes()
    {
        // Any target other than 2 gets the Twitter title; after validation, that is only target 4.
        switch (target)
        {
            case 2:
                return R.string.dfn_facebook;

            default:
                return R.string.twitter_entry;
        }
    }

    private void shareWithMessage()
    {
        String message = messageField.getText().toString();

        // The typed message goes along with null participants and an empty string as the second
        // argument, and dismiss(1) follows the dispatch.
        ShareDispatcher shareDispatcher = new ShareDispatcher(getActivity(), target, message, actionCallback, mediaItems);
        shareDispatcher.share(null, "");

        dismiss(1);
    }

    private void fallbackShare()
    {
        // Target 2 only logs an error, and target 4 asks the first device with flag 4096 to fetch
        // its details; neither dismisses the dialog.
        switch (target)
        {
            case 2:
                TagLogger.error("RP-Facebook", "Tried to share via Facebook");
                break;

            case 4:
                shareToDevice();
                break;
        }
    }

    private void shareToDevice()
    {
        TwitterDevice device = (TwitterDevice) DeviceManager.getInstance()
                .getFirstDeviceWithFlags(4096);
        if (null != device)
        {
            device.fetchDetails(null, null);
        }
    }

    private boolean canShareNatively()
    {
        boolean isSharingAvailable = false;

        switch (target)
        {
            case 2:
                isSharingAvailable = isFacebookSupported();
                break;

            case 4:
                isSharingAvailable = isDeviceShareAvailable();
                break;
        }

        return isSharingAvailable;
    }

    private boolean isFacebookSupported()
    {
        return false;
    }

    /**
     * Target 4 counts as native when a device with flag 4096 exists and reports connected; no
     * device gives false.
     */
    private boolean isDeviceShareAvailable()
    {
        boolean isAvailable = false;

        TwitterDevice device = (TwitterDevice) DeviceManager.getInstance()
                .getFirstDeviceWithFlags(4096);
        if (null != device)
        {
            isAvailable = device.isConnected();
        }

        return isAvailable;
    }

    private boolean isSupportedTarget(int target)
    {
        boolean supported = false;

        switch (target)
        {
            case 4:
            case 2:
                supported = true;
                break;
        }

        return supported;
    }
}
