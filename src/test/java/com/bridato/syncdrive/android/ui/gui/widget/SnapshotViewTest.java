package com.bridato.syncdrive.android.ui.gui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A home screen snapshot card for a kind of content with nothing backed up yet: the card shows the
 * no-backup panel, and a tap on its button reports the card's content key.
 */
@RunWith(RobolectricTestRunner.class)
public class SnapshotViewTest {

    @Test
    public void noBackupCardReportsItsContentOnTap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SnapshotView card = new SnapshotView(activity);
        activity.setContentView(card);
        card.setContentKey("PICTURE");
        List<String> taps = new ArrayList<>();
        card.setSnapshotClickListener((view, key) -> taps.add(key));

        card.updateWithNoBackupContent("Photos", "Back up your photos now", R.drawable.cO);

        assertFalse(card.hasBackupContent());
        // the mosaic's panel is hidden
        assertEquals(View.GONE, ((View) card.findViewById(R.id.iD).getParent()).getVisibility());
        TextView button = card.findViewById(R.id.iA);
        assertEquals("Back up your photos now", button.getText().toString());
        assertEquals("Photos", ((TextView) card.findViewById(R.id.iB)).getText().toString());
        button.performClick();
        assertEquals(1, taps.size());
        assertEquals("PICTURE", taps.get(0));
    }
}
