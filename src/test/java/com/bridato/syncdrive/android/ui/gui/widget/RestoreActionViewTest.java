/*
 * Exercises the restore panel's counters and callbacks. Check box taps and the other tapped view
 * all reach one shared listener, while the action button reaches only its own. getCheckedCount
 * counts boxes left ticked, so a box tapped twice drops out of the count. setSeventhStatus
 * switches a status label between Off and On, and on false it also takes a resource colour.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The restore panel counts the kinds the user ticks and hands each tap and the action on. */
@RunWith(RobolectricTestRunner.class)
public class RestoreActionViewTest {

    @Test
    public void tickedKindsAreCountedAndTheActionIsHandedOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RestoreActionView view = new RestoreActionView(activity, null);
        activity.setContentView(view);

        List<View> taps = new ArrayList<>();
        view.setOnClickListeners(taps::add);
        List<View> actions = new ArrayList<>();
        view.setActionClickListener(actions::add);
        view.setTitle("Restore from the cloud");
        view.setFirstDetail("Contacts");
        view.setSecondDetail("Photos");

        CheckBox contacts = view.findViewById(R.id.fZ);
        CheckBox photos = view.findViewById(R.id.kt);
        // Photos is tapped twice and ends unticked; each of the four taps, including the last on
        // the other view, reaches the shared listener, which is why taps holds 4.
        contacts.performClick();
        photos.performClick();
        photos.performClick();
        view.findViewById(R.id.cH).performClick();

        assertEquals(4, taps.size());
        assertEquals(2, view.getCheckedCount());
        assertEquals(6, view.getEnabledCount());
        assertEquals("Restore from the cloud", ((TextView) view.findViewById(R.id.ga)).getText().toString());

        view.setSeventhStatus(false);
        TextView status = view.findViewById(R.id.hd);
        assertEquals("Off", status.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.V), status.getCurrentTextColor());
        view.setSeventhStatus(true);
        assertEquals("On", status.getText().toString());

        // The action tap goes only to the action listener: actions grows to 1 while taps stays at
        // 4.
        view.findViewById(R.id.fc).performClick();
        assertEquals(1, actions.size());
        assertEquals(4, taps.size());
    }
}
