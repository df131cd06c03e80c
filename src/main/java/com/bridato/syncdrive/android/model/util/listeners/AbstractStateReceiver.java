/*
 * Base for broadcast receivers that hold a piece of system state and pass it on to registered
 * listeners. Adding, removing and notifying listeners are all posted to a Handler on the looper
 * given at construction. They therefore run one at a time, in posting order, on that looper's
 * thread, and the listener list is touched only there. Subclasses update their state in onReceive,
 * call callListeners with a command and an extra, and map those in notifyListener;
 * notifyInitialState gives a newly added listener the current state.
 */
package com.bridato.syncdrive.android.model.util.listeners;

import android.content.BroadcastReceiver;
import android.os.Handler;
import android.os.Looper;

import com.bridato.syncdrive.android.model.util.ExclusiveList;
import com.minonia.android.util.Log;

public abstract class AbstractStateReceiver extends BroadcastReceiver {

    public interface StateListener {

        public boolean isListening();
    }

    protected final Log log;
    private final Handler handler;
    /**
     * Read and written only inside runnables posted to handler.
     */
    private ExclusiveList<StateListener> listeners = new ExclusiveList<>();

    public AbstractStateReceiver(Log log, Looper looper) {
        this.log = log;
        this.handler = new Handler(looper);
    }

    public final void removeListener(final StateListener listener) {
        if (listener != null) {
            // Removal is posted rather than done directly, so notifications already queued still
            // run first, and the listener can be called after this method returns.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    log.verboseFormat("AbstractStateReceiver", "%s.removeListener(%s)",
                            AbstractStateReceiver.this.getClass().getSimpleName(), listener.getClass().getSimpleName());

                    listeners.remove(listener);
                }
            });
        }
    }

    public final void addListener(final StateListener listener) {
        if (listener != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    log.verboseFormat("AbstractStateReceiver", "%s.addListener(%s)",
                            AbstractStateReceiver.this.getClass().getSimpleName(), listener.getClass().getSimpleName());
                    // A null result from add ends the runnable here, with no initial notification.
                    if (listeners.add(listener) == null) {
                        return;
                    }

                    // The initial state is read when this runnable runs, not when addListener was
                    // called.
                    if (listener.isListening()) {
                        notifyInitialState(listener);
                    } else {
                        log.verboseFormat("AbstractStateReceiver",
                                "%s.addListener(%s): Listener is not listening",
                                AbstractStateReceiver.this.getClass().getSimpleName(), listener.getClass().getSimpleName());
                    }
                }
            });
        }
    }

    protected final void callListeners(final Object command, final Object extra) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                // command and extra are fixed when this is posted, while isListening is checked
                // for each listener at delivery. Listeners that are not listening stay registered
                // but are skipped.
                for (ExclusiveList.Item<StateListener> item = listeners.getFirst(); item != null; item = item.getNext()) {
                    if (item.getValue().isListening()) {
                        log.verboseFormat("AbstractStateReceiver",
                                "%s.callListener(%s, %s, %s)",
                                AbstractStateReceiver.this.getClass().getSimpleName(),
                                item.getValue().getClass().getSimpleName(), command, extra);
                        notifyListener(item.getValue(), command, extra);
                    }
                }
            }
        });
    }

    protected abstract void notifyListener(StateListener listener, Object command, Object extra);

    protected abstract void notifyInitialState(StateListener listener);
}
