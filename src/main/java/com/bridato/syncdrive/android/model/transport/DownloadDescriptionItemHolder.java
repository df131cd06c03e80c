/*
 * Keeps one shared list of description items queued for download, with flags for whether a
 * download is running, whether restore is enabled and whether the last run failed. Callers add
 * items with addItem and read the byte total still pending with getPendingSize. A run ends with
 * onDownloadFinished, which writes the list to the local file "lastdownload", stores the current
 * date as the last download date, empties the list and reports the stop. Changes to the
 * downloading flag are passed to an optional listener that is held only weakly.
 */
package com.bridato.syncdrive.android.model.transport;

import android.content.Context;

import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.LocalDataEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.minonia.android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance is shared through injection, so every user sees the same item list and flags.
 */
@Singleton
public class DownloadDescriptionItemHolder {

    @Inject
    public DownloadDescriptionItemHolder(Context context, LocalDataEndPoint localDataEndPoint, Log log,
            Converter converter, PreferenceManager preferenceManager) {
        this.context = context;
        this.localDataEndPoint = localDataEndPoint;
        this.log = log;
        this.converter = converter;
        this.preferenceManager = preferenceManager;
    }

    private final Context context;
    private final LocalDataEndPoint localDataEndPoint;
    private final Log log;
    private final Converter converter;
    private final PreferenceManager preferenceManager;

    private volatile boolean downloading;

    public final boolean getDownloading() {
        return downloading;
    }

    /**
     * The flag is stored before notifying, so a listener that reads getDownloading sees the new
     * value. A listener that was never set or has been collected is skipped without notice.
     */
    public final void setDownloading(final boolean isDownloading) {
        downloading = isDownloading;
        final OnRestoreChangeListener l = listener != null ? listener.get() : null;
        if (l != null) {
            if (downloading)
                l.onRestoreStarted();
            else
                l.onRestoreStopped();
        }
    }

    /**
     * The wrapper locks each single call only; iterating needs an explicit lock on the list, as
     * getPendingSize takes.
     */
    private final List<DescriptionItem> items =
            Collections.synchronizedList(new ArrayList<DescriptionItem>());

    public final List<DescriptionItem> getItems() {
        return items;
    }

    /**
     * An item already present by equals is not added again, so adding the same item twice leaves
     * one entry.
     */
    public final synchronized void addItem(final DescriptionItem item) {
        if (false == items.contains(item))
            items.add(item);
        listChanged = true;
    }

    /**
     * Sums the content size of items still in PENDING state; for example two pending items of 100
     * and 250 bytes plus one in another state give 350. An empty list gives 0.
     */
    public final synchronized long getPendingSize() {
        long ret = 0;
        synchronized (items) {
            for (final DescriptionItem item : items)
                if (DescriptionItem.DescriptionItemState.PENDING == item.getState())
                    ret += item.getContentType().getSize();
        }
        return ret;
    }

    /**
     * The copy gives the file a snapshot that the clear below cannot touch; clearing then empties
     * the shared list, and setDownloading(false) tells the listener the run stopped.
     */
    public final synchronized void onDownloadFinished() {
        log.verboseFormat("util.DownloadDescriptionItemHolder", "onDownloadFinished(): save list to file");
        listChanged = false;
        final ArrayList<DescriptionItem> list = new ArrayList<>(items);
        localDataEndPoint.writeListToFile(context, list, "lastdownload");
        final Date date = new Date();
        preferenceManager.setLastDownloadDate(converter.formatDate(date));
        items.clear();
        setDownloading(false);
    }

    /**
     * Marks the item failed without removing it from the list.
     */
    public final synchronized void cancelItem(final DescriptionItem item) {
        log.verboseFormat("util.DownloadDescriptionItemHolder", "cancelItem()");
        item.setFailed();
    }

    private boolean listChanged;

    private boolean restoreEnabled;

    public final boolean getRestoreEnabled() {
        return restoreEnabled;
    }

    public final void setRestoreEnabled(final boolean enabled) {
        restoreEnabled = enabled;
    }

    private boolean failed;

    public final boolean getFailed() {
        return failed;
    }

    public final void setFailed(final boolean isFailed) {
        log.verboseFormat("util.DownloadDescriptionItemHolder", "setIsFailed was: %b will be: %b",
                failed, isFailed);
        failed = isFailed;
    }

    private WeakReference<OnRestoreChangeListener> listener;

    /**
     * Held weakly so the holder does not keep the listener alive; passing null removes it.
     */
    public final void setRestoreChangeListener(final OnRestoreChangeListener l) {
        if (l != null)
            listener = new WeakReference<OnRestoreChangeListener>(l);
        else
            listener = null;
    }

    public interface OnRestoreChangeListener {
        void onRestoreStarted();

        void onRestoreStopped();
    }
}
