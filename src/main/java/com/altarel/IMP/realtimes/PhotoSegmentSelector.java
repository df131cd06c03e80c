/*
 * Picks the photos for a story and turns each into a PhotoSegment of fixed length
 * minPhotoDuration. With fewer than two segments every input item is used as is. Otherwise
 * PhotoCuration ranks the items, and photos are taken first from the primary result, then topped
 * up from the combined result, each counting minPhotoDuration against a widened target duration.
 * Curation progress reaches the PhotoProgressListener through onProgress.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.curation.pipeline.PhotoCuration;
import com.altarel.IMP.curation.ranking.Curator2;
import com.altarel.IMP.curation.ranking.DefaultCurator;
import com.altarel.IMP.curation.ranking.GroupCurator;
import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class that analyses photos and generates photo segments
 */
public class PhotoSegmentSelector implements PhotoCuration.ProgressListener2 {
    private long minPhotoDuration, expectedDuration, videoTimeConstraint;
    private int minPhotosPerStory;
    private PhotoProgressListener listener = null;
    private long segmentCount;
    private int flags;

    public PhotoSegmentSelector(long minPhotoDuration, long expectedDuration, int minPhotosPerStory, long segmentCount, int flags, PhotoProgressListener listener) {
        this.minPhotoDuration = minPhotoDuration;
        // The target grows by a third, plus half the base for each segment beyond two. Example:
        // expectedDuration 9000 and segmentCount 4 give 9000 + 3000 + (2 × 9000) / 2 = 21000.
        long minDuration = expectedDuration / 3;
        this.expectedDuration = expectedDuration + minDuration;
        if (segmentCount >= 2) {
            this.expectedDuration += ((segmentCount - 2) * expectedDuration) / 2;
        }
        this.minPhotosPerStory = minPhotosPerStory;
        this.segmentCount = segmentCount;
        this.listener = listener;
        this.flags = flags;
    }

    public List<PhotoSegment> selectPhotos(List<MediaItem> items) {
        List<MediaItem> mediaItems = items;

        if (segmentCount >= 2) {
            // Flag 0x800: group photos
            boolean   groupPhotos = (flags & 0x800) != 0;
            mediaItems = new ArrayList<>();

            // Grouping needs a positive target; the group count is the number of minimum-length
            // photos that fill it, e.g. ceil(21000 / 3000) = 7.
            DefaultCurator defaultCurator = expectedDuration > 0 && groupPhotos ?
                    new GroupCurator((int)Math.ceil((double)expectedDuration / minPhotoDuration)) :
                    new DefaultCurator();
            PhotoCuration curation = new PhotoCuration(defaultCurator, this);
            Curator2.CurationResult result = curation.curate(items, true);

            if (expectedDuration > 0) {
                Iterator it = result.primaryIterator();
                long duration = 0;

                while (it.hasNext()) {
                    MediaItem     mediaItem = (MediaItem)it.next();

                    mediaItems.add(mediaItem);
                    duration += minPhotoDuration;

                    if (duration >= expectedDuration) {
                        break;
                    }
                }

                // Tops up from the combined result only when no primary photo was taken, and then
                // fills the whole target. If the primary pass already reached the target, the loop
                // adds nothing.
                if (mediaItems.size() <= 0 || duration >= expectedDuration) {
                    it = result.combinedIterator();

                    // Fill to expected duration
                    while (it.hasNext() && duration < expectedDuration) {
                        MediaItem mediaItem = (MediaItem)it.next();

                        mediaItems.add(mediaItem);
                        duration += minPhotoDuration;
                    }
                } else {
                    // When primary photos fell short, the total is biased towards 3 −
                    // minPhotosPerStory photos. With minPhotosPerStory 0 and 1 primary photo, at
                    // most 2 more are added, still stopping at the target; the pre-decrement
                    // limits the loop to that count.
                    int         photosPerVideoSegment = Math.max(0, 3 - minPhotosPerStory);

                    // Take over bias of 3 photos
                    photosPerVideoSegment -= mediaItems.size();

                    it = result.combinedIterator();
                    // Fill to expected duration
                    while (it.hasNext() && --photosPerVideoSegment >= 0 && duration < expectedDuration) {
                        MediaItem mediaItem = (MediaItem)it.next();

                        mediaItems.add(mediaItem);
                        duration += minPhotoDuration;
                    }
                }
            } else {
                // Without a target, all primary photos are kept and the same bias tops up to 3 −
                // minPhotosPerStory photos in total.
                Iterator it = result.primaryIterator();

                while (it.hasNext()) {
                    MediaItem mediaItem = (MediaItem) it.next();

                    mediaItems.add(mediaItem);
                }

                int photosPerVideoSegment = Math.max(0, 3 - minPhotosPerStory);

                // Take over bias of 3 photos
                photosPerVideoSegment -= mediaItems.size();

                it = result.combinedIterator();

                while (it.hasNext() && --photosPerVideoSegment >= 0 ) {
                    MediaItem mediaItem = (MediaItem) it.next();

                    mediaItems.add(mediaItem);
                }
            }
        }
        // All selected photo segments get the same length
        List<PhotoSegment> photoSegments = new ArrayList<>();

        for (MediaItem item: mediaItems) {
            photoSegments.add(new PhotoSegment(item, minPhotoDuration));
        }
        return photoSegments;
    }

    /**
     * Called by PhotoCuration during curate; it forwards progress with this selector as the
     * source.
     */
    @Override
    public void onProgress(float progress) {
        listener.onProgress(this, progress);
    }

    public interface PhotoProgressListener {
        void onProgress(PhotoSegmentSelector selector, float progress);
    }

}
