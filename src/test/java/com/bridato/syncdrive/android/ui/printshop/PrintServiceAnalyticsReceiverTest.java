package com.bridato.syncdrive.android.ui.printshop;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bridato.syncdrive.android.model.util.LogImpl;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.di.Injector;
import com.minonia.android.util.Log;
import com.minonia.mockable.java.lang.ThreadUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * The print shop's analytics broadcasts, sent as its page bridge sends them and received as the
 * application registers the receiver, become one tracked event each with the mapped attribute
 * labels; a label with no mapping is dropped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PrintServiceAnalyticsReceiverTest.App.class)
public class PrintServiceAnalyticsReceiverTest {

    public static class App extends Application implements Injector {
        Log log;
        PrintServiceEventUtil eventUtil;
        final List<Object[]> tracked = new ArrayList<>();
        Analytics analytics;

        @Override
        public void inject(Object object) {
            if (object instanceof PrintServiceAnalyticsReceiver) {
                PrintServiceAnalyticsReceiver receiver = (PrintServiceAnalyticsReceiver) object;
                receiver.log = log;
                receiver.printServiceEventUtil = eventUtil;
                receiver.clientAnalytics = analytics;
            }
        }
    }

    private static Intent event(String label) {
        Intent intent = new Intent("com.elsadex.libs.spa.Analytics.Event");
        intent.putExtra("FUJI_ANALYTICS_EVENT", label);
        return intent;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void mappedEventsAreTrackedWithTheirLabels() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        app.log = new LogImpl(new ThreadUtils(), app);
        app.eventUtil = new PrintServiceEventUtil(app.log);
        app.analytics = (Analytics) Proxy.newProxyInstance(Analytics.class.getClassLoader(),
                new Class<?>[] {Analytics.class}, (proxy, method, args) -> {
                    app.tracked.add(new Object[] {method.getName(), args[0], args[1]});
                    return null;
                });

        // The manager is a process-wide singleton: drop the one an earlier test made over its own
        // application, so that this one delivers to this test's application.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.registerReceiver(new PrintServiceAnalyticsReceiver(),
                new IntentFilter("com.elsadex.libs.spa.Analytics.Event"));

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

        assertEquals(2, app.tracked.size());
        assertEquals("trackEventWithParams", app.tracked.get(0)[0]);
        assertEquals("Cloud Print Item Added To Cart", app.tracked.get(0)[1]);
        Map<String, String> cart = (Map<String, String>) app.tracked.get(0)[2];
        assertEquals("4x6-matte", cart.get("Item Added"));
        assertEquals("true", cart.get("Status"));
        assertEquals("N/A", cart.get("Delivery Type"));
        assertEquals("N/A", cart.get("Pickup Location"));
        assertEquals(5, cart.size());

        assertEquals("Cloud Print Shop Exit", app.tracked.get(1)[1]);
        Map<String, String> exitParams = (Map<String, String>) app.tracked.get(1)[2];
        assertEquals("2", exitParams.get("Items Purchased"));
        assertEquals("N/A", exitParams.get("Exit Point"));
    }
}
