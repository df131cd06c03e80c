package com.bridato.syncdrive.android.ui.pulltoRefresh.indexable;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The contacts list's section index: hidden until the list is flung, it then takes a touch on a
 * section name and brings that section's first row to the top; a touch there while it is hidden
 * does nothing to the list position.
 */
@RunWith(RobolectricTestRunner.class)
public class RecycleIndelibleListViewTest {

    private static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText("Contact " + position);
        }

        @Override
        public int getItemCount() {
            return 100;
        }
    }

    private static long start;

    private static void touch(View view, int action, float x, float y, long at) {
        MotionEvent ev = MotionEvent.obtain(start, start + at, action, x, y, 0);
        view.dispatchTouchEvent(ev);
        ev.recycle();
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFlungListJumpsToTheTouchedSection() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecycleIndelibleListView list = new RecycleIndelibleListView(activity);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        list.setLayoutManager(layoutManager);
        list.setAdapter(new Rows());
        activity.setContentView(list);
        layout(list);

        list.initIndexScroller(true);
        list.indexScroller.sections = Arrays.asList("A", "B", "C", "D");
        list.indexScroller.sectionPositions = Arrays.asList(0, 12, 30, 45);
        start = SystemClock.uptimeMillis();
        float indexX = 480 - 20 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;

        // Hidden: the touch on the index area goes to the list, which stays at the top.
        touch(list, MotionEvent.ACTION_DOWN, indexX, 500, 0);
        touch(list, MotionEvent.ACTION_UP, indexX, 500, 50);
        layout(list);
        assertEquals(0, layoutManager.findFirstVisibleItemPosition());

        // A sideways fling shows the index without scrolling the vertical list.
        touch(list, MotionEvent.ACTION_DOWN, 60, 300, 100);
        touch(list, MotionEvent.ACTION_MOVE, 200, 300, 110);
        touch(list, MotionEvent.ACTION_MOVE, 340, 300, 120);
        touch(list, MotionEvent.ACTION_UP, 400, 300, 125);
        layout(list);
        assertEquals(0, layoutManager.findFirstVisibleItemPosition());

        // The third of four sections sits in the third quarter of the bar.
        touch(list, MotionEvent.ACTION_DOWN, indexX, 500, 200);
        layout(list);
        assertEquals(30, layoutManager.findFirstVisibleItemPosition());
        touch(list, MotionEvent.ACTION_MOVE, indexX, 750, 220);
        layout(list);
        assertEquals(45, layoutManager.findFirstVisibleItemPosition());
        touch(list, MotionEvent.ACTION_UP, indexX, 750, 230);
    }
}
