/*
 * Lays out eight items with a MosaicLayoutManager in a 300 by 900 list. Each child's position and
 * size is checked against a pattern read from an XML resource. The pattern has six tiles over
 * three columns, so with 100 px cells the first tile spans 200 by 200 and the rest are single
 * cells. Items 6 and 7 begin the next repeat. The list is measured and laid out by hand, so child
 * bounds exist without a frame being drawn.
 */
package com.bridato.syncdrive.android.ui.gui.widget.mosaic;

import com.minonia.android.util.Log;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bridato.syncdrive.android.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import start.AppGraph;

/**
 * A mosaic list lays its items out by the app's pattern: three columns, the first item of each
 * pattern a two by two tile, the others single cells, the pattern repeating below.
 */
@RunWith(RobolectricTestRunner.class)
public class MosaicLayoutManagerTest {

    @Test
    public void itemsFollowThePatternsTiles() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The pattern's counts are checked first, since the expected bounds below rely on 6 tiles
        // and 3 columns.
        PatternResource pattern = new PatternResource(activity.getResources(), R.xml.b);
        assertEquals(6, pattern.getTilesPerPattern());
        assertEquals(3, pattern.getColumnCount());

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new MosaicLayoutManager(activity, AppGraph.get(Log.class), pattern, 0));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Each item view is tagged with its adapter position, so the loop below can name
                // children by position.
                holder.itemView.setTag(position);
            }

            @Override
            public int getItemCount() {
                return 8;
            }
        });
        activity.setContentView(list, new ViewGroup.LayoutParams(300, 900));
        // Exact specs fix the width the cells come from: 300 over 3 columns gives 100 px cells.
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 900);

        StringBuilder laid = new StringBuilder();
        // Item 0 takes the 2 by 2 tile at the origin, and items 1 and 2 stack in the third column.
        // Items 3 to 5 fill the row at top 200, and item 6 at top 300 opens the next repeat with
        // another 2 by 2 tile.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            laid.append(child.getTag()).append(':').append(child.getLeft()).append(',').append(child.getTop())
                    .append(' ').append(child.getWidth()).append('x').append(child.getHeight()).append(' ');
        }
        // 300 px wide: cells of 100; the pattern is three cells high and starts again at 300
        assertEquals("0:0,0 200x200 1:200,0 100x100 2:200,100 100x100 3:0,200 100x100 4:100,200 100x100 "
                + "5:200,200 100x100 6:0,300 200x200 7:200,300 100x100 ", laid.toString());
    }
}
