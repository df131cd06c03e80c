package com.altarel.IMP.realtimes.engine;

import android.graphics.Bitmap;

/**
 * Callback for getting the last rendered frame bitmap
 */
public interface LastFrameListener {
    /**
     * Receives the bitmap of the last rendered frame.
     */
    void onLastFrameSaved(Bitmap bitmap);
}
