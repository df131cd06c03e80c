/* Stand-in for the Samsung MultiScreen SDK (not served by any registry): talks to the stand-in TVs of standin.tv.StandInTv. */
package com.samsung.multiscreen;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import standin.tv.StandInTv;

/** Finds the Tizen TVs on the network. Callbacks on the main thread. */
public class Search {
    public interface OnServiceFoundListener {
        void onFound(Service service);
    }

    public interface OnServiceLostListener {
        void onLost(Service service);
    }

    public interface OnStartListener {
        void onStart();
    }

    public interface OnStopListener {
        void onStop();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnServiceFoundListener> found = new ArrayList<>();
    private final List<OnServiceLostListener> lost = new ArrayList<>();
    private final List<OnStartListener> started = new ArrayList<>();
    private final List<OnStopListener> stopped = new ArrayList<>();
    private boolean searching;

    Search() {
    }

    public boolean isSearching() {
        return searching;
    }

    public void setOnServiceFoundListener(OnServiceFoundListener listener) {
        found.add(listener);
    }

    public void setOnServiceLostListener(OnServiceLostListener listener) {
        lost.add(listener);
    }

    public void setOnStartListener(OnStartListener listener) {
        started.add(listener);
    }

    public void setOnStopListener(OnStopListener listener) {
        stopped.add(listener);
    }

    public void start() {
        searching = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                for (OnStartListener listener : started) {
                    listener.onStart();
                }
                for (StandInTv tv : StandInTv.onNetwork(StandInTv.Kind.TIZEN)) {
                    if (!searching) {
                        return;
                    }
                    for (OnServiceFoundListener listener : found) {
                        listener.onFound(new Service(tv));
                    }
                }
            }
        });
    }

    public void stop() {
        searching = false;
        main.post(new Runnable() {
            @Override
            public void run() {
                for (OnStopListener listener : stopped) {
                    listener.onStop();
                }
            }
        });
    }
}
