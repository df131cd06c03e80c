package com.altarel.IMP.realtimes.engine;

/**
 * A producer of timed output (video frames, audio samples) that waits until the consumer has
 * taken its current output before producing the next.
 */
public interface MediaSource {
    /**
     * Signals that the current output was consumed; timestampUs is when the next one is due.
     */
    void onOutputConsumed(long timestampUs);
}
