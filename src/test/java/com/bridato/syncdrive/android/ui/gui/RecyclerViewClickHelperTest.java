/*
 * Builds a real RecyclerView of three 100-pixel rows inside an empty Robolectric activity and
 * feeds it synthetic touch pairs to find which RecyclerViewClickHelper listener hears a tap. Taps
 * go through dispatchTouchEvent, so they take the same path a finger would. The recorded strings
 * carry both the helper's tag and the row position, so one list checks both the routing and the
 * position.
 */
package com.bridato.syncdrive.android.ui.gui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A tap on a row reaches the helper's listener with the row's position; a second helper on the list takes over. */
@RunWith(RobolectricTestRunner.class)
public class RecyclerViewClickHelperTest {

    private static RecyclerView list(Activity activity) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                TextView row = new TextView(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("row " + position);
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // Measuring and laying out by hand at 480×800 gives the rows real bounds without a window;
        // the rows exist as children only after this layout pass, so a tap before it would hit
        // nothing.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static void tap(RecyclerView list, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up come at the same point, 10 ms apart, to form a single tap; both events come
        // from MotionEvent's pool and are recycled once dispatched.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 10, y, 0);
        list.dispatchTouchEvent(down);
        list.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    @Test
    public void tapReachesTheListOwnHelperOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = list(activity);
        List<String> clicks = new ArrayList<>();

        RecyclerViewClickHelper first = new RecyclerViewClickHelper();
        first.setOnItemClickListener((rv, view, position, id) -> clicks.add("first " + position));
        first.setRecyclerView(list);
        // Rows stack from the top at 100 px each, so y=150 falls in row 1 (100 to 199).
        tap(list, 150);
        assertEquals(List.of("first 1"), clicks);

        RecyclerViewClickHelper second = new RecyclerViewClickHelper();
        second.setOnItemClickListener((rv, view, position, id) -> clicks.add("second " + position));
        // A second helper set on the same list takes over, so later taps record only "second";
        // "first" must not fire again.
        second.setRecyclerView(list);
        // y=250 lands in row 2 (200 to 299).
        tap(list, 250);
        tap(list, 900); // below the last row: no row, no click
        assertEquals(List.of("first 1", "second 2"), clicks);
    }
}
