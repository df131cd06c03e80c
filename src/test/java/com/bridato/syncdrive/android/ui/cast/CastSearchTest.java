/*
 * Plugs in one TV and gives the Wi-Fi shadow a home network with an address. It then builds
 * ToolsActivity and drains the main looper so the search started when the screen comes up can find
 * the TV. Selecting the cast menu item opens a dialog listing the devices found; clicking its only
 * entry connects the activity's cast controller and starts the receiver on the TV. The test stops
 * casting and pauses the activity itself, and tearDown unplugs every TV so none carries over to
 * another test.
 */
package com.bridato.syncdrive.android.ui.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ToolsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

import standin.tv.StandInTv;

/**
 * Casting from a screen of the app on the home Wi-Fi: the screen searches for TVs when it comes up,
 * the cast item lists the TV found (the smart TV app url and Cast id from the app's settings), and a
 * tap on it starts the app's receiver on that TV.
 */
@RunWith(RobolectricTestRunner.class)
public class CastSearchTest {

    @After
    public void tearDown() {
        StandInTv.unplugAll();
    }

    @Test
    public void theCastItemListsTheTvFoundAndConnectsToIt() throws Exception {
        // External storage is marked mounted before the activity is built, so the activity sees it
        // mounted from the start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StandInTv tv = StandInTv.plugIn(StandInTv.Kind.TIZEN, "tz-1", "Living room", "QN55");
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        // An SSID and an address on the connection info, set through the shadow, make the device
        // appear joined to the home network.
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf(wifi).setConnectionInfo(info);

        ActivityController<ToolsActivity> controller = Robolectric.buildActivity(ToolsActivity.class).setup();
        ToolsActivity tools = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        // The call returns true only if the activity handled the item; idling afterwards lets the
        // device dialog appear.
        assertTrue(tools.onOptionsItemSelected(new RoboMenuItem(R.id.aC)));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog devices = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(devices);
        ListView list = devices.getListView();
        // With one TV plugged in, the list holds exactly one entry: the friendly name given at
        // plugIn.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Living room", list.getAdapter().getItem(0));

        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The running app on the TV must be the receiver address taken from the app's settings.
        assertEquals("https://tv.cloud.example/receiver", tv.getRunningApp());
        assertTrue(tools.castInteractionManager.castController.isConnected());
        // Casting is stopped and the activity paused inside the test, so the connection has ended
        // before tearDown unplugs the TV.
        tools.castInteractionManager.castController.stopCasting();
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
