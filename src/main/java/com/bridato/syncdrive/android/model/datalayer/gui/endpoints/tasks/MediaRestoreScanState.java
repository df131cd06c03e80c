package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What the restore scan found in the cloud: the photos, videos, songs and documents that can be
 * restored, and how far the scan is (part i of n, one part a kind of media).
 */
public class MediaRestoreScanState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<DescriptionItem> photos = new ArrayList<DescriptionItem>();
    private final List<DescriptionItem> videos = new ArrayList<DescriptionItem>();
    private final List<DescriptionItem> songs = new ArrayList<DescriptionItem>();
    private final List<DescriptionItem> documents = new ArrayList<DescriptionItem>();
    private int queuePosition;
    private int totalParts;

    public MediaRestoreScanState() {
    }

    public final List<DescriptionItem> getPhotos() {
        return photos;
    }

    public final List<DescriptionItem> getVideos() {
        return videos;
    }

    public final List<DescriptionItem> getSongs() {
        return songs;
    }

    public final List<DescriptionItem> getDocuments() {
        return documents;
    }

    /**
     * Every item found, photos first, then videos, songs and documents.
     */
    public final List<DescriptionItem> getSubtitleItems() {
        List<DescriptionItem> all = new ArrayList<DescriptionItem>(getTotalCount());
        all.addAll(photos);
        all.addAll(videos);
        all.addAll(songs);
        all.addAll(documents);
        return all;
    }

    public final int getTotalCount() {
        return photos.size() + videos.size() + songs.size() + documents.size();
    }

    /**
     * The part being scanned, from 1.
     */
    public final int getQueuePosition() {
        return queuePosition;
    }

    public final int getTotalParts() {
        return totalParts;
    }

    final void setProgress(int queuePosition, int totalParts) {
        this.queuePosition = queuePosition;
        this.totalParts = totalParts;
    }
}
