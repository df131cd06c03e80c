package com.bridato.syncdrive.android.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.bridato.syncdrive.android.model.util.ObjectInputStreamFactoryImpl;
import com.bridato.syncdrive.android.model.util.ObjectOutputStreamFactoryImpl;
import com.bridato.syncdrive.android.model.util.StreamInputCollection;
import com.bridato.syncdrive.android.model.util.StreamOutputCollection;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Proxy;

/** A screen's last state is kept across restarts: the newest one replaces the one before, and clearing forgets it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityStateHandlerTest {

    private static ActivityState awaitState(ActivityStateHandler handler, String actionName) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            ActivityState state = handler.getLatestState();
            if (state != null && actionName.equals(state.getActionName())) {
                return state;
            }
            Thread.sleep(50);
        }
        return handler.getLatestState();
    }

    @Test
    public void latestStateIsKeptAndRestored() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Log log = (Log) Proxy.newProxyInstance(Log.class.getClassLoader(), new Class<?>[] {Log.class},
                (proxy, method, args) -> method.getReturnType() == int.class ? 0 : null);
        ActivityStateHandler handler = new ActivityStateHandler(context, log, new LooperUtils(),
                new ObjectOutputStreamFactoryImpl(new StreamOutputCollection()),
                new ObjectInputStreamFactoryImpl(new StreamInputCollection()));
        handler.clearStates();
        assertNull(handler.getLatestState());

        Bundle album = new Bundle();
        album.putString("title", "Summer");
        album.putInt("count", 12);
        Bundle sort = new Bundle();
        sort.putBoolean("ascending", true);
        album.putBundle("sort", sort);
        handler.storeState("OPEN_ALBUM", album);
        ActivityState state = awaitState(handler, "OPEN_ALBUM");
        assertNotNull(state);
        Bundle restored = state.getBundle();
        assertEquals("Summer", restored.getString("title"));
        assertEquals(12, restored.getInt("count"));
        assertEquals(true, restored.getBundle("sort").getBoolean("ascending"));

        // no action name: nothing is stored, the last state stands
        handler.storeState("", new Bundle());
        Bundle music = new Bundle();
        music.putString("artist", "Nina");
        handler.storeState("OPEN_ARTIST", music);
        state = awaitState(handler, "OPEN_ARTIST");
        assertEquals("OPEN_ARTIST", state.getActionName());
        assertEquals("Nina", state.getBundle().getString("artist"));
        assertNull(state.getBundle().getString("title"));

        handler.clearStates();
        assertNull(handler.getLatestState());
    }
}
