/* Stand-in for the Samsung MultiScreen SDK (not served by any registry): talks to the stand-in TVs of standin.tv.StandInTv. */
package com.samsung.multiscreen;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import standin.tv.StandInTv;

/** Finds the Tizen TVs on the network; a() searching, b() start, c() stop. Callbacks on the main thread. */
public class Search {
    public interface OnServiceFoundListener {
        void a(Service service);
    }

    public interface OnServiceLostListener {
        void b(Service service);
    }

    public interface OnStartListener {
        void o_();
    }

    public interface OnStopListener {
        void p_();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnServiceFoundListener> found = new ArrayList<>();
    private final List<OnServiceLostListener> lost = new ArrayList<>();
    private final List<OnStartListener> started = new ArrayList<>();
    private final List<OnStopListener> stopped = new ArrayList<>();
    private boolean searching;

    Search() {
    }

    public boolean a() {
        return searching;
    }

    public void a(OnServiceFoundListener listener) {
        found.add(listener);
    }

    public void a(OnServiceLostListener listener) {
        lost.add(listener);
    }

    public void a(OnStartListener listener) {
        started.add(listener);
    }

    public void a(OnStopListener listener) {
        stopped.add(listener);
    }

    public void b() {
        searching = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                for (OnStartListener listener : started) {
                    listener.o_();
                }
                for (StandInTv tv : StandInTv.onNetwork(StandInTv.Kind.TIZEN)) {
                    if (!searching) {
                        return;
                    }
                    for (OnServiceFoundListener listener : found) {
                        listener.a(new Service(tv));
                    }
                }
            }
        });
    }

    public void c() {
        searching = false;
        main.post(new Runnable() {
            @Override
            public void run() {
                for (OnStopListener listener : stopped) {
                    listener.p_();
                }
            }
        });
    }
}
