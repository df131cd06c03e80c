/*
 * Receives playback changes: start, pause, stop, progress, size and recording progress.
 * EncoderController forwards start and progress to its EncodeCallback.
 */
package com.altarel.IMP.realtimes.engine;

/**
 * Callbacks for playback state changes
 */
public interface PlaybackListener {
    void onPlaybackStarted(boolean prepared);
    void onPlaybackStopped(boolean full);
    void onPlaybackPaused();
    void onPlaybackProgressUpdate(long cur, long total);
    void onPlaybackSizeUpdate(int w, int h);
    void onRecordingProgressUpdate(int progress);
}
