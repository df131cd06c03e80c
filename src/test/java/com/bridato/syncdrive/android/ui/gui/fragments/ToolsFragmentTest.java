/*
 * Checks the tools screen's restore entry under Robolectric. The list shows one row per string in
 * the entries array, and a tap on the first row starts the restore screen with the package
 * signature bytes as an extra. Once the fragment's download holder is marked as downloading, the
 * same tap starts the warning screen with the in-progress text instead, so that flag decides which
 * of the two intents is sent. The status line under the header then shows on restore start and
 * hides on restore stop. The main looper is idled after each of those calls so posted updates land
 * before the checks.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.RestoreActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ToolsActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The tools screen under the app's own graph: its list holds the restore entries, a tap on the
 * first opens the restore screen with the package signature; while a restore runs the same tap
 * shows the "restore in progress" warning instead, and the status line follows restore start and
 * stop.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsFragmentTest {

    @Test
    public void restoreEntryOpensRestoreUnlessOneIsRunning() {
        // Storage is reported as mounted before the activity is built, so the screen starts up in
        // that state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        // These signature bytes are what the restore intent must carry back in its cert_bytes
        // extra, compared byte for byte.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {7, 1, 3})};
        ToolsActivity activity = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        // Idling the main looper runs work posted during setup, so the fragment and its list are
        // in place before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ToolsFragment fragment = DataViewFragmentTest.fragmentIn(activity, ToolsFragment.class);
        assertNotNull(fragment);
        ListView list = (ListView) fragment.getView().findViewById(R.id.jJ);
        String[] entries = activity.getResources().getStringArray(R.array.j);
        // The adapter must hold one row per array string, and the first row's label must equal the
        // first string.
        assertEquals(entries.length, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals(entries[0], ((TextView) first.findViewById(R.id.eM)).getText().toString());

        // The started intent is read from the activity's shadow, which records each start call
        // without launching the target screen.
        list.performItemClick(first, 0, 0);
        Intent restore = shadowOf(activity).getNextStartedActivity();
        assertEquals(RestoreActivity.class.getName(), restore.getComponent().getClassName());
        assertArrayEquals(new byte[] {7, 1, 3}, restore.getByteArrayExtra("cert_bytes"));

        // With the holder's downloading flag on, the same tap on the same row yields the warning
        // intent, carrying the in-progress text in BODY_FULL.
        fragment.mDownloadDescriptionItemHolder.setDownloading(true);
        list.performItemClick(first, 0, 0);
        Intent warning = shadowOf(activity).getNextStartedActivity();
        assertEquals(WarningActivity.class.getName(), warning.getComponent().getClassName());
        assertEquals(activity.getString(R.string.lK), warning.getStringExtra("BODY_FULL"));

        TextView status = (TextView) fragment.getView().findViewById(R.id.jL);
        assertEquals(activity.getString(R.string.tools_header),
                ((TextView) fragment.getView().findViewById(R.id.jK)).getText().toString());
        // Before any start call the status line already reads Restoring; only its visibility
        // follows onRestoreStarted and onRestoreStopped.
        assertEquals("Restoring", status.getText().toString());
        fragment.onRestoreStarted();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, status.getVisibility());
        fragment.onRestoreStopped();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, status.getVisibility());
        fragment.mDownloadDescriptionItemHolder.setDownloading(false);
    }
}
