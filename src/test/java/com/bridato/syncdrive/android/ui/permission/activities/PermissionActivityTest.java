/*
 * Drives the permission flow through Robolectric with no real system dialog. next polls the main
 * looper for the next screen an activity starts, and answer replies to the last recorded
 * permission request as the user would. why opens the app's own dialog from the intent an activity
 * started, taps a button and hands the result back, and find locates text on screen. The tests
 * chain these in the order the app expects: request, refusal, explanation, then a further answer.
 */
package com.bridato.syncdrive.android.ui.permission.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.nab.NabSplashLogoActivity;
import com.torsavio.android.sync.utils.ContentProviderUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

/**
 * The permissions the app cannot run without, asked for by the launcher's splash at the first
 * start: a refusal opens the app's permission dialog saying why; back from it they are asked for
 * again, and only once allowed does the splash go on (to the terms). "Not Now" stops the app.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The screen the given one asks for next, letting the main looper run meanwhile. */
    private static ShadowActivity.IntentForResult next(Activity screen) {
        // Polls up to 100 times with 100 ms of looper time each, about ten seconds in all. The
        // platform's own permission request intents are read and dropped, so the first other
        // started screen is returned, or null if none appears.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
            if (next != null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction())) {
                return next;
            }
        }
        return null;
    }

    /** The user's answer in the system's permission dialog. */
    private String[] answer(Activity screen, boolean allow) {
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // One result per requested permission, all the same, so every permission is either allowed
        // or refused together.
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            // Granting in the application too makes later permission checks see them as held, not
            // just this callback.
            shadowOf(app).grantPermissions(asked.requestedPermissions);
        }
        // Called directly because no system dialog runs to deliver the answer.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        return asked.requestedPermissions;
    }

    /** The app's permission dialog, found by the action it was asked for under, tapped on button. */
    private int why(Activity asking, String message, String button) {
        ShadowActivity.IntentForResult why = shadowOf(asking).getNextStartedActivityForResult();
        // The started intent is resolved through the package manager, so the assertion checks that
        // the app's manifest routes it to PermissionDialogActivity.
        ResolveInfo dialogInfo = app.getPackageManager().resolveActivity(why.intent, 0);
        assertEquals(PermissionDialogActivity.class.getName(), dialogInfo.activityInfo.name);
        // The dialog is built from a copy of the intent made explicit, which keeps its extras.
        PermissionDialogActivity dialog = Robolectric.buildActivity(PermissionDialogActivity.class,
                new Intent(why.intent).setClassName(app, dialogInfo.activityInfo.name)).setup().get();
        View content = dialog.findViewById(android.R.id.content);
        assertNotNull(find(content, "Permission Needed"));
        assertNotNull(find(content, message));
        find(content, button).performClick();
        assertTrue(dialog.isFinishing());
        // The dialog's result code is passed back to the asking screen as if it had returned from
        // the dialog; the tests assert that screen's reaction after this call.
        shadowOf(asking).receiveResult(why.intent, shadowOf(dialog).getResultCode(), null);
        return shadowOf(dialog).getResultCode();
    }

    private static View find(View view, String text) {
        // Matches exact text on a visible TextView; contentEquals compares any CharSequence,
        // styled or plain. Visibility is checked only on the TextView itself, so text inside a
        // hidden parent can still match.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Searches depth-first over the children; the first match wins, and null means no visible
        // TextView holds the text.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aRefusalSaysWhyAndAsksAgainUntilAllowed() {
        // a first start (the settings store may hold an earlier test's state)
        ContentProviderUtils.createOrUpdateSetting(app.getContentResolver(), "app.state", 0);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, NabSplashLogoActivity.class.getName());
        NabSplashLogoActivity splash = Robolectric.buildActivity(NabSplashLogoActivity.class, launcher).setup().get();
        ShadowActivity.IntentForResult asking = next(splash);
        assertEquals(PermissionActivity.class.getName(), asking.intent.getComponent().getClassName());
        PermissionActivity permissions = Robolectric.buildActivity(PermissionActivity.class, asking.intent).setup().get();

        // Refusing all five at once also checks which permissions are asked for and in what order.
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG),
                Arrays.asList(answer(permissions, false)));
        assertFalse(permissions.isFinishing());
        why(permissions, "Storage permission needed Allow access to your storage in the app settings to back up and download your files.",
                "Settings");
        // Still open after the dialog, waiting for another answer.
        assertFalse(permissions.isFinishing());

        answer(permissions, true);
        assertTrue(permissions.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(permissions).getResultCode());
        // The splash does not see PermissionActivity finish on its own, so that result is handed
        // back explicitly.
        shadowOf(splash).receiveResult(asking.intent, Activity.RESULT_OK, null);
        // Waits up to 100 rounds of 100 ms for the splash's next content to show its Continue
        // button.
        for (int i = 0; i < 100 && find(splash.getWindow().getDecorView(), "Continue") == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertNotNull(find(splash.getWindow().getDecorView(), "By continuing you agree to the Terms and Conditions."));
    }

    @Test
    public void notNowStopsTheApp() {
        // a later screen on a phone that has storage but not the phone state
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // With storage already granted, the dialog that follows the refusal is the one about the
        // phone state.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PermissionActivity permissions = Robolectric.buildActivity(PermissionActivity.class,
                new Intent(app, PermissionActivity.class).putExtra("WHICH_SCREEN", 2)).setup().get();
        answer(permissions, false);
        // Not Now ends the dialog with result code 7053, which the test pins as it stands.
        assertEquals(7053, why(permissions, "Phone permission needed Allow access to your phone state in the app settings to identify this device.",
                "Not Now"));
        assertTrue(permissions.isFinishing());
        // Handed that code, the permission screen finishes with RESULT_CANCELED instead of waiting
        // for another answer.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(permissions).getResultCode());
    }
}
