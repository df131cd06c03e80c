/*
 * Curates a list of media items. A copy is sorted by creation date, and near-duplicate neighbours
 * are removed, keeping the higher-scored one. Items flagged by isSharp or as non-personal are
 * moved to a separate list, and both the remaining and the moved lists are ranked by
 * curationComparator. The caller's list is left unchanged, and the date comparator is shared with
 * subclasses.
 */
package com.altarel.realtimes.curation;

import android.util.Log;

import com.altarel.realtimes.CurationInfo;
import com.altarel.realtimes.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class PhotoCurator implements CurationSelection{
    /**
     * Orders analysed items first, by descending combined score; items without curation info go
     * last.
     */
    public static final Comparator<MediaItem> curationComparator =
            new Comparator<MediaItem>() {
                @Override
                public int compare(MediaItem item1, MediaItem item2) {
                    CurationInfo curationInfo1 = item1.getCurationInfo();
                    CurationInfo curationInfo2 = item2.getCurationInfo();
                    if (curationInfo1 == null) {
                        return (curationInfo2 == null) ? 0 : 1;
                    } else if (curationInfo2 == null) {
                        return -1;
                    } else if (item1 == item2) {
                        return 0;
                    } else {
                        return -Double.compare(scoreOf(curationInfo1), scoreOf(curationInfo2));
                    }
                }

                private double scoreOf(CurationInfo info) {
                    double score = info.getScore();
                    double faces = info.getFacesScore();
                    // A faces score above 0.5 earns a bonus of 1. Example: score 0.4 with faces
                    // 0.6 gives 2.0, which outranks score 1.2 with faces 0.3 at 1.5.
                    return score + faces + ((faces > 0.5) ? 1 : 0);
                }
            };

    /**
     * Orders items by ascending creation date.
     */
    Comparator<MediaItem> dateComparator =
            new Comparator<MediaItem>() {
                @Override
                public int compare(MediaItem item1, MediaItem item2) {
                    return compareDates(item1, item2);
                }

                public int compareDates(MediaItem item1, MediaItem item2) {
                    return item1.getCreationDate().compareTo(item2.getCreationDate());
                }
            };

    public Result2 curate(List<MediaItem> items) {
        List<MediaItem> localItems = new ArrayList<MediaItem>(items);
        // Date order must come first, because removeDuplicates only compares neighbours and passes
        // their time gap to the signature match.
        Collections.sort(localItems, dateComparator);
        Log.d("RP-PhotoCuration", "Sorted by date!!!!");
        Log.d("RP-PhotoCuration", "Initial number of items: " +
                localItems.size());
        List<MediaItem> duplicates = removeDuplicates(localItems);
        Log.d("RP-PhotoCuration", "Removed duplicates!!!!");
        Log.d("RP-PhotoCuration", "Number of items without duplicates: " +
                localItems.size());
        List<MediaItem> blurry = removeBlurry(localItems);
        Log.d("RP-PhotoCuration", "Removed blurry!!!!");
        Log.d("RP-PhotoCuration", "Final number of items: " +
                localItems.size());

        Collections.sort(localItems, curationComparator);
        Collections.sort(blurry, curationComparator);

        // The moved-out list fills the highlights slot.
        return new Result2(localItems, blurry, duplicates);
    }

    /**
     * Items without curation info stay in the input list.
     */
    protected List<MediaItem> removeBlurry(List<MediaItem> items) {
        List<MediaItem> blurryItems = new ArrayList<MediaItem>();
        for (Iterator<MediaItem> iterator = items.iterator(); iterator.hasNext(); ) {
            MediaItem item = iterator.next();
            CurationInfo curationInfo = item.getCurationInfo();
            Log.d("RP-VideoCuration", "Item has curationInfo " + curationInfo);
            if(curationInfo != null){
                Log.d("RP-VideoCuration", "Sharpness for " + item.getAssetUri()+ " is: " + curationInfo.getSharpness());
                if((isSharp(curationInfo) || curationInfo.isNonPersonal())){
                    blurryItems.add(item);
                    iterator.remove();
                }
            }
        }
        return blurryItems;
    }

    protected boolean isSharp(CurationInfo info) {
        // Versions ending in "c" use the −0.7 threshold that NormalizedBlockSharpness applies to
        // block scores; others use −0.383. True means the sharpness is below the threshold.
        if(info.getVersion().endsWith("c")){
            return (info.getSharpness() < -0.7f);
        }
        else {
            return (info.getSharpness() < -0.383f);
        }
    }

    /**
     * Walks the date-sorted list, keeping lastItem as the survivor directly before the cursor.
     * Removed items never become lastItem, so lastItem always sits just before item. An empty list
     * returns an empty result.
     */
    protected List<MediaItem> removeDuplicates(List<MediaItem> items) {
        MediaItem lastItem;
        List<MediaItem> duplicateItems = new ArrayList<MediaItem>();
        ListIterator<MediaItem> iterator = items.listIterator();
        if (iterator.hasNext()) {
            lastItem = iterator.next();
        } else {
            return new ArrayList<MediaItem>();
        }
        while (iterator.hasNext()) {
            MediaItem item = iterator.next();
            long dateDiff = Math.abs(lastItem.getCreationDate().getTime() -
                    item.getCreationDate().getTime());
            // Both items must be analysed before their signatures are read.
            if (item.isAnalysed() && lastItem.isAnalysed() &&
                    item.getCurationInfo().getSignature().isMatch(
                            lastItem.getCurationInfo().getSignature(),
                            dateDiff)) {
                // On a tie, the earlier item is kept.
                if (item.getCurationInfo().getScore() <= lastItem.getCurationInfo().getScore()) {
                    duplicateItems.add(item);
                    iterator.remove();
                } else {
                    duplicateItems.add(lastItem);
                    // The cursor sits after item, so the first previous returns item and the
                    // second returns lastItem. remove deletes lastItem, and next returns item
                    // again, so iteration resumes after it. Example: A scores 0.5 and B scores 0.8
                    // and they match, so A is dropped and B becomes lastItem.
                    iterator.previous();
                    iterator.previous();
                    iterator.remove();
                    iterator.next();
                    lastItem = item;
                }
            } else {
                lastItem = item;
            }
        }
        return duplicateItems;
    }
}
