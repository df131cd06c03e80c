/*
 * Builds a HomeScreenAdapter over a status view and two registered card views, then gives it four
 * descriptors. It binds a fresh holder for each position and checks which view lands in each row's
 * container and whether that container is visible. Finally it binds a new holder to position 1
 * again and checks that the photos view has moved out of its earlier row.
 */
package com.bridato.syncdrive.android.ui.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.homescreen.CardDescriptor;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.widget.StatusItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The home screen shows the status card first, then each active card's view; other cards take no room. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenAdapterTest {

    /**
     * Every descriptor uses the same two constructor numbers; only the name and the active flag
     * vary between the cards here.
     */
    private static CardDescriptor card(String name, boolean active) {
        CardDescriptor descriptor = new CardDescriptor(1, 0, name);
        descriptor.active = active;
        return descriptor;
    }

    @Test
    public void cardsAreBoundToTheirRows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StatusItemView status = new StatusItemView(activity, null);
        HomeScreenAdapter adapter = new HomeScreenAdapter(status, activity);
        TextView photos = new TextView(activity);
        TextView music = new TextView(activity);
        adapter.registerView("photos", photos);
        adapter.registerView("music", music);
        adapter.setCards(Arrays.asList(card("BACK_STATUS", true), card("photos", true), card("music", false),
                card("no_such_card", true)));

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The count includes the inactive card and the unregistered name, four rows in all, even
        // though two of those rows end up hidden.
        assertEquals(4, adapter.getItemCount());

        ViewGroup[] rows = new ViewGroup[4];
        for (int i = 0; i < 4; i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            rows[i] = holder.itemView.findViewById(R.id.ak);
        }
        assertSame(status, rows[0].getChildAt(0));
        assertSame(photos, rows[1].getChildAt(0));
        assertEquals(View.VISIBLE, rows[1].getVisibility());
        // The inactive card's registered view is not attached and its row is GONE. The name with
        // no registered view also gets a GONE row.
        assertEquals(View.GONE, rows[2].getVisibility());
        assertEquals(0, rows[2].getChildCount());
        assertEquals(View.GONE, rows[3].getVisibility());

        // a recycled row bound again moves the card's view over rather than failing on its old parent
        RecyclerView.ViewHolder again = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(again, 1);
        assertSame(photos, ((ViewGroup) again.itemView.findViewById(R.id.ak)).getChildAt(0));
        // The earlier row ends up empty, because a view can have only one parent.
        assertEquals(0, rows[1].getChildCount());
    }
}
