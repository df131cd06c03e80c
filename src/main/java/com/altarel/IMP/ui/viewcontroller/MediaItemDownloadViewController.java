/*
 * Shows a modal dialog that copies one or more media items to a device and closes itself when the
 * copies finish or one fails. Callers set the items with setItem or setItems and the target with
 * setDevice before showModal, which rejects an empty list. Building the view binds the first
 * item's title, artist and artwork, creates one transfer observer per item with this controller as
 * its display, and starts a background thread that asks ActionManager to transfer the whole
 * selection. Observer callbacks drive one combined progress bar and count completed items, and
 * dismissal cancels any transfers still pending.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.transfermanager.TransferManager;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.MediaTransferProgressView;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaItemDownloadViewController extends ViewController implements View.OnClickListener, MediaTransferObserver.Display {
    private MediaTransferProgressView progressView;

    private class DownloadTransferObserver extends MediaTransferObserver {

        @Override
        public void handleNotification(String action, Object observed, Object payload) {

            // Only state changes are inspected; every notification is still passed to the base
            // observer at the end so its own handling runs.
            if (action.equals("transfer.state.change")) {

                Transfer transfer = (Transfer) payload;
                MediaItem item = transfer.getMediaItem();

                // Notifications for items not in this dialog are ignored; once willDismiss has
                // cleared the list, no item matches, so late callbacks do nothing.
                if (containsItem(item))
                    switch (transfer.getState()) {

                        // State 4 records the transfer's library item as completed; states 5 and 6
                        // close the dialog with result 0 without waiting for the other items.
                        case 4:
                            markItemCompleted(transfer.getLibraryItem());
                            break;

                        case 5:
                        case 6:
                            dismissWithResult(0);
                            break;

                        default:
                            break;

                    }

            }   // if state

            super.handleNotification(action, observed, payload);

        }

    }

    private TextView titleView;
    private TextView artistView;

    private ImageView artworkView;
    private ImageView defaultArtworkView;
    private ImageButton cancelButton;

    private int titleResId;

    private float progressWeight;

    /**
     * One observer per item, in the same order as items; null once releaseViews has run.
     */
    private DownloadTransferObserver[] observers;

    private Device device;

    private ArrayList<MediaItem> items = new ArrayList<>();
    /**
     * A set, so repeated completion notices for the same item are counted once.
     */
    private Set<MediaItem> completedItems = new HashSet<>();

    /**
     * Cached size of completedItems, read by setTransferProgress to offset the current item's
     * progress.
     */
    private int completedCount;

    private Thread downloadThread;

    public MediaItemDownloadViewController() {
        setModalWidth(0.85f, 1);
        setModalWidth(0.55f, 2);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // setup view
        View view = inflater.inflate(R.layout.realtimes_item_download_dialog, container, false);

        if (titleResId != 0)
            ((TextView) view.findViewById(R.id.dialogTitle)).setText(titleResId);

        // get display elements
        artworkView = (ImageView) view.findViewById(R.id.artwork);

        defaultArtworkView = (ImageView) view.findViewById(R.id.artwork_default);

        titleView = (TextView) view.findViewById(R.id.trackTitle);
        artistView = (TextView) view.findViewById(R.id.trackArtist);

        progressView = (MediaTransferProgressView) view.findViewById(R.id.progress_bar);

        cancelButton = (ImageButton) view.findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(this);

        // Needs at least one item; showModal's check guarantees this when the dialog is presented
        // through it.
        bindItem(items.get(0));

        // setup observers
        final int count = items.size();

        observers = new DownloadTransferObserver[count];
        // Each item gets an equal share of the bar, e.g. 0.25 each for four items; count is at
        // least one because items.get(0) above has already succeeded.
        progressWeight = 1.0f / count;

        int index = 0;

        for (MediaItem item : items) {

            DownloadTransferObserver observer = new DownloadTransferObserver();

            observer.setMediaEntity(item);
            observer.setDisplay(this);

            observers[index++] = observer;

        }

        // start transfer
        downloadThread = new Thread(new Runnable() {

            // Runs off the UI thread; the thread clears its own reference when transferToDevice
            // returns, so willDismiss only interrupts a thread that is still running.
            @Override
            public void run() {

                // copy items
                ActionManager.getInstance().transferToDevice(new Selection(items), device, null);

                // clear thread ref
                downloadThread = null;

            }

        });

        downloadThread.start();

        return view;

    }

    @Override
    public int getModalTheme() {

        return R.style.Theme_RPC_Light_Dialog_Alert;

    }

    private MediaTransferProgressView getProgressView() {

        return progressView;

    }

    // button handler
    @Override
    public void onClick(View view) {

        if (view == cancelButton)
            dismiss(0);

    }

    @Override
    public void willDismiss(int result) {

        // Observers are unbound first so no further progress or state callbacks reach this
        // controller during teardown.
        releaseViews();

        if (downloadThread != null) {

            downloadThread.interrupt();
            downloadThread = null;

        }

        final ArrayList<MediaItem> pending;

        // The list is copied and cleared under the same lock as containsItem and
        // markItemCompleted, so observer callbacks never see it half cleared.
        synchronized (this) {

            pending = new ArrayList<>(items);

            items.clear();

        }

        if (!pending.isEmpty()) {

            // Each requested item is looked up, completed or not, and any transfer TransferManager
            // still returns for it is cancelled with reason 1.
            for (MediaItem item : pending)
                for (Transfer transfer : TransferManager.getInstance().findTransfers(item))
                    transfer.cancelWithReason(1);

        }

    }

    private void releaseViews() {

        // unbind observers
        if (observers != null) {

            for (DownloadTransferObserver observer : observers) {

                observer.setMediaEntity(null);
                observer.setDisplay(null);

            }

            observers = null;

        }

        // After this the progress view is null, which is why the display callbacks check
        // getProgressView for null.
        progressView.setMediaEntity(null);
        progressView = null;

    }

    private void bindItem(MediaItem songItem) {

        // populate view
        Resources res = AppContext.getInstance().getResources();

        final String title = songItem.getTitle();

        if (title != null)
            titleView.setText(title);

        final String artist = songItem.getArtist();

        if (artist != null)
            artistView.setText(artist);

        URL artworkURL = songItem.getArtworkUrl();
        final Bitmap noteIcon = PlaceholderImages.getNoteIcon();

        if (artworkURL != null) {

            artworkView.setContentMode(2);
            artworkView.setImageURL(artworkURL);
            artworkView.setPlaceholderImage(noteIcon);
            artworkView.setBackgroundColor(res.getColor(R.color.black_60_opacity));

            artworkView.setVisibility(View.VISIBLE);

        } else {

            defaultArtworkView.setContentMode(2);
            defaultArtworkView.setPlaceholderImage(noteIcon);
            defaultArtworkView.setBackgroundColor(res.getColor(R.color.black_60_opacity));

            defaultArtworkView.setVisibility(View.VISIBLE);

        }

    }

    public void setItems(ArrayList<MediaItem> items) {

        // Copies the list so later changes by the caller do not affect the dialog.
        this.items = new ArrayList<>(items);

    }

    public void setItem(MediaItem item) {

        ArrayList<MediaItem> items = new ArrayList<>();
        items.add(item);

        setItems(items);

    }

    //
    // MediaTransferObserver

    @Override
    public void setTransferProgress(float progress, boolean animated) {

        MediaTransferProgressView progressView = getProgressView();

        // Overall progress is the completed count plus the current fraction, scaled by
        // progressWeight: with four items, one done and the current one at 0.5, the bar shows (1 +
        // 0.5) * 0.25 = 0.375.
        if (progressView != null)
            progressView.setTransferProgress((completedCount + progress) * progressWeight, animated);

    }

    @Override
    public void setTransferInfoText(String infoText) {

        // do nothing

    }

    @Override
    public void setTransferStatusText(String statusText) {

        // do nothing

    }

    @Override
    public void setTransferPercentText(String percentText) {

        // do nothing

    }

    @Override
    public void hideTransferProgress(boolean animated, boolean deferred) {

        // do nothing

    }

    @Override
    public void setTransferProgressBarColor(int color) {

        MediaTransferProgressView progressView = getProgressView();

        if (progressView != null)
            progressView.setTransferProgressBarColor(color);

    }

    @Override
    public int getTransferDisplayOptions() {

        MediaTransferProgressView progressView = getProgressView();

        return (progressView != null) ? progressView.getTransferDisplayOptions() : 0;

    }

    @Override
    public List<Transfer> filterTransfersForDisplay(List<Transfer> transfers) {

        // return the input list unchanged
        return transfers;

    }

    @Override
    public void setShouldShowCancelIcon(boolean shouldShowCancelIcon) {

        // do nothing

    }

    private synchronized boolean containsItem(MediaEntity entity) {

        if (items.isEmpty() || entity == null)
            return false;

        for (MediaItem item : items) {

            String itemGPID = item.getGlobalPersistentID();

            // Matching is by global persistent ID only; an item without one never matches, so its
            // transfer notifications are ignored.
            if (itemGPID != null && itemGPID.equals(entity.getGlobalPersistentID()))
                    return true;

        }

        return false;

    }

    private synchronized void markItemCompleted(MediaItem item) {

        completedItems.add(item);
        completedCount = completedItems.size();

        // Dismisses with result 1 once every requested item has been marked completed.
        if (completedCount == items.size())
            dismissWithResult(1);

    }

    private void dismissWithResult(final int result) {

        // Dismissal is posted to the UI thread so that observer callbacks on any thread can end
        // the dialog.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                dismiss(result);

            }

        });

    }

    public void setDevice(Device device) {

        this.device = device;

    }

    @Override
    public void showModal(PresentationCompletionHandler completionHandler) {

        // View setup reads the first item, so an empty list is rejected before presentation.
        if (items.isEmpty())
            throw new RuntimeException("MediaItemDownloadViewController: no items to download!");

        super.showModal(completionHandler);

    }

    public void setTitleResId(int titleResId) {

        this.titleResId = titleResId;

    }

    /**
     * Returns a copy of the completed items only, not of every requested item.
     */
    public ArrayList<MediaItem> getItems() {

        return new ArrayList<>(completedItems);

    }

}
