/*
 * Launches MinimumPermissionsValidationActivity with an ACTION_PICK play intent and observes it
 * through Robolectric: started activities, permission requests, dialogs and a local broadcast
 * receiver. One test grants both storage permissions up front and expects the intent's action,
 * data and API_KEY extra to reach Home. The other leaves the permissions ungranted and answers the
 * request with two denials. It then cancels the dialog that appears and expects exactly one
 * end-of-invocation broadcast carrying RESULT_CANCELED, with Home never started.
 */
package com.altarel.IMP.ui.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The permission gate the SDK's play request passes through: with storage granted it hands the
 * caller's intent on to Home; refused for good, it offers the settings page and, when the user
 * backs out, tells the caller the play was canceled.
 */
@RunWith(RobolectricTestRunner.class)
public class MinimumPermissionsValidationActivityTest {

    /**
     * Write comes before read, and the refusal test expects a request for exactly these two
     * permissions.
     */
    private static final String[] STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };

    /**
     * Both tests send the same intent, and the forwarding test compares the started intent's
     * action, data and API_KEY extra against these values.
     */
    private static Intent playRequest() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MinimumPermissionsValidationActivity.class);
        intent.setAction(Intent.ACTION_PICK);
        intent.setData(Uri.parse("realtimes://play/from_sdk"));
        intent.putExtra("API_KEY", "key-1");
        return intent;
    }

    /**
     * Drains every queued started activity and returns true if any of them targets Home; draining
     * means a later call sees only activities started since. An intent with no component counts as
     * not Home.
     */
    private static boolean startedHome(Activity activity) {
        boolean home = false;
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            home |= (started.getComponent() != null) && Home.class.getName().equals(started.getComponent().getClassName());
        }
        return home;
    }

    @Test
    public void grantedStorageForwardsThePlayRequestToHome() {
        // Granted before the activity is built, so the permissions already hold when the gate
        // first runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);

        MinimumPermissionsValidationActivity gate =
                Robolectric.buildActivity(MinimumPermissionsValidationActivity.class, playRequest()).setup().get();
        // Runs posted main-looper work, so a start made from a posted task is recorded before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(gate).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Home.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_PICK, started.getAction());
        assertEquals(Uri.parse("realtimes://play/from_sdk"), started.getData());
        assertEquals("key-1", started.getStringExtra("API_KEY"));
        // The gate finishes itself once it has handed the request on.
        assertTrue(gate.isFinishing());
    }

    @Test
    public void storageRefusedForGoodEndsThePlayAsCanceled() {
        final List<Integer> results = new ArrayList<Integer>();
        // Registered before the gate is built, so a broadcast sent at any point during the test
        // reaches this receiver.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 99 is returned only when the extra is missing, and since RESULT_CANCELED is 0, a
                // missing extra fails the later check.
                results.add(intent.getIntExtra("resultCode", 99));
            }
        }, new IntentFilter("com.altarel.RealPlayerCloud.EXT_INVOCATION_END"));

        MinimumPermissionsValidationActivity gate =
                Robolectric.buildActivity(MinimumPermissionsValidationActivity.class, playRequest()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The request code 203 read here is the one passed back when the denials are delivered
        // below.
        ShadowActivity.PermissionsRequest request = shadowOf(gate).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(203, request.requestCode);
        assertEquals(2, request.requestedPermissions.length);
        // While the request is unanswered, Home must not have been started.
        assertFalse(startedHome(gate));

        // Denied without a rationale: the system will not ask again, so the settings page is offered.
        gate.onRequestPermissionsResult(203, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
        shadowOf(Looper.getMainLooper()).idle();

        // The latest dialog is cast to the support library's AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(startedHome(gate));

        // Cancelling the dialog acts as the user backing out of the settings offer.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one broadcast, so the cancel is reported once and only once.
        assertEquals(1, results.size());
        assertEquals(Activity.RESULT_CANCELED, (int) results.get(0));
        assertTrue(gate.isFinishing());
        assertFalse(startedHome(gate));
    }
}
