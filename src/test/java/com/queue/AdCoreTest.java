/*
 * Checks that events tracked while the device reports no network are held in the "mat_queue"
 * shared preferences and are then delivered once a connectivity change reports a connection.
 * setOnline drives the shadow ConnectivityManager. The listener copies each delivered object into
 * ready and each removed queue key into removed. waitFor lets the test thread poll those lists
 * while the callbacks fill them.
 */
package com.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.bridato.syncdrive.android.model.util.listeners.ConnectivityStateTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AdCoreTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists, so the listener's callbacks can append while the test thread reads the
     * sizes and contents.
     */
    private final List<JSONObject> ready = new CopyOnWriteArrayList<>();
    private final List<String> removed = new CopyOnWriteArrayList<>();

    private void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are the detailed state, the network type, a subtype of 0, "available" set
        // to true, and the coarse state; both states follow the online flag.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private void waitFor(int count) throws InterruptedException {
        // Polls at most 200 times at 25 ms, about 5 s, and stops early once count keys are
        // removed. A timeout does not fail here; the assertions after the call do.
        for (int i = 0; i < 200 && removed.size() < count; i++) {
            Thread.sleep(25);
        }
    }

    @Test
    public void eventsWaitInThePreferencesWhileOfflineAndGoOutOnceOnline() throws Exception {
        setOnline(false);
        AdCore core = AdCore.init(context, "adv-1", "key-1");
        core.setListener(new QueueListener() {
            @Override
            public void onItemReady(JSONObject object) {
                ready.add(object);
            }

            @Override
            public void onItemFailed(JSONObject object) {
            }

            @Override
            public void onItemRemoved(String queueItemKey) {
                removed.add(queueItemKey);
            }
        });
        // The "tag" value set here is expected in each queued event's JSON, as the check on the
        // first delivered object shows.
        core.set("tag", "user-7");
        core.trackEvent("open");
        core.trackEvent("purchase", 4.99, "order-1");
        core.ready("done", 1);
        // The preferences are read only after awaitReady returns true within 5000 ms.
        assertTrue(core.awaitReady(5000));

        SharedPreferences queue = context.getSharedPreferences("mat_queue", 0);
        assertEquals(2, queue.getInt("queuesize", -1));
        // Queued events are stored as JSON strings under keys counted from "1", in tracking order.
        assertEquals("open", new JSONObject(queue.getString("1", null)).getString("event"));

        setOnline(true);
        context.sendBroadcast(ConnectivityStateTest.connectivityChange(context));
        // Running the main looper's pending work lets the connectivity receiver handle the
        // broadcast sent above.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(2);

        // Keys come back in queue order, so "open" is delivered before "purchase".
        assertEquals(List.of("1", "2"), removed);
        assertEquals("open", ready.get(0).getString("event"));
        assertEquals("user-7", ready.get(0).getString("tag"));
        assertEquals("adv-1", ready.get(0).getString("advertiser_id"));
        assertEquals(4.99, ready.get(1).getDouble("revenue"), 0.0);
        assertEquals("order-1", ready.get(1).getString("label"));
        // After both removals the stored size drops to 0 and the entry under "1" is gone.
        assertEquals(0, queue.getInt("queuesize", -1));
        assertNull(queue.getString("1", null));
    }
}
