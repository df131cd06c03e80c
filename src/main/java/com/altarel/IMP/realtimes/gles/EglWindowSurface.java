package com.altarel.IMP.realtimes.gles;

import android.view.Surface;

/**
 * EGL window surface bound to an Android Surface. The Surface is released only if the caller
 * handed over ownership.
 */
public class EglWindowSurface extends EglSurfaceBase {

    private Surface surface;
    private boolean ownsSurface;

    /**
     * Associates an EGL surface with the native window surface. Set releaseSurface to true
     * if you want the Surface released when releaseWindow() is called.
     *
     * @param surface Native window surface.
     */
    public EglWindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface, boolean validateSurfaceSize) {
        super(eglCore);
        // Throws if this object already holds an EGL surface.
        createWindowSurface(surface, validateSurfaceSize);
        this.surface = surface;
        ownsSurface = releaseSurface;
    }

    /**
     * Release the EGL surface and, if we own it, release the Surface.
     */
    public void releaseWindow() {
        // The EGL surface is released before the Surface it draws into. A repeat call skips the
        // Surface because it is set to null.
        releaseEgl();
        if (surface != null) {
            if (ownsSurface) {
                surface.release();
            }
            surface = null;
        }
    }
}
