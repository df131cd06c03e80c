package com.altarel.IMP.realtimes.engine;

/**
 * Callback for a finished seek of a media track.
 */
public interface InfoListener {
    void onSeekComplete(MediaProducerWrapper producer);
}
