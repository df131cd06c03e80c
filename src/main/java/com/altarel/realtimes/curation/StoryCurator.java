/*
 * Curates toward a target count by spreading picks over stories. It sorts and trims the caller's
 * list in place, removing duplicates and the isSharp or non-personal items, then groups what
 * remains into stories. It picks one item per story of three or more. If still short of the
 * target, it tops up first from under-used stories to about two thirds of the target, then from
 * the best remaining items.
 */
package com.altarel.realtimes.curation;

import com.altarel.realtimes.ElementalStory;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.StoryGrouper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StoryCurator extends PhotoCurator {

    /**
     * Stories with more non-selected items come first.
     */
    private static Comparator<ElementalStory> storyComparator = new Comparator<ElementalStory>() {
        @Override
        public int compare(ElementalStory l1, ElementalStory l2) {
            return (l2.getNonSelectedCount() - l1.getNonSelectedCount());
        }
    };

    private int targetCount;

    public StoryCurator(int count) {
        this.targetCount = count;
    }

    @Override
    public Result2 curate(List<MediaItem> items) {
        // Unlike PhotoCurator, this sorts and trims the caller's list itself.
        Collections.sort(items, dateComparator);
        List<MediaItem> duplicates = removeDuplicates(items);
        List<MediaItem> blurry = removeBlurry(items);
        List<ElementalStory> stories = StoryGrouper.groupIntoStories(items);
        List<MediaItem> result = selectStories(stories);

        Result2 r;

        // When the first pass already reaches the target, no filling happens; the first pass never
        // exceeds the target.
        if (result.size() >= targetCount) {
            r = new Result2(result, blurry, duplicates);
        } else {
            fillFromStories(result, stories);
            fillWithBestItems(result, stories);
            r = new Result2(result, blurry, duplicates);
        }
        return r;
    }

    /**
     * Sorts stories in place by descending non-selected count. Takes selectNextItem() from each story
     * with at least 3 items, up to targetCount.
     */
    List<MediaItem> selectStories(List<ElementalStory> stories) {
        List<MediaItem> result = new ArrayList<MediaItem>();
        Collections.sort(stories, storyComparator);
        for (ElementalStory elementalStory : stories) {
            if (elementalStory.getItemCount() < 3) continue;
            if (result.size() < targetCount) {
                result.add(elementalStory.selectNextItem());
            }
        }
        return result;
    }

    void fillFromStories(List<MediaItem> result, List<ElementalStory> stories) {
        // The cast truncates: a target of 10 gives 6.
        int mark1 = (int) (targetCount * 0.66);
        boolean progress = true;
        // Each round re-sorts the stories and takes one item from each eligible story. It ends at
        // the mark, or after a round in which no story was eligible.
        while (progress && result.size() < mark1) {
            Collections.sort(stories, storyComparator);
            progress = false;
            for (int i = 0; i < stories.size(); i++) {
                if (result.size() >= mark1) break;
                if (isEligibleStory(stories.get(i))) {
                    result.add(stories.get(i).selectNextItem());
                    progress = true;
                }
            }
        }
    }

    /**
     * With targetCount 10, mark2 is 3. A story qualifies only if it has ≥ 3 non-selected items,
     * fewer selected than 0.33·itemCount and at most 3 selected.
     */
    boolean isEligibleStory(ElementalStory elementalStory) {
        boolean large = elementalStory.getNonSelectedCount() >= 3;
        // Example: a story of 12 items allows at most 3 selected, since 3 < 3.96.
        boolean sparse = elementalStory.getSelectedCount() < elementalStory.getItemCount() * 0.33;
        int mark2 = (int) (targetCount * 0.33);
        boolean short1 = mark2 >= elementalStory.getSelectedCount();
        return (large && sparse && short1);
    }

    /**
     * Pools the non-selected items of every story, ranks the pool with curationComparator, and appends
     * until targetCount is reached.
     */
    void fillWithBestItems(List<MediaItem> result, List<ElementalStory> stories) {
        List<MediaItem> best = new ArrayList<MediaItem>();
        for (ElementalStory elementalStory : stories) {
            best.addAll(elementalStory.getNonSelectedItems());
        }
        Collections.sort(best, curationComparator);
        // Only adds while below the target, so a small pool can leave the result short.
        for (int i = 0; i < best.size(); i++) {
            if (result.size() < targetCount) {
                result.add(best.get(i));
            }
        }
    }
}
