package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.util.LogImpl;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.minonia.android.di.Injector;
import com.minonia.android.util.Log;
import com.minonia.mockable.java.lang.ThreadUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The alert screen started as the one-touch upload starts it: its title, message and buttons from
 * the intent's extras; a tap runs the listener registered under the dialog's id, once, and closes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AlertActivityTest.App.class)
public class AlertActivityTest {

    /** The app's injector: fills the fields the screen and its button row take, by type. */
    public static class App extends Application implements Injector {
        @Override
        public void inject(Object object) {
            for (Class<?> c = object.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    Object value = null;
                    if (f.getType() == Log.class) {
                        value = new LogImpl(new ThreadUtils(), this);
                    } else if (f.getType() == LayoutInflater.class) {
                        value = LayoutInflater.from(this);
                    } else if (f.getType() == FontUtil.class) {
                        value = new FontUtil(getAssets());
                    }
                    if (value != null) {
                        try {
                            f.setAccessible(true);
                            f.set(object, value);
                        } catch (IllegalAccessException e) {
                            throw new AssertionError(e);
                        }
                    }
                }
            }
        }
    }

    @Test
    public void okRunsTheListenerOfItsIdAndCloses() {
        List<String> taps = new ArrayList<>();
        AlertActivity.addListeners("uploadNetworkError", v -> taps.add("ok"), v -> taps.add("cancel"));
        AlertActivity.addListeners("otherDialog", v -> taps.add("other ok"), v -> taps.add("other cancel"));

        Intent start = new Intent(RuntimeEnvironment.getApplication(), AlertActivity.class);
        start.putExtra("id", "uploadNetworkError");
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
        assertEquals(1, taps.size());
        assertEquals("ok", taps.get(0));
        assertTrue(activity.isFinishing());
        // the dialog's listeners are gone, another dialog's stay
        assertEquals(2, AlertActivity.listenerMap.size());
        assertTrue(AlertActivity.listenerMap.containsKey("otherDialog_OK"));
    }
}
