/*
 * Exercises AlertActivity together with its static listener registry. Listener pairs are
 * registered under dialog ids before the activity is built. The intent's "id" extra picks which
 * pair the buttons use, and the other extras supply the title, message and button labels. After
 * one tap the test checks both the recorded call and the registry's remaining entries, because the
 * registry is static state shared by every alert.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The alert screen started as the one-touch upload starts it: its title, message and buttons from
 * the intent's extras; a tap runs the listener registered under the dialog's id, once, and closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertActivityTest {

    @Test
    public void okRunsTheListenerOfItsIdAndCloses() {
        List<String> taps = new ArrayList<>();
        AlertActivity.addListeners("uploadNetworkError", v -> taps.add("ok"), v -> taps.add("cancel"));
        // A second dialog's listeners show that the tap affects only the entries of its own id.
        AlertActivity.addListeners("otherDialog", v -> taps.add("other ok"), v -> taps.add("other cancel"));

        Intent start = new Intent(RuntimeEnvironment.getApplication(), AlertActivity.class);
        start.putExtra("id", "uploadNetworkError");
        // The message goes in as a String with this flag set, while the title and labels go in as
        // resource ids; the assertions below expect those resolved to text.
        start.putExtra("ismsgstringreceived", true);
        start.putExtra("title", R.string.ri);
        start.putExtra("message", "No Wi-Fi connection. Upload over the mobile network?");
        start.putExtra("actionbuttontext", R.string.dialog_ok);
        start.putExtra("cancelbuttontext", R.string.wifi_no_uiwidgets);
        AlertActivity activity = Robolectric.buildActivity(AlertActivity.class, start).setup().get();

        assertEquals("Warning", ((TextView) activity.findViewById(R.id.ct)).getText().toString());
        assertEquals("No Wi-Fi connection. Upload over the mobile network?",
                ((TextView) activity.findViewById(R.id.cq)).getText().toString());
        Button ok = activity.findViewById(R.id.cp);
        assertEquals("OK", ok.getText().toString());
        assertEquals("No", ((Button) activity.findViewById(R.id.cn)).getText().toString());

        ok.performClick();
        // Exactly one call is recorded, the ok of uploadNetworkError; neither its cancel nor the
        // other dialog's listeners ran.
        assertEquals(1, taps.size());
        assertEquals("ok", taps.get(0));
        assertTrue(activity.isFinishing());
        // the dialog's listeners are gone, another dialog's stay
        assertEquals(2, AlertActivity.listenerMap.size());
        // Keys combine the dialog id with a button suffix, as "otherDialog_OK" shows.
        assertTrue(AlertActivity.listenerMap.containsKey("otherDialog_OK"));
    }
}
