package start;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the device's display and GL driver (EGL and OpenGL ES), part of the host: a renderer is not
 * rebuilt here. A SurfaceView gets a surface once it is attached to a window, as the system's compositor
 * gives one, and tells its holder's callbacks; EGL makes displays, contexts and surfaces on it and answers
 * its queries with the surface's size; GL calls draw nothing. Robolectric's own EGL shadow makes the
 * handles; this adds the calls it lacks. Used by the start and the tests with {@code @Config(shadows =
 * {GlStandIn.SurfaceViewStandIn.class, GlStandIn.EglStandIn.class, GlStandIn.EglExtStandIn.class})}.
 */
public final class GlStandIn {

    private GlStandIn() {
    }

    /** The surface view's window surface: made when the view is attached, its size the view's. */
    @Implements(SurfaceView.class)
    public static class SurfaceViewStandIn extends ShadowSurfaceView {
        @RealObject
        private SurfaceView view;
        private final Holder holder = new Holder();

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Implementation
        @Override
        protected void onAttachedToWindow() {
            // the display's frames come at its vsync as the clock advances, not all at once
            ShadowChoreographer.setPaused(true);
            holder.surface = new Surface(new SurfaceTexture(0));
            for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
                callback.surfaceCreated(holder);
            }
            view.post(() -> holder.emitSurfaceChanged(android.graphics.PixelFormat.RGBA_8888,
                    Math.max(1, view.getWidth()), Math.max(1, view.getHeight())));
        }

        static class Holder extends FakeSurfaceHolder {
            Surface surface;

            @Override
            public Surface getSurface() {
                return surface;
            }
        }
    }

    /** The EGL calls Robolectric's shadow lacks: the surfaces answer a fixed 1x1 size; nothing is drawn. */
    @Implements(EGL14.class)
    public static class EglStandIn extends ShadowEGL14 {
        @Implementation
        protected static boolean eglSwapInterval(EGLDisplay display, int interval) {
            return true;
        }

        @Implementation
        protected static boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value, int offset) {
            value[offset] = 1;
            return true;
        }

        @Implementation
        protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
            return true;
        }
    }

    @Implements(EGLExt.class)
    public static class EglExtStandIn {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long nsecs) {
            return true;
        }
    }
}
