package com.bridato.syncdrive.android.ui.gui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.MediaRestoreScanState;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.RestoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The restore screen once its scan reports (RestoreActivity hands the result to
 * RestoreActionFragment): each media kind's row counts the items found and gives their size, a
 * kind with nothing found cannot be checked; messages go by the oldest message (none here: 0,
 * disabled) and calls by their count.
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreActionFragmentTest {

    private static DescriptionItem item(long size) {
        DescriptionItem item = new DescriptionItem();
        item.setSize(size);
        return item;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsCountAndSizeWhatTheScanFound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RestoreActivity activity = Robolectric.buildActivity(RestoreActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RestoreActionFragment fragment = DataViewFragmentTest.fragmentIn(activity, RestoreActionFragment.class);
        assertNotNull(fragment);

        MediaRestoreScanState scan = new MediaRestoreScanState();
        scan.getPhotos().add(item(1000));
        scan.getPhotos().add(item(2000));
        scan.getSongs().add(item(4000));
        MessagesCounts counts = new MessagesCounts();
        counts.setMms(2);
        counts.setSms(10);
        counts.setCall(3);
        counts.setTotal(15);
        activity.onRestoreScanUpdate(scan, counts, null, null);
        shadowOf(Looper.getMainLooper()).idle();

        View root = fragment.getView();
        assertEquals("2 photos", text(root, R.id.ku));
        assertTrue(text(root, R.id.kv).endsWith(", " + Converter.toByteUnitValue(3000)));
        assertEquals("0 videos", text(root, R.id.fi));
        assertFalse(root.findViewById(R.id.kt).isEnabled());
        assertEquals("1 song", text(root, R.id.cI));
        // the app's configuration has no per-period message counters ("restoreNoMMCounters"): the
        // messages row goes by the oldest message, and with none there is nothing to restore
        assertEquals("0 messages", text(root, R.id.af));
        assertFalse(root.findViewById(R.id.eZ).isEnabled());
        assertEquals("3 call logs", text(root, R.id.jP));
    }
}
