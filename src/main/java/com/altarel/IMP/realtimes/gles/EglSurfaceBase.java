/*
 * Wraps one EGL surface, either an on-screen window or an off-screen pbuffer, created on a shared
 * EglCore, and caches its size. Only one surface may exist at a time: a create call throws until
 * releaseEgl() puts back EGL_NO_SURFACE and clears the cached size. Presentation time, swap
 * interval and buffer swaps are passed to the core for this surface. saveBitmap() reads pixels
 * back from the current surface, flips them upright, and either writes a JPEG or hands the bitmap
 * to a listener.
 */
package com.altarel.IMP.realtimes.gles;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;

import com.altarel.IMP.realtimes.engine.LastFrameListener;
import com.altarel.util.TagLogger;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class EglSurfaceBase {

    protected EglCore eglCore;
    /**
     * EGL_NO_SURFACE marks that no surface is held, which is what both create methods check for.
     */
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    /**
     * A value of -1 means the size is unknown, so the query methods ask EGL instead.
     */
    private int width = -1;
    private int height = -1;

    public EglCore getCore() {
        return eglCore;
    }

    protected EglSurfaceBase(EglCore eglCore) {
        this.eglCore = eglCore;
    }

    /**
     * Creates a window surface for the given native window object.
     */
    public void createWindowSurface(Object surface, boolean querySize) {
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }
        eglSurface = eglCore.createWindowSurface(surface);
        // With querySize false the size stays -1 and is fetched from EGL on every query.
        if (querySize) {
            width = eglCore.querySurface(eglSurface, EGL14.EGL_WIDTH);
            height = eglCore.querySurface(eglSurface, EGL14.EGL_HEIGHT);
        }
    }

    /**
     * Creates a off-screen surface.
     */
    public void createPbufferSurface(int width, int height) {
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }
        eglSurface = eglCore.createOffscreenSurface(width, height);
        this.width = width;
        this.height = height;
    }

    public int queryWidth() {
        if (this.width < 0)
            return eglCore.querySurface(eglSurface, EGL14.EGL_WIDTH);
        return this.width;
    }

    public int queryHeight() {
        if (this.height < 0)
            return eglCore.querySurface(eglSurface, EGL14.EGL_HEIGHT);
        return this.height;
    }

    /**
     * Releases the EGL surface and forgets the cached size.
     */
    public void releaseEgl() {
        eglCore.releaseSurface(eglSurface);
        eglSurface = EGL14.EGL_NO_SURFACE;

        // Resetting to -1 keeps a stale size from being reported for the next surface.
        height = width = -1;
    }

    /**
     * Sets presentation time stamp.
     */
    public void setPresentationTime(long nsecs) {
        eglCore.setPresentationTime(eglSurface, nsecs);
    }

    public void setSwapInterval(boolean allowSkip) {
        eglCore.setSwapInterval(eglSurface, allowSkip);
    }

    /**
     * Calls eglSwapBuffers.  Use this to "publish" the current frame.
     */
    public boolean swapBuffers() {
        boolean result = eglCore.swapBuffers(eglSurface);
        if (!result) {
            TagLogger.debug("RP-RT-Engine", "WARNING: swapBuffers() failed");
        }
        return result;
    }

    /**
     * Saves the EGL surface to a file, or hands it to a LastFrameListener.
     * <p>
     * Expects that this object's EGL surface is current.
     */
    public void saveBitmap(Object saveCriteria, int left, int top, int width, int height) throws IOException {

        // glReadPixels reads whatever surface is current, so this check keeps another surface from
        // being captured.
        if (!eglCore.isCurrent(eglSurface)) {
            throw new RuntimeException("Expected EGL context/surface is not current");
        }

        TagLogger.debug("RP-RT-Engine", "Saving bitmap from offX=" + left + " offY=" + top + " W=" + width + " H=" + height);

        // The buffer holds 4 bytes per RGBA pixel; for example, 640x480 needs 1,228,800 bytes.
        ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.position(0);
        GLES20.glReadPixels(left, top, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        EglCore.checkGlError("glReadPixels");
        buf.rewind();

        BufferedOutputStream bos = null;

        try {

            // A new Matrix is the identity, so setting only the Y scale to -1 mirrors the image
            // vertically. This is needed because GL returns rows bottom-up.
            Matrix matrix = new Matrix();
            float[] mFlip = new float[9];
            matrix.getValues(mFlip);
            mFlip[Matrix.MSCALE_Y] = -1;

            matrix.setValues(mFlip);

            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bmp.copyPixelsFromBuffer(buf);

            // The filtered copy becomes the upright bitmap, and only that copy is saved or
            // delivered.
            bmp = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);

            if (saveCriteria instanceof String) {
                bos = new BufferedOutputStream(new FileOutputStream((String)saveCriteria));
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, bos);
            }
            // A listener must finish with the bitmap or copy it inside the callback, because the
            // bitmap is recycled right after.
            if (saveCriteria instanceof LastFrameListener) {
                ((LastFrameListener)saveCriteria).onLastFrameSaved(bmp);
            }

            bmp.recycle();
        } finally {
            // The finally block closes the file even if compress() throws.
            if (bos != null) bos.close();
        }
        TagLogger.debug("RP-RT-Engine", "Saved " + width + "x" + height + " frame as '" + ((saveCriteria instanceof String) ? saveCriteria : "bitmap") + "'");
    }
}
