package com.bridato.syncdrive.android.ui.printshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.localytics.android.Localytics;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The print shop's analytics broadcasts, sent as its page bridge sends them and received as the
 * application registers the receiver, become one tracked event each with the mapped attribute
 * labels; a label with no mapping is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintServiceAnalyticsReceiverTest {

    private static Intent event(String label) {
        Intent intent = new Intent("com.elsadex.libs.spa.Analytics.Event");
        intent.putExtra("FUJI_ANALYTICS_EVENT", label);
        return intent;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void mappedEventsAreTrackedWithTheirLabels() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        Field pending = Localytics.class.getDeclaredField("pending");
        pending.setAccessible(true);
        ((List<String>) pending.get(null)).clear();

        Intent added = event("ACTION_ITEM_ADDED_TO_CART");
        added.putExtra("EXTRA_PRODUCT_CODE", "4x6-matte");
        added.putExtra("EXTRA_ITEMS_ADDED_TO_CART_SUCCESS", "true");
        added.putExtra("EXTRA_DELIVERY_TYPE", "");
        broadcasts.sendBroadcast(added);
        broadcasts.sendBroadcast(event("ACTION_NOT_MAPPED"));
        Intent exit = event("ACTION_EXIT");
        exit.putExtra("EXTRA_NUMBER_OF_ITEMS_PURCHASED", "2");
        broadcasts.sendBroadcast(exit);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // what the app's analytics handed the analytics SDK (the broadcast manager is one per process,
        // so the receivers of the applications earlier tests of this run made report the same events)
        // the app's analytics report on their own thread
        List<String> tracked = new ArrayList<>();
        for (int i = 0; i < 100 && tracked.size() < 2; i++) {
            Thread.sleep(20);
            synchronized (Localytics.class) {
                tracked = new ArrayList<>(new LinkedHashSet<>((List<String>) pending.get(null)));
            }
        }
        assertEquals(tracked.toString(), 2, tracked.size());
        String cart = tracked.get(0);
        assertTrue(cart, cart.startsWith("event:Cloud Print Item Added To Cart{"));
        for (String attribute : new String[] {"Item Added=4x6-matte", "Status=true", "Delivery Type=N/A",
                "Pickup Location=N/A"}) {
            assertTrue(cart, cart.contains(attribute));
        }
        assertTrue(tracked.get(1), tracked.get(1).startsWith("event:Cloud Print Shop Exit{"));
        assertTrue(tracked.get(1), tracked.get(1).contains("Items Purchased=2") && tracked.get(1).contains("Exit Point=N/A"));
    }
}
