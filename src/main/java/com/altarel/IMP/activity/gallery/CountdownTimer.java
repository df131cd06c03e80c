package com.altarel.IMP.activity.gallery;

import android.os.Handler;

/**
 * Utility class in a way to perform timed actions and handle ticks during the time frame.
 * Works with a predefined time frame and a tick interval, and reports the tick events to an
 * {@link com.altarel.IMP.activity.gallery.CountdownTimer.TickHandler} instance set through the
 * constructor.
 */
public class CountdownTimer {

    /**
     * The tick handler that the timer uses to notify its caller about ticks and other events.
     */
    private TickHandler mTickHandler;

    /**
     * The handler used for posting actions to the main thread.
     */
    private Handler mHandler;

    /**
     * The actual runnable that is handled.
     */
    private TickRunnable mTickRunnable;

    /**
     * Simple interface implemented by classes that are interested in handling the ticks.
     */
    interface TickHandler {
        /**
         * Called every time a new tick has passed.
         *
         * @param ticksLeft the number of ticks left until the countdown is reached.
         */
        void onTick(long ticksLeft);

        /**
         * Called whenever the timer has counted to zero.
         */
        void onCountdown();
    }

    /**
     * Constructor for the CountdownTimer class.
     *
     * @param mTimeOut the time frame to be used to count down.
     * @param mTickInterval the time interval at which the class reports back to its tick handler.
     * @param handler the tick handler to be set.
     */
    public CountdownTimer(long mTimeOut, long mTickInterval, CountdownTimer.TickHandler handler) {
        mTickHandler = handler;
        // The Handler binds to the calling thread's Looper, so construct the timer on a thread
        // that has one, normally the main thread.
        mHandler = new Handler();
        mTickRunnable = new TickRunnable(mTimeOut, mTickInterval);
    }

    /**
     * Performs the following cleanup tasks to the current class instance:
     * - nullifies its tick handler and related runnable to allow the garbage collector to make its part of the job;
     * - removes any pending action added to the Handler in order to avoid leaking the instance;
     * - sets the handler to null.
     */
    public void doCleanup() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
            mTickHandler = null;
            mTickRunnable = null;
        }
    }

    /**
     * Requests the tick runnable to pause its operations if it has been set.
     */
    public void pause() {
        if (mTickRunnable != null) {
            mTickRunnable.pause();
        }
    }

    /**
     * Requests the tick runnable to resume its operations if it has been set.
     */
    public void resume() {
        if (mTickRunnable != null) {
            mTickRunnable.resume();
        }
    }

    /**
     * Starts the countdown timer task.
     */
    public void start() {
        // This posts the first run immediately, so the first onTick comes without delay. It must
        // not be called after doCleanup or after the countdown, because mHandler is then null.
        mHandler.post(mTickRunnable);
    }

    /**
     * Work horse runnable class that takes a time interval and a tick interval and notifies the tick handler
     * instance about every interval that passes until the time out value has been reached.
     */
    private class TickRunnable implements Runnable {

        /**
         * The time out value (in milliseconds).
         */
        private long mTimeOut;

        /**
         * The tick interval at which the ticker should report to the handler instance.
         */
        private long mTickInterval;

        /**
         * Constructor. Initializes the action's properties with the parameter values.
         *
         * @param mTimeOut the time frame after which the countdown is reached.
         * @param mTickInterval the tick interval at which the action will report to the tick handler instance.
         */
        public TickRunnable(long mTimeOut, long mTickInterval) {
            this.mTimeOut = mTimeOut;
            this.mTickInterval = mTickInterval;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            // Number of ticks left in the remaining time frame.
            long ticksLeft = mTimeOut / mTickInterval;

            // The value is clamped so later runs see 0 ticks and not a negative count.
            mTimeOut = Math.max(0, mTimeOut - mTickInterval);

            if (ticksLeft != 0) {
                // Need to tick..
                mTickHandler.onTick(ticksLeft);
                mHandler.postDelayed(this, mTickInterval);
            } else {
                // It's countdown time.. bye bye
                mTickHandler.onCountdown();
                // After this the timer cannot be restarted. pause and resume become no-ops.
                doCleanup();
            }
        }

        /**
         * Pauses any pending ticking work.
         */
        public void pause() {
            if (mHandler != null) {
                // This clears every pending tick, since the handler belongs only to this timer.
                mHandler.removeCallbacksAndMessages(null);
            }
        }

        /**
         * Resumes any paused ticking work.
         */
        public void resume() {
            if (mHandler != null) {
                // The next tick waits a full interval, not the part that was left. Call this only
                // after pause, or a second chain of ticks runs alongside the first.
                mHandler.postDelayed(this, mTickInterval);
            }
        }
    }
}
