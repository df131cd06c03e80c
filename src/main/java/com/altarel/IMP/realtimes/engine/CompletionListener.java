package com.altarel.IMP.realtimes.engine;

/**
 * Callback for completion event of the media track
 */
public interface CompletionListener {
    /**
     * EncoderController casts producer.getProducer() to CompositionEncoder here.
     */
    void onCompletion(MediaProducerWrapper producer);
}
