package com.altarel.IMP.realtimes.engine;

/**
 * Callback for prepare completion
 */
public interface PreparedListener {
    /**
     * EncoderController starts the encoder on every call, whatever initialPrepare is.
     */
    void onPrepared(MediaProducerWrapper producer, boolean initialPrepare);
}
