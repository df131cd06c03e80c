/*
 * Builds a TableView over a fixed three-section data source inside a Robolectric activity, then
 * drives it only through synthetic MotionEvents and the paused main looper. After each gesture the
 * looper is idled so posted work runs, and the test reads the index's visibility and the table's
 * first visible position. The steps depend on each other: the fling must show the index before the
 * index can be touched, and the fade-out is timed from the release of that touch.
 */
package com.altarel.IMP.ui.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.altarel.IMP.ui.application.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A long table of three sections with fast scrolling on: a fling shows the section index, and a
 * touch on the index's last entry scrolls the table to that section's first row; let go, the index
 * goes away after a while.
 */
// a dense screen: at mdpi the system caps a fling at 8000 px/s, below the 9250 that shows the index
@Config(qualifiers = "xxhdpi")
@RunWith(RobolectricTestRunner.class)
public class TableViewSectionIndexTest {

    /**
     * Three sections of 40 rows give 120 rows of 50 px, 6000 px in all, far taller than the 800 px
     * table, so there is room to fling.
     */
    private static final int ROWS = 40;
    private static final int ROW_HEIGHT = 50;

    /**
     * With no headers the rows form one flat list, so section s, row r sits at position s × 40 +
     * r, and section C (s = 2) starts at 80.
     */
    private static final class Sections implements TableView.DataSource2 {
        @Override public int getNumberOfSections() { return 3; }
        @Override public int getNumberOfRowsForSection(int sectionIndex) { return ROWS; }
        @Override public boolean hasHeaderForSection(int sectionIndex) { return false; }
        @Override public View getRowView(int sectionIndex, int rowIndex, View view, ViewGroup parent) {
            // Reuses the view passed in or makes a new TextView, and resets height and text either
            // way so a reused row shows its new position.
            TextView row = view != null ? (TextView) view : new TextView(parent.getContext());
            row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ROW_HEIGHT));
            row.setText("section " + sectionIndex + " row " + rowIndex);
            return row;
        }
        @Override public View getSectionHeaderView(int sectionIndex, View view, ViewGroup parent) { return null; }
        @Override public int getRowViewTypeCount() { return 1; }
        @Override public int getRowViewType(int sectionIndex, int rowIndex) { return 0; }
        @Override public int getSectionHeaderViewTypeCount() { return 1; }
        @Override public int getSectionHeaderViewType(int sectionIndex) { return 0; }
        @Override public void prepareViewForReuse(View view) { }
        @Override public List<TableView.SectionIndexEntry> getSectionIndexEntries() {
            List<TableView.SectionIndexEntry> entries = new ArrayList<TableView.SectionIndexEntry>();
            for (int i = 0; i < 3; i++) {
                TableView.SectionIndexEntry entry = new TableView.SectionIndexEntry();
                // The titles are A, B and C, one letter per section, and each entry points at row
                // 0, its section's first row.
                entry.title = "ABC".substring(i, i + 1);
                entry.sectionIndex = i;
                entry.rowIndex = 0;
                entries.add(entry);
            }
            return entries;
        }
    }

    /**
     * Dispatch is synchronous, so the event can be recycled once dispatchTouchEvent returns; all
     * events of one gesture share the downTime of their ACTION_DOWN.
     */
    private static void touch(View view, long downTime, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aFlingShowsTheIndexAndATouchOnItScrollsToTheSection() {
        AppContext.getInstance().setApplication(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TableView table = new TableView(activity);
        table.setDataSource(new Sections());
        table.setFastScrollingEnabled(true);
        FrameLayout screen = new FrameLayout(activity);
        screen.addView(table, new FrameLayout.LayoutParams(480, 800));
        activity.setContentView(screen);
        shadowOf(Looper.getMainLooper()).idle();

        SectionIndexView index = null;
        // The table is expected to hold its section index as a child view; the loop keeps the last
        // SectionIndexView it finds.
        for (int i = 0; i < table.getChildCount(); i++) {
            if (table.getChildAt(i) instanceof SectionIndexView) {
                index = (SectionIndexView) table.getChildAt(i);
            }
        }
        assertEquals(View.GONE, index.getVisibility());

        // a fast upward fling over the rows
        long down = SystemClock.uptimeMillis();
        // The finger moves 500 px upward in 30 ms, and the last two steps cover 200 px per 10 ms,
        // close to 20000 px/s.
        touch(table, down, down, MotionEvent.ACTION_DOWN, 200, 700);
        touch(table, down, down + 10, MotionEvent.ACTION_MOVE, 200, 600);
        touch(table, down, down + 20, MotionEvent.ACTION_MOVE, 200, 400);
        touch(table, down, down + 30, MotionEvent.ACTION_UP, 200, 200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, index.getVisibility());

        // the last of the three entries is section C
        float y = index.getHeight() - index.getPaddingBottom() - 2;
        long press = SystemClock.uptimeMillis();
        // y is two pixels above the bottom padding, inside the lowest of the stacked entries;
        // press and release share x and y, so the touch does not move.
        touch(index, press, press, MotionEvent.ACTION_DOWN, index.getWidth() / 2f, y);
        touch(index, press, press + 10, MotionEvent.ACTION_UP, index.getWidth() / 2f, y);
        shadowOf(Looper.getMainLooper()).idle();

        // 2 × 40 = 80 is the flat position of section C's row 0.
        assertEquals(2 * ROWS, table.getFirstVisiblePosition());

        // let go, the index fades away after a while
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // idleFor moves the paused looper clock forward by 3 s, so work delayed after the release
        // can run; a plain idle would not advance time.
        assertEquals(View.GONE, index.getVisibility());
    }
}
