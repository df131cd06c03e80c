package com.altarel.IMP.realtimes.engine;

/**
 * Callback for errors of a media producer
 */
public interface ErrorListener2 {
    /**
     * Return true when handled. EncoderController always returns true here.
     */
    boolean onError(MediaProducerWrapper producer, int what, long extra);
}
