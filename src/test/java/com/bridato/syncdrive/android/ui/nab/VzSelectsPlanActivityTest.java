/*
 * Builds a sign-up holding five features, starts VzSelectsPlanActivity with it as an intent extra,
 * and binds every row of the adapter on view gV to read back the texts of views jx and jw and the
 * tag of view ab. Of VL7, VL1, VL5, ZZ9 and VL6, only VL5, VL6 and VL7 must remain, in the quota
 * order 256000, 1024000, 2097152.
 */
package com.bridato.syncdrive.android.ui.nab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.model.Feature;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The storage plans offered to upgrade to: the sign-up's features sorted by quota, the smallest
 * (the current free one) and codes outside the plans left out; each row the quota with its
 * monthly price (the largest plan as "1 TB"), the plan's size letter and its code to sign up with.
 */
@RunWith(RobolectricTestRunner.class)
public class VzSelectsPlanActivityTest {

    @Test
    public void thePlansAreListedWithTheirPrices() {
        SignUpObject signUp = new SignUpObject();
        // The features are given out of quota order, so the expected row order can only come from
        // sorting by quota, not from keeping the input order.
        signUp.features = new ArrayList<>(Arrays.asList(
                new Feature("Max", "VL7", 2097152, "9.99", "monthly", false),
                new Feature("Free", "VL1", 5120, "0", "monthly", true),
                new Feature("Medium", "VL5", 256000, "2.99", "monthly", false),
                new Feature("Other", "ZZ9", 512000, "1.00", "monthly", false),
                new Feature("Large", "VL6", 1024000, "4.99", "monthly", false)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VzSelectsPlanActivity.class)
                .putExtra("sign_up_object_13_5", signUp);
        VzSelectsPlanActivity activity = Robolectric.buildActivity(VzSelectsPlanActivity.class, intent).setup().get();
        // Runs anything the activity posted to the main looper during setup before the adapter is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView.Adapter adapter = ((RecyclerView) activity.findViewById(R.id.gV)).getAdapter();
        assertEquals(3, adapter.getItemCount());
        List<String> names = new ArrayList<>();
        List<String> prices = new ArrayList<>();
        List<Object> codes = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each row gets a fresh holder created with a throwaway FrameLayout as parent and view
            // type 0, then bound to position i, so the views read below hold that row's data.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(activity), 0);
            adapter.bindViewHolder(holder, i);
            names.add(((TextView) holder.itemView.findViewById(R.id.jx)).getText().toString());
            prices.add(((TextView) holder.itemView.findViewById(R.id.jw)).getText().toString());
            codes.add(holder.itemView.findViewById(R.id.ab).getTag());
        }
        assertEquals(Arrays.asList("M", "L", "XL"), names);
        assertEquals(Arrays.<Object>asList("VL5", "VL6", "VL7"), codes);
        // Only the price suffix is checked for the two smaller plans; the quota text before it is
        // not pinned, unlike the largest plan's full "1 TB" row below.
        assertTrue(prices.get(0), prices.get(0).endsWith(" - $2.99/mo"));
        assertTrue(prices.get(1), prices.get(1).endsWith(" - $4.99/mo"));
        assertEquals("1 TB - $9.99/mo", prices.get(2));
    }
}
