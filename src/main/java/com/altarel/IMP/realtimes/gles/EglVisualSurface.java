package com.altarel.IMP.realtimes.gles;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Build;

import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.compositor.PhotoTrackSection;
import com.altarel.IMP.realtimes.compositor.TransitionTrack;
import com.altarel.IMP.realtimes.compositor.TransitionTrackSection;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.engine.CompositionEngine;
import com.altarel.IMP.realtimes.engine.CompositionPlayer;
import com.altarel.IMP.realtimes.engine.CompositionThread;
import com.altarel.IMP.realtimes.engine.PhotoAnimation;
import com.altarel.IMP.realtimes.engine.PhotoExtractor;
import com.altarel.IMP.realtimes.engine.PhotoExtractor.Scaling;
import com.altarel.IMP.realtimes.engine.VideoEncoderThread;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.TagLogger;

/**
 * Renders one frame from up to two visual track sections (left and right) into an EGL surface,
 * either for on-screen playback or as encoder input. Each side has its own SurfaceTexture for
 * video, its own 2D texture for photos, its own PhotoAnimation and a cached Viewport that is
 * recomputed only after invalidate().
 */
public class EglVisualSurface {

    int width; // Used to scale current video frame
    int height;

    private VideoEncoderThread frameSource; // or null
    private EglSurfaceBase eglSurface; // EglSurfaceBase or EglWindowSurface

    private boolean isEncoderOutput; // Is EglVisualSurface used for encoder output?

    private MpRenderer renderer;

    private PhotoAnimation leftAnimation;
    private PhotoAnimation rightAnimation;

    private SurfaceTexture leftSurfaceTexture; // Wrappers for MP native decoder textures
    private SurfaceTexture rightSurfaceTexture;

    private int leftSurfaceTextureId; // ExternalOES native decoder textures
    private int rightSurfaceTextureId;

    private int leftTextureId; // Texture2D for software-rendered photos
    private int rightTextureId;

    private CompositionThread.SectionUpdate currentFrameInfo; // Last used frame info - used in saveFrame() hack
    private long nextFrameTime; // Keeps time of current timeline section end

    private TransitionTrack timeline; // Used to correctly animate GL-based transitions
    private TransitionTrackSection currentFrame;

    private long leftFrameCount;
    private long rightFrameCount;

    private int watermarkTexture = -1;

    private Scaling scaling = Scaling.aspectFit; // Might be changed by UI client, or internally (due to rotation for example)

    private boolean autoScalingSuppressed; // UI aspectFill/aspectFit toggle
    private AutoScaling autoScaling = AutoScaling.none; // Auto aspectFill for portrait mode

    private boolean scalingReduced; // AspectFill -> AspectFit

    private float fitScale; // USED FOR RESIZE IN STATIC ASPECTS (w->h or w->h->w)
    private float fillScale = 1.0f;
    private float animationScale = 1.0f; // USED FOR RESIZE WHILE PLAYING

    private long fadeInStart; // Used to schedule Auto-Fit animation
    private long fadeInEnd;
    private long fadeOutStart;
    private long fadeOutEnd;

    private int offsetX = 0; // Overlays used to add UI elements, such as photo caption.
    private int offsetY = 0; // This offset can be used to shift photo rendering to account for overlay height.

    private int viewportWidth = -1; // Maximum viewport dimensions reported by OpenGL
    private int viewportHeight = -1;

    private float zoom = 1.0f; // Zoom level specified by UI

    private Viewport leftViewport = new Viewport();
    private Viewport rightViewport = new Viewport();
    private Viewport watermarkViewport;

    private ViewportListener listener;

    /**
     * Allocate VisualSurface
     *
     * @param eglSurface EglSurfaceBase that uses same core as parent
     */
    public EglVisualSurface(EglWindowSurface eglSurface, int width, int height, TransitionTrack timeline,
            HelixVideoTranscoder.Profile targetProfile, ViewportListener listener) {

        this.eglSurface = eglSurface;
        this.isEncoderOutput = false;
        this.listener = listener;

        configure(width, height, timeline, targetProfile);
    }

    /**
     * It is assumed the VisualSurfaceFC will be used to feed the encoder.
     * Therefore calling swapbuffers() will send color buffer to encoder's input surface.
     *
     * @param frameSource Encoder thread
     */
    public EglVisualSurface(EglWindowSurface eglSurface, VideoEncoderThread frameSource, int width, int height,
            TransitionTrack timeline, HelixVideoTranscoder.Profile targetProfile) {

        this.eglSurface = eglSurface;
        this.frameSource = frameSource;
        this.isEncoderOutput = true;
        this.listener = null;

        configure(width, height, timeline, targetProfile);
    }

    private void configure(int width, int height, TransitionTrack timeline, HelixVideoTranscoder.Profile targetProfile) {

        this.width = width;
        this.height = height;
        this.timeline = timeline;

        // Start at timestamp 0. drawFrame asks the timeline again only once a timestamp reaches
        // nextFrameTime.
        currentFrame = timeline.getTransitionAt(0);
        nextFrameTime = timeline.findNextBoundary(0);

        leftAnimation = new PhotoAnimation(targetProfile.getWidth(), targetProfile.getHeight());
        rightAnimation = new PhotoAnimation(targetProfile.getWidth(), targetProfile.getHeight());

        // Maps the animation area, which is sized from the target profile, into the output size
        // using the current scaling (aspectFit at construction).
        fitScale = PhotoExtractor.computeScale(this.scaling, leftAnimation.getWidth(), leftAnimation.getHeight(), this.width, this.height);

        this.autoScalingSuppressed = false;
        this.scalingReduced = false;
        // Must run after the animations exist, because it reads leftAnimation's size.
        updateFitScale();

        // Source colour is added unscaled and the destination is scaled by one minus source alpha,
        // which is premultiplied-alpha blending.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Update output surface resolution and scaling mode.
     * Scaling mode might be overidden by current rotation state...
     *
     * @param targetScaling Desired out scaling mode
     * @param width         Output texture width
     * @param height        Output texture height
     * @param offsetX       Horizontal offset of the rendered area
     * @param offsetY       Vertical offset of the rendered area
     * @param zoom          Current zoom level set in user interface
     * @return The scaling mode actually in effect, which may differ from the requested one.
     */
    public Scaling updateScaling(Scaling targetScaling, int width, int height, int offsetX, int offsetY, float zoom) {
        this.width = width;
        this.height = height;
        this.scaling = targetScaling;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.zoom = zoom;

        // Any explicit scaling update cancels a manual toggle made in portrait.
        autoScalingSuppressed = false;

        // In portrait with auto-scaling on, a requested aspectFill is lowered to aspectFit.
        // scalingReduced records this so that a later landscape update can restore it. A square
        // size (width == height) triggers neither branch.
        if (width < height && autoScaling != AutoScaling.none && scaling == Scaling.aspectFill) {
            TagLogger.debug("RP-RT-Engine", "VSFC: Reducing scaling to AspectFit since AutoScaling is on and device rotated to portrait");
            scaling = Scaling.aspectFit;
            scalingReduced = true;
        }
        // This restores aspectFill even when the caller passed aspectFit, as long as an earlier
        // portrait update reduced it.
        if (width > height && autoScaling != AutoScaling.none && scalingReduced) {
            TagLogger.debug("RP-RT-Engine", "VSFC: Scaling back to AspectFill since AutoScaling is on and device rotated to landscape");
            scaling = Scaling.aspectFill;
            scalingReduced = false;
        }

        // fitScale follows the effective mode. updateFitScale recomputes the auto-fill ratio for
        // the new output size.
        fitScale = PhotoExtractor.computeScale(scaling, leftAnimation.getWidth(), leftAnimation.getHeight(), this.width, this.height);
        updateFitScale();

        // Forces computeViewport on the next draw of each side.
        leftViewport.invalidate();
        rightViewport.invalidate();

        return scaling;
    }

    /**
     * Toggle scaling mode between fit and fill.
     * If Auto-Fill is on for this track, prevent automatic resize.
     *
     * @return Current scaling mode
     */
    public Scaling toggleScaling() {

        // In portrait with auto-scaling active, the first toggle disables the auto zoom so that
        // the manual choice holds. The suppression lasts until the next updateScaling.
        if (autoScaling != AutoScaling.none && !autoScalingSuppressed && height > width) {
            TagLogger.info("RP-RT-Engine", "VSFC: Toggle Scaling Mode - suppresing autoScaling");
            autoScalingSuppressed = true;
        }

        // When auto-scaling is on and not suppressed (landscape, for example), the mode is left
        // unchanged and only fitScale is recomputed.
        if (autoScalingSuppressed || autoScaling == AutoScaling.none) {
            if (scaling == Scaling.aspectFill) {
                TagLogger.info("RP-RT-Engine", "VSFC: Toggle Scaling Mode - going to aspectFill");
                scaling = Scaling.aspectFit;
            } else if (scaling == Scaling.aspectFit) {
                TagLogger.info("RP-RT-Engine", "VSFC: Toggle Scaling Mode - going to aspectFit");
                scaling = Scaling.aspectFill;
            } else {
                TagLogger.error("RP-RT-Engine", "VSFC: Error toggling scaling mode - not sure what to do");
            }
        }

        // fillScale is not recomputed here. It depends only on sizes and autoScaling, and a toggle
        // changes neither.
        fitScale = PhotoExtractor.computeScale(scaling, leftAnimation.getWidth(), leftAnimation.getHeight(), this.width, this.height);

        leftViewport.invalidate();
        rightViewport.invalidate();

        return scaling;
    }

    /**
     * Stores fillScale as a ratio over the aspectFit scale, so that animationScale can be
     * multiplied on top of a fit-based layout. For example, a fit scale of 0.5 and a target scale
     * of 1.0 give fillScale 2.0.
     */
    private void updateFitScale() {

        float fitScale = PhotoExtractor.computeScale(Scaling.aspectFit, leftAnimation.getWidth(), leftAnimation.getHeight(), this.width, this.height);
        float fillScale = fitScale;

        // With none, fillScale stays equal to fitScale, so the ratio is 1.0 and no auto zoom
        // happens.
        switch (autoScaling) {
            case aspectFill43Box: {
                int h = leftAnimation.getHeight();
                // Width of a 4:3 box at the animation height, truncated. A height of 1080 gives
                // 1440.
                int virtualWidth = (int) (4.0f * h / 3.0f);
                fillScale = PhotoExtractor.computeScale(Scaling.aspectFit, virtualWidth, h, this.width, this.height);
                break;
            }
            case aspectFillScreen: {
                fillScale = PhotoExtractor.computeScale(Scaling.aspectFill, leftAnimation.getWidth(), leftAnimation.getHeight(), this.width, this.height);
                break;
            }
        }

        this.fillScale = fillScale / fitScale;
    }

    public void applyFilter(RealTimesFilter filter) {

        // Holds the same lock as drawFrame, so the renderer's filter never changes in the middle
        // of a frame. setRenderer must have been called first.
        synchronized (CompositionEngine.instanceLock) {
            eglSurface.setSwapInterval(false);
            renderer.setFilter(filter);
        }
    }

    public void applyTransition(RealTimesTransition transition) {

        // Holds the same lock as drawFrame, so the renderer's transition never changes in the
        // middle of a frame.
        synchronized (CompositionEngine.instanceLock) {
            eglSurface.setSwapInterval(false);
            renderer.setTransition(transition);
        }
    }

    /**
     * Set when to start scale animation.
     *
     * @param inTime  Center of the zoom in animation
     * @param outTime Center of the zoom out animation
     */
    public void setAutoScaling(AutoScaling mode, long inTime, long outTime) {
        // AutoFill mode
        this.autoScaling = mode;
        // Update the fill scale for the new mode
        updateFitScale();

        // Fade in part
        this.fadeInStart = inTime - 500;
        // The window is 1000 wide and centred on inTime: inTime 5000 gives 4500 to 5500.
        // Timestamps are in milliseconds, because drawFrame multiplies them by 1,000,000 for the
        // nanosecond presentation time.
        this.fadeInEnd = this.fadeInStart + 1000;
        // Fade out part
        this.fadeOutStart = outTime - 500;
        // Same 1000 ms window, centred on outTime.
        this.fadeOutEnd = this.fadeOutStart + 1000;
    }

    public void setLeftTexture(int textureId) { this.leftTextureId = textureId; }

    public void setRightTexture(int textureId) { this.rightTextureId = textureId; }

    public void setWatermarkTexture(int textureId) { this.watermarkTexture = textureId; }

    /**
     * Allocates both OES texture ids. createSurfaceTextures wraps these ids, so it must be called
     * after this method.
     */
    public void setRenderer(MpRenderer renderer) {
        this.renderer = renderer;
        this.leftSurfaceTextureId = renderer.createOesTexture();
        this.rightSurfaceTextureId = renderer.createOesTexture();
    }

    /**
     * Requires setRenderer first. Before that, both texture ids are still 0.
     */
    public void createSurfaceTextures() {
        leftSurfaceTexture = new SurfaceTexture(leftSurfaceTextureId);
        rightSurfaceTexture = new SurfaceTexture(rightSurfaceTextureId);
    }

    /**
     * The watermark is unloaded once and reset to -1. The surface textures are released
     * unconditionally and then set to null, so createSurfaceTextures must have run and this method
     * must be called only once.
     */
    public void release() {

        if (watermarkTexture != -1) {
            TagLogger.debug("RP-RT-Engine", "Unloading watermark texture");
            PhotoExtractor.unloadTexture(watermarkTexture);
            watermarkTexture = -1;
        }

        leftSurfaceTexture.release();
        rightSurfaceTexture.release();

        leftSurfaceTexture = null;
        rightSurfaceTexture = null;

        TagLogger.debug("RP-RT-Engine", "EglVisualSurface released");
    }

    @SuppressWarnings("unused") public SurfaceTexture getLeftSurfaceTexture() { return leftSurfaceTexture; }

    @SuppressWarnings("unused") public SurfaceTexture getRightSurfaceTexture() { return rightSurfaceTexture; }

    /**
     * Just draw last rendered frame with updated proportions and save result as Bitmap.
     * To avoid current color buffer corruption create an offscreen eglSurface.
     *
     * @param saveCriteria Either name of file to save, or LastFrameListener to receive the saved bitmap.
     */
    public void saveFrame(Object saveCriteria) {

        // Holds the OS release string, which is compared with version numbers below.
        String deviceId = Build.VERSION.RELEASE;
        String deviceModel = Build.MODEL;

        // Reading frames does not work on these devices
        if (("6.0".equals(deviceId) & "Nexus 5".equals(deviceModel)) ||
                ("5.1.1".equals(deviceId) & "HWT31".equals(deviceModel))) {
            TagLogger.error("RP-RT-Engine", "Ignoring saveFrame request as it does not work on Nexus5/6.0");
            return;
        }

        // Nothing has been drawn yet. A timestamp of 0 is also treated as no frame.
        if (currentFrameInfo == null || currentFrameInfo.timestamp == 0) {
            return;
        }

        // Keeps the live surface so that it can be swapped back in after the offscreen render.
        EglSurfaceBase encoderEgl = eglSurface;

        // With scaleToW true, redrawFrames lays out against the animation size, which matches the
        // pbuffer. Cached viewports must therefore be rebuilt.
        leftViewport.invalidate();
        rightViewport.invalidate();

        // We need a new offscreen EGL surface for playback output
        if (!isEncoderOutput) {
            // The offscreen buffer is the animation size, which is the same area saveBitmap reads
            // below.
            eglSurface = new EglSurfaceBase(eglSurface.getCore());
            eglSurface.createPbufferSurface(leftAnimation.getWidth(), leftAnimation.getHeight());

            // deviceControlled true clears the surface through drawBlank before replaying the last
            // frame.
            redrawFrames(true, true);
        }

        eglSurface.setSwapInterval(false);

        try {
            eglSurface.saveBitmap(saveCriteria, 0, 0, leftAnimation.getWidth(), leftAnimation.getHeight());
        } catch (Throwable th) {
            TagLogger.error("RP-RT-Engine", "VSFC: Error saving thumbnail to file: " + ((saveCriteria instanceof String) ? saveCriteria : "bitmap"));
            th.printStackTrace();
        }

        if (!isEncoderOutput) {
            // Releases the offscreen surface and restores the live surface for the following
            // on-screen frames.
            eglSurface.releaseEgl();
            eglSurface = encoderEgl;
        }

        // Drops the animation-size layout so that the next on-screen draw recomputes viewports for
        // the display size.
        leftViewport.invalidate();
        rightViewport.invalidate();
    }

    /**
     * Compute and return suggested viewport.
     * viewport width and height = viewport for fit-aspect section of photo size in background
     * viewportOffset = position of viewport of that size in center of the output area
     * ratioW ratioH = viewport:background ratio to recompute position delta in animations...
     *
     * @param section  Drawn section
     * @param isLeft   Is this right or left animation object
     * @param scaleToW Animate full width or section size
     * @param scaleToH Fill instead of fit the section into the animation area
     * @param animation PhotoAnimation instance
     */
    private Viewport computeViewport(VisualTrackSection section, boolean isLeft, boolean scaleToW, boolean scaleToH, PhotoAnimation animation) {


        // Photos with a valid size are filled. Everything else is fitted.
        Scaling sectionFitScale = scaleToH ? Scaling.aspectFill : Scaling.aspectFit;
        float sectionScale = PhotoExtractor.computeScale(sectionFitScale, section.getWidth(), section.getHeight(), animation.getWidth(), animation.getHeight());

        // scaleToW keeps the section at its own pixel size.
        if (scaleToW) {
            sectionScale = 1.0f;
        } else {
            // UI zoom times the auto-fill animation times the base fit. For example, 0.5 fit with
            // zoom 2 and animationScale 1 gives 1.0.
            sectionScale *= zoom * animationScale * fitScale;
        }

        int viewportWidth = (int) (section.getWidth() * sectionScale);
        int viewportHeight = (int) (section.getHeight() * sectionScale);

        float scaleX = 1.0f;
        float scaleY = 1.0f;

        // Clamps to the GL maximum viewport and keeps the overflow as a scale for drawTexture2D.
        // Width 3000 with a maximum of 2048 gives a viewport of 2048 and scaleX of about 1.465.
        // queryViewport must have run first, which drawFrame ensures.
        if (viewportWidth > this.viewportWidth) {
            scaleX = (float) viewportWidth / this.viewportWidth;
            viewportWidth = this.viewportWidth;
        }

        if (viewportHeight > this.viewportHeight) {
            scaleY = (float) viewportHeight / this.viewportHeight;
            viewportHeight = this.viewportHeight;
        }

        int viewportX;
        int viewportY;
        // Centres within the output area, shifted by the overlay offset. Width 1080 with a
        // viewport of 800 gives x = offsetX + 140. scaleToW centres within the animation area
        // instead.
        if (!scaleToW) {
            viewportX = offsetX + (width - viewportWidth) / 2;
            viewportY = offsetY + (height - viewportHeight) / 2;
        } else {
            viewportX = offsetX + (animation.getWidth() - viewportWidth) / 2;
            viewportY = offsetY + (animation.getHeight() - viewportHeight) / 2;
        }

        Viewport viewport;
        if (isLeft) {
            // Ratios are output size over viewport size, for example 1080 / 800 = 1.35. The
            // animation uses them to convert position deltas.
            leftViewport.set(section, viewportX, viewportY, viewportWidth, viewportHeight,
                    scaleX, scaleY, (float)width / viewportWidth, (float)height / viewportHeight);
            // Scale is already included in viewport - don't repeat it in photo animation
            leftAnimation.resetScale();

            // The listener is told every time either side's viewport is rebuilt.
            notifyViewports();
            viewport = leftViewport;
        } else {
            rightViewport.set(section, viewportX, viewportY, viewportWidth, viewportHeight,
                    scaleX, scaleY, (float)width / viewportWidth, (float)height / viewportHeight);
            // Scale is already included in viewport - don't repeat it in photo animation
            rightAnimation.resetScale();

            notifyViewports();
            viewport = rightViewport;
        }
        return viewport;
    }

    /**
     * Draw section on left or right side.
     *
     * @param leftSide  Which side it is
     * @param updateTex Should call updateSurfaceTexture(), pay attention to
     *                  fact that (!updateTex && section == null) is legit case
     * @param topLayer  If both sections are valid, which is on top
     * @param section   Video or graphic section
     * @param timestamp Current timestamp
     * @param alpha     Alpha value (typical: 0.0 -- totally transparent, 0.5 -- mix, 1.0 -- totally opaque)
     * @param scaleToW  Used to determine proper scaling mode (aspectFit->aspectFill transition when turning phone)
     */
    private void drawSection(boolean leftSide, boolean updateTex, boolean topLayer,
                             VisualTrackSection section, long timestamp, float alpha, boolean scaleToW, int variant) {

        SurfaceTexture surfaceTexture = leftSide ? leftSurfaceTexture : rightSurfaceTexture;
        int surfaceTextureId = leftSide ? leftSurfaceTextureId : rightSurfaceTextureId;
        int textureId = leftSide ? leftTextureId : rightTextureId;
        PhotoAnimation animation = leftSide ? leftAnimation : rightAnimation ;
        Viewport viewport = leftSide ? leftViewport : rightViewport;

        PhotoTrackSection photoSection = null;

        // updateTex implies a non-null section, because isVideo is called on it. Latching the next
        // decoder frame happens before any drawing.
        if (updateTex) {
            updateSurfaceTexture(leftSide, section.isVideo());
        }

        if(!updateTex && section == null) {
            TagLogger.debug("RP-RT-Engine", "VSFC: Trying to draw unloaded TrackSection. Skipping.");
            return;
        }

        boolean isPhotoDar = false;
        // A new photo restarts its animation and forces a new layout.
        if (section.isPhoto()) {
            photoSection = (PhotoTrackSection)section;
            if (!animation.isPhoto(photoSection)) {
                animation.start(photoSection);
                viewport.invalidate();
            }
            isPhotoDar = photoSection.isSizeValid();
        } else {
            // For video, a different section object (compared by reference) forces a new layout.
            if (viewport.section != section) {
                viewport.invalidate();
            }
        }

        if (!viewport.valid) {
            viewport = computeViewport(section, leftSide, scaleToW, isPhotoDar, animation);
        }

        // Each side sets its own GL viewport before drawing.
        GLES20.glViewport(viewport.x, viewport.y, viewport.viewportWidth, viewport.viewportHeight);

        if (section.isVideo()) {
            renderer.drawExternal(surfaceTexture, surfaceTextureId,
                    viewport.glViewport,
                    topLayer, alpha, section.getTrackIndex(), variant, section.hasTransition());
        } else if (section.isPhoto()) {
            DrawParams params;
            if (leftSide) {
                params = leftAnimation.getFrameTransform(photoSection, timestamp, viewport.ratioX, viewport.ratioY);
            } else {
                params = rightAnimation.getFrameTransform(photoSection, timestamp, viewport.ratioX, viewport.ratioY);
            }

            // The full animation area is drawn with no animation transform and no clamp scale.
            if (scaleToW) {
                renderer.drawTexture2D(
                        textureId,
                        viewport.glViewport,
                        0, 0, animation.getWidth(), animation.getHeight(),
                        topLayer,
                        alpha, section.getTrackIndex(), variant, 1.0f, 1.0f, section.hasTransition());
            } else {
                // The viewport clamp scale is combined with the animation's own scale.
                renderer.drawTexture2D(
                        textureId,
                        viewport.glViewport,
                        params.x, params.y, params.width, params.height,
                        topLayer,
                        alpha, section.getTrackIndex(), variant, params.scaleX * viewport.scaleX, params.scaleY * viewport.scaleY, section.hasTransition());
            }
        } else {
            // The section is neither video nor photo.
            throw new RuntimeException("Cannot handle visual section of unknown type");
        }
    }

    /**
     * Consumes pending decoder frames without drawing them and advances the frame counters. A null
     * section is treated as video, so its SurfaceTexture is still updated.
     */
    public void dropFrames(long timestamp, boolean dropLeft, boolean dropRight, VisualTrackSection leftSection, VisualTrackSection rightSection) {
        TagLogger.warn("RP-RT-Engine", "VSFC: Dropping frames for L=" + dropLeft + " R=" + dropRight + " at " + timestamp);

        if (isEncoderOutput) {
            TagLogger.error("RP-RT-Engine", "Frame dropping on eglVisualSurface is not intended for encoder output!");
        }

        // Uses the player lock, not the engine instance lock that drawFrame holds.
        synchronized (CompositionPlayer.playerLock) {
            eglSurface.setSwapInterval(true);
            if (dropLeft)
                updateSurfaceTexture(true, (leftSection == null) || (leftSection.isVideo()));
            if (dropRight)
                updateSurfaceTexture(false, (rightSection == null) || (rightSection.isVideo()));
        }
    }

    /**
     * Advances the frame counter of one side, updating its surface texture
     * when that side holds a surface texture frame.
     */
    private void updateSurfaceTexture(boolean leftSide, boolean hadSurfaceTexture) {
        // updateTexImage latches the newest producer frame into the OES texture. It must run on
        // the thread whose GL context owns that texture. The counter advances even for photos.
        if (leftSide) {
            if (hadSurfaceTexture) {
                leftSurfaceTexture.updateTexImage();
            }
            leftFrameCount++;
        } else {
            if (hadSurfaceTexture) {
                rightSurfaceTexture.updateTexImage();
            }
            rightFrameCount++;
        }
    }

    /**
     * On seek, force recomputation when to re-request transition data from timeline.
     * We don't need this value to be exact, so no conc checks here.
     */
    public void resetFrameTime() {
        // -1 is below any timestamp of 0 or more, so the next drawFrame queries the timeline
        // again.
        nextFrameTime = -1;
    }

    @SuppressWarnings("unused") public void invalidateCache(int cacheIndex) {
        resetFrameTime();
    }

    public void setFrameInfo(CompositionThread.SectionUpdate frameInfo) {

        // Stored first so that redrawFrames and saveFrame can replay this frame.
        currentFrameInfo = frameInfo;

        // keyFrameOnly is passed as the left texture update flag and accurate as the right one.
        drawFrame(frameInfo.timestamp,
                frameInfo.keyFrameOnly,
                frameInfo.accurate,
                frameInfo.startSection,
                frameInfo.endSection, false);
    }

    /**
     * Update the auto-scaling animation factor for the given timestamp.
     */
    private void updateScaleAnimation(long timestamp) {

        // The factor ramps 0 to 1 during fade-in, stays at 1 between the windows, and ramps 1 to 0
        // during fade-out. With fillScale 2, a point 250 ms into fade-in gives 1 + 0.25 × 1 =
        // 1.25. Outside all windows the result is 1.0.
        float scaleAnimationFactor = 0.0f;
        float prevScale = animationScale;

        if (autoScaling != AutoScaling.none && !autoScalingSuppressed && height > width) { // Portrait mode auto-fill
            if (timestamp >= fadeInStart && timestamp <= fadeInEnd) { // Scale Zoom In
                scaleAnimationFactor = (timestamp - fadeInStart) / 1000.0f;
            } else if(timestamp >= fadeOutStart && timestamp <= fadeOutEnd) { // Scale Zoom Out
                scaleAnimationFactor = (fadeOutEnd - timestamp) / 1000.0f;
            } else if (timestamp > fadeInEnd && timestamp < fadeOutStart) {
                scaleAnimationFactor = 1.0f;
            }
            animationScale = (float) ( 1.0 + scaleAnimationFactor * (fillScale - 1.0));
        } else { // Either landscape, suppressed or no auto-scaling
            if (autoScaling != AutoScaling.none &&
                    !autoScalingSuppressed &&
                    height > width &&
                    timestamp >= fadeInStart &&
                    timestamp <= fadeOutEnd) {
                animationScale = fillScale;
            } else {
                animationScale = 1.0f;
            }
        }

        // Relayout happens only when the scale actually changes, not on every frame.
        if (prevScale != animationScale) {
            leftViewport.invalidate();
            rightViewport.invalidate();
        }
    }

    /**
     * Replays the last frame without latching new decoder frames, because both update flags are
     * false.
     */
    public void redrawFrames(boolean deviceControlled, boolean scaleToW) {

        TagLogger.debug("RP-RT-Engine", "VSFC: Redrawing last available frames.");
        if (deviceControlled) {
            drawBlank(eglSurface);
        }
        if (currentFrameInfo != null) {
            drawFrame(currentFrameInfo.timestamp, false, false, currentFrameInfo.startSection, currentFrameInfo.endSection, scaleToW);
        }
    }

    /**
     * Generate and swap current frame.
     */
    private void drawFrame(long timestamp,
                           boolean leftTexUpdate, boolean rightTexUpdate,
                           VisualTrackSection leftSection, VisualTrackSection rightSection,
                           boolean scaleToW) {

        // Timeline lookups happen only when a section boundary is crossed, or after
        // resetFrameTime.
        if (timestamp >= nextFrameTime) {
            nextFrameTime = timeline.findNextBoundary(timestamp);
            currentFrame = timeline.getTransitionAt(timestamp);
        }

        // If there is no transition entry at this time, nothing is drawn or swapped.
        if (currentFrame == null) {
            return;
        }

        updateScaleAnimation(timestamp);

        synchronized (CompositionEngine.instanceLock) {

            // For encoder output, the encoder queue is drained before a new frame is submitted.
            if (this.isEncoderOutput) {
                frameSource.drainQueue();
            }

            eglSurface.setSwapInterval(true);

            // Queried lazily because it needs a current GL context.
            if (viewportWidth < 0 || viewportHeight < 0)
                queryViewport();

            RealTimesTransition transition = currentFrame.getTransition();
            // PASS_THROUGH is never installed, so the renderer keeps its previous transition.
            if (transition != RealTimesTransition.PASS_THROUGH &&
                    renderer.getTransition() != transition) {
                renderer.setTransition(transition);
            }
            int variant = currentFrame.getVariant();

            // Background grey of 34/255 per channel, the same as drawBlank.
            GLES20.glClearColor(0.13333334f, 0.13333334f, 0.13333334f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            // Top layer matters only when opacity is below 1
            // Which layer is on top is determined by currentFrame.getPrimaryTrack()
            boolean leftTop;

            // This value should go from 1 to 0 for current active track
            // and from 0 to 1 for next when using GL-based transitions
            float alpha = 1.0f;

            // Track 0 is the left side.
            leftTop = currentFrame.getPrimaryTrack() == 0;

            // Alpha-fade transitions draw only the primary side. The other side's decoder frame is
            // still consumed, so its queue keeps moving.
            if (transition.isAlphaFade()) {

                if (transition != RealTimesTransition.PASS_THROUGH) {
                    alpha = currentFrame.getProgress(timestamp);
                }

                // The drawn layer is on top unless the transition is ALPHA_FADE_OUT.
                drawSection(leftTop, leftTop ? leftTexUpdate : rightTexUpdate,
                        transition != RealTimesTransition.ALPHA_FADE_OUT,
                        leftTop ? leftSection : rightSection,
                        timestamp, alpha, scaleToW, variant);

                if ((leftTop && rightTexUpdate) || (!leftTop && leftTexUpdate)) {
                    updateSurfaceTexture(!leftTop, leftTop ? rightSection.isVideo() : leftSection.isVideo());
                }

            } else {

                // Both sides share the same progress alpha. The primary side is drawn first,
                // underneath, and the other side is drawn on top.
                alpha = currentFrame.getProgress(timestamp);

                drawSection(leftTop, leftTop ? leftTexUpdate : rightTexUpdate,
                        false, // NOT topLayer
                        leftTop ? leftSection : rightSection,
                        timestamp, alpha, scaleToW, variant);

                drawSection(!leftTop, leftTop ? rightTexUpdate : leftTexUpdate,
                        true, // topLayer
                        leftTop ? rightSection : leftSection,
                        timestamp, alpha, scaleToW, variant);
            }

            // The watermark and presentation time apply only to encoder output. Milliseconds are
            // converted to nanoseconds.
            if (isEncoderOutput) {
                if (watermarkTexture != -1) {
                    drawWatermark();
                }
                eglSurface.setPresentationTime(timestamp * 1000000);
            }

            // Swapped while still holding the lock, so filter and transition changes cannot
            // interleave with a frame.
            eglSurface.swapBuffers();
        }
    }

    /**
     * Covers the whole output area, drawn as top layer with full alpha.
     */
    private void drawWatermark() {

        if (watermarkViewport == null) {
            watermarkViewport = new Viewport();
            // ratioX and ratioY are plain wrong, but unused
            watermarkViewport.set(null, 0, 0, width, height, 1.0f, 1.0f, 1.0f, 1.0f);
        }

        GLES20.glViewport(0, 0, width, height);

        renderer.drawTexture2D(
                watermarkTexture,
                watermarkViewport.glViewport,
                0, 0, width, height,
                true,
                1.0f, 1, 0, 1.0f, 1.0f, true);
    }

    /**
     * Get maximum viewport size from OpenGL.
     * Called lazily at first draw, because
     * we do not neccessarily have dimensions at Composition Engine start.
     */
    private void queryViewport() {

        // GL_MAX_VIEWPORT_DIMS writes two ints, width then height. The -1 presets reveal a failed
        // query.
        int viewport[] = {-1, -1};
        GLES20.glGetIntegerv(GLES20.GL_MAX_VIEWPORT_DIMS, viewport, 0);
        viewportWidth = viewport[0];
        viewportHeight = viewport[1];
        TagLogger.debug("RP-RT-Engine", "VSFC: OpenGL Viewport dimensions: w=" + viewportWidth + " h=" + viewportHeight);
        if (viewportWidth < 0 || viewportHeight < 0) {
            TagLogger.error("RP-RT-Engine", "VSFC: Error determining OpenGL Viewport");
            // Fallback size used when GL reports nothing.
            viewportWidth = 2048;
            viewportHeight = 2048;
        }
    }

    /**
     * Clears the given surface to the background grey and presents it. It re-applies the blend
     * state set in configure.
     */
    @SuppressWarnings("unused") public void drawBlank(EglSurfaceBase outputSurface) {

        synchronized (CompositionEngine.instanceLock) {
            outputSurface.setSwapInterval(false);

            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            GLES20.glClearColor(0.13333334f, 0.13333334f, 0.13333334f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            outputSurface.swapBuffers();
        }
    }

    /**
     * Codes are 0 for none, 1 for aspectFill43Box and 2 for aspectFillScreen. fromCode maps any
     * unknown code to none, so the codes round-trip.
     */
    public enum AutoScaling {
        aspectFillScreen, // Fill aspect, zoom to fill entire screen when zoom factor is 1.0f.
        aspectFill43Box, // Fill aspect, zoom to fill virtual 4:3 box pillarboxed over entire screen.
        none;

        public final int getCode() {
            int code = 0;
            switch (this) {
                case aspectFillScreen:
                    code = 2;
                    break;
                case aspectFill43Box:
                    code = 1;
                    break;
            }
            return code;
        }

        public static AutoScaling fromCode(int i) {
            AutoScaling mode = none;
            switch (i) {
                case 1: {
                    mode = aspectFill43Box;
                    break;
                }
                case 2: {
                    mode = aspectFillScreen;
                    break;
                }
            }
            return mode;
        }
    }

    /**
     * Cached layout for one side. valid false forces computeViewport on the next draw. glViewport
     * mirrors x, y, width and height for the renderer.
     */
    public class Viewport {

        public VisualTrackSection section;

        public int x;
        public int y;
        public int viewportWidth, viewportHeight;

        public float scaleX, scaleY;
        public float ratioX, ratioY;

        public int[] glViewport = { 0, 0, 0, 0 };

        public boolean valid = false;

        public void invalidate() {
            valid = false;
        }

        public void set(VisualTrackSection section, int x, int y,
                        int width, int height,
                        float scaleX, float scaleY,
                        float ratioX, float ratioY) {

            this.section = section;

            this.x = x;
            this.y = y;
            this.viewportWidth = width;
            this.viewportHeight = height;

            this.scaleX = scaleX;
            this.scaleY = scaleY;

            this.ratioX = ratioX;
            this.ratioY = ratioY;

            // This is used by GL
            this.glViewport[0] = x;
            this.glViewport[1] = y;
            this.glViewport[2] = viewportWidth;
            this.glViewport[3] = viewportHeight;

            valid = true;
        }
    }

    public interface ViewportListener {

        void onViewportReady(Viewport viewport);
    }

    /**
     * Reports the taller viewport when both sides are valid. A tie goes to the right side.
     */
    private void notifyViewports() {

        if (listener == null) {
            return;
        }

        if(leftViewport.valid && rightViewport.valid) {
            if (leftViewport.viewportHeight > rightViewport.viewportHeight) {
                listener.onViewportReady(leftViewport);
            } else {
                listener.onViewportReady(rightViewport);
            }
        } else if (leftViewport.valid) {
            listener.onViewportReady(leftViewport);
        } else if (rightViewport.valid) {
            listener.onViewportReady(rightViewport);
        } else {
            TagLogger.error("RP-RT-Engine", "Warning! Viewport update failed!");
        }
    }
}
