package com.altarel.IMP.realtimes.engine;

/**
 * The controls shared by the composition engines and the visual extractors they drive.
 */
public interface PlayerLifecycle {
    void prepare();
    void start();
    void pause();
    void stop();
    void seek(int positionMs);
    boolean isRunning();
    void release();
    void setErrorListener(ErrorListener2 listener);
    void setPreparedListener(PreparedListener listener);
    void setFrameListener(CompletionListener listener);
    void setCompletionListener(InfoListener listener);

    /**
     * Drops the reference to the hosting activity. Producers that hold none keep this default.
     */
    default void detachActivity() {
    }
}
