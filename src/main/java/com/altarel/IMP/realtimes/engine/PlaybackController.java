package com.altarel.IMP.realtimes.engine;

/**
 * An audio producer the composition engine drives alongside its visual tracks: the story's
 * background audio player or the narration recorder.
 */
public interface PlaybackController {
    void prepare();
    void start();
    void pause();
    void stop();
    void seekTo(int position);
    boolean isPlaying();
    void updatePosition(long renderPosition);
    void releaseReferences();
    void releaseAll();
    void setCompletionListener(CompletionListener listener);
    void setErrorListener(ErrorListener2 listener);
    void setPreparedListener(PreparedListener listener);
    void setSeekCompleteListener(InfoListener listener);
}
