/*
 * Runs one export or playback session of a Composition. The constructor picks the mode, and
 * bindComposition copies the composition's two visual tracks, overlay, audio tracks, profile and
 * filter into fields. setupExtractors must run after mediaPipeline and surface are assigned and
 * before start. It takes the pipeline's handler as playbackClock and builds a left and a right
 * VisualExtractor that report back to this object. Producer callbacks (onPrepared, onFrame,
 * onError, onCompletion) update shared flags under stateLock or frameLock, and the prepared
 * listener is notified once. A static currentEngine, guarded by engineLock, lets a new player
 * displace a running one and later signal it to resume.
 */
package com.altarel.IMP.realtimes.engine;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.PowerManager;

import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.compositor.TransitionTrack;
import com.altarel.IMP.realtimes.compositor.VisualTrack;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.gles.EglVisualSurface;
import com.altarel.IMP.realtimes.gles.EglWindowSurface;
import com.altarel.IMP.realtimes.gles.MpRenderer;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.TagLogger;

import java.io.File;

/**
 * This class is responsible for creating, controlling, and overseeing an encoding or
 * playback session. Actual work is mostly delegated to VisualExtractor, AudioExtractor,
 * and CompositionThread.
 * 
 * Depending on constructor used, the resulting engine can play or export according to
 * parameters passed to it. It renders the frames to an EGL window surface, which
 * can be passed as an EglWindowSurface parameter.
 */
@TargetApi(16)
abstract public class CompositionEngine
		implements PhotoExtractor.TextureListener, VisualExtractor.FrameCallback, PlayerLifecycle,
		CompletionListener, ErrorListener2, PreparedListener, InfoListener {

	protected Composition composition;
	protected Activity activity;
	/**
	 * Its handler becomes playbackClock in setupExtractors; surface creation and thread quit are
	 * both awaited on this object.
	 */
	protected CompositionThread mediaPipeline;
	/**
	 * Handler that receives queued window binds, encoder stop, playback-state, overlay and
	 * shutdown requests.
	 */
	protected CompositionHandler playbackClock;
	/**
	 * Serializes onPrepared so that preparationComplete is tested and set by one callback at a
	 * time.
	 */
	protected final Object stateLock = new Object();
	// Guards the frame bookkeeping updated from the frame callbacks.
	protected final Object frameLock = new Object();
	/**
	 * Guards the static currentEngine and previousErrorListener handoff in claimEngine and
	 * restorePreviousEngine.
	 */
	protected final Object engineLock = new Object();
	/**
	 * onError multiplies these tolerances by 1.2, giving 1200 ms in preview and 6000 ms in export;
	 * the export value is also the extractors' stall timeout.
	 */
	private final int previewToleranceMs = 1 * 1000;
	private final int encodeToleranceMs = 5 * 1000;
	protected VisualExtractor leftExtractor;
	protected VisualExtractor rightExtractor;
	protected AudioExtractor audioExtractor;
	protected VisualTrack leftVisualTrack;
	protected VisualTrack rightVisualTrack;
	protected TransitionTrack overlayTrack;
	protected AudioTrack backgroundAudioTrack;
	protected AudioTrack audioTrackLeft;
	protected AudioTrack audioTrackRight;
	protected volatile long lastLeftTimestamp = -1;
	
	protected volatile boolean running;
	protected volatile boolean paused;
	protected volatile boolean stopRequested;
	/**
	 * Set by the background audio player or recorder prepare callback, or in export by any
	 * successful visual prepare; cleared on stop and when the background player completes.
	 */
	protected boolean mediaPrepared;
	protected boolean audioPlayerLeftReady;
	protected boolean audioPlayerRightReady;
	/**
	 * The output-ready and new-frame flags are written by onFrame and cleared by stopComposition.
	 */
	protected volatile boolean leftOutputReady;
	protected volatile boolean rightOutputReady;
	protected volatile boolean leftNewFrame;
	protected volatile boolean rightNewFrame;
	protected volatile VisualTrackSection leftSection;
	protected volatile VisualTrackSection rightSection; 
	protected volatile long leftFrameTime = -1;
	protected volatile long rightFrameTime = -1;
	
	/**
	 * Frame counters are logged and zeroed by stopComposition.
	 */
	protected long leftFramesProduced;
	protected long rightFramesProduced;
	
	protected volatile boolean audioOutputReady;
	protected volatile long audioFrameTime = -1;
	protected long audioFramesProduced;
	
	protected HelixVideoTranscoder.Profile encodingProfile;
	protected RealTimesFilter videoFilter;
	/**
	 * Time fields use -1 to mean not yet known.
	 */
	protected long startTime = -1;
	protected long seekTime = -1;
	protected volatile boolean seekInProgress;
	protected long duration = -1;
	protected volatile long lastOutputTime = -1;
	protected volatile long currentTime = -1;
	/**
	 * When set, start does not start the background audio player.
	 */
	protected volatile boolean audioOnly;
	/**
	 * Passed to both extractors as setHighResAllowed.
	 */
	protected boolean flagEnabled;
	/**
	 * Each listener field keeps whatever its setter stores, and the field names do not match the
	 * interface types: frameListener holds a CompletionListener and completionListener holds an
	 * InfoListener.
	 */
	protected CompletionListener frameListener;
	protected ErrorListener2 errorListener;
	protected PreparedListener preparedListener;
	protected InfoListener completionListener;
	protected PlaybackListener stateListener;
	protected LastFrameListener loadListener;

	/**
	 * Supplies the left and right SurfaceTextures to the extractors and takes the photo and
	 * watermark textures, so it must exist before setupExtractors.
	 */
	protected EglVisualSurface surface;
	/**
	 * Only read in export mode; playback never loads a watermark.
	 */
	protected boolean watermarkEnabled = true;
	/**
	 * A String is opened as an asset and a File is loaded by absolute path; any other value loads
	 * nothing.
	 */
	protected Object watermarkSource;
	protected EglWindowSurface windowSurface;
	protected MpRenderer renderer;
	/**
	 * Only the playback constructor clears this, so the export constructor keeps the default of
	 * true.
	 */
	protected boolean exporting = true;
	/**
	 * One-shot flag: once set, the prepared listener is not called again for this engine.
	 */
	protected boolean preparationComplete;
	protected PlaybackController backgroundAudioPlayer;
	protected AudioPlayer audioPlayerLeft;
	protected AudioPlayer audioPlayerRight;

	// Used for the case where a player instance is loaded, but another one is already running.
	// Control of resources is passed to the new one (to be resumed later)
	protected boolean resumePrevious;
	/**
	 * Polled by awaitResourceRelease and cleared by restorePreviousEngine.
	 */
	protected static volatile boolean releasingResources = false;
	/**
	 * The engine that most recently called claimEngine, or null after restorePreviousEngine.
	 */
	protected static CompositionEngine currentEngine;
	/**
	 * Error listener of a displaced player, saved so restorePreviousEngine can call it when this
	 * engine finishes.
	 */
	protected static ErrorListener2 previousErrorListener;
	public static final Object instanceLock = new Object();

	/**
	 * Logged and reset to zero by stopComposition.
	 */
	protected int framesLost = 0;
	/**
	 * releaseResources passes this to setReleaseEgl unless resumePrevious is set; claimEngine
	 * clears it on a displaced engine.
	 */
	protected boolean playOnResume = true;
	protected long pendingSeekTime = -1;

	/**
	 * Initializes a CompositionEngine to perform offline encoding (export)
	 * @param composition The composition to be rendered
	 * @param activity The activity
	 */
	protected CompositionEngine(Composition composition, Activity activity) {
		this.activity = activity;
		this.composition = composition;
		// Track and profile fields are copied once here, so later changes to which objects the
		// composition holds do not reach this engine.
		bindComposition(composition);
	}
	
	/**
	 * Initializes a CompositionEngine to perform playback
	 * @param windowSurface The EGl window or surface to be used
	 * @param composition The composition to be rendered
	 * @param activity The activity
	 */
	protected CompositionEngine(EglWindowSurface windowSurface, Composition composition, Activity activity) {
		this.windowSurface = windowSurface;
		// Marks playback mode; isExporting, start, onPrepared and onError all branch on this flag.
		this.exporting = false;
		this.activity = activity;
		this.composition = composition;
		bindComposition(composition);
	}

	/**
	 * Copies parts of the composition to internal variables
	 * @param composition The composition to bind
	 */
	private void bindComposition(Composition composition) {
		// Index 0 feeds the left extractor and index 1 the right one; the same mapping applies to
		// the two per-side audio tracks.
		this.leftVisualTrack = composition.getVisualTrack(0);
		this.rightVisualTrack = composition.getVisualTrack(1);
		this.overlayTrack = composition.getCompositionTrack();
		this.backgroundAudioTrack = composition.getAudioTrack();
		this.encodingProfile = composition.getProfile();
		this.videoFilter = composition.getFilter();
		this.audioTrackLeft = composition.getAudioTrackAt(0);
		this.audioTrackRight = composition.getAudioTrackAt(1);
	}
	
	/**
	 * Returns true if the engine is operating in export mode
	 */
	public boolean isExporting() {
		return this.exporting;
	}
	
	/**
	 * Returns true if the engine is operating in playback mode
	 */
	public boolean isPlayer() {
		return !this.exporting;
	}
	
	protected void setWindowSurface(EglWindowSurface windowSurface) {
		this.windowSurface = windowSurface;
	}

	/**
	 * Flags are cleared first so that running and stopRequested change before the producers are
	 * stopped; the producers are then stopped and waited for, and teardown messages are queued
	 * last.
	 */
	protected void stopComposition() {
		TagLogger.debug("RP-RT-Engine", "RTEngine Composition stopping...");
		this.running = false;
		this.paused = false;
		this.stopRequested = true;
		lastLeftTimestamp = -1;
		this.mediaPrepared = false;
		this.audioPlayerLeftReady = false;
		this.audioPlayerRightReady = false;
		leftFrameTime = -1;
		rightFrameTime = -1;
		audioFrameTime = -1;
		
		this.leftOutputReady = false;
		this.rightOutputReady = false;
		this.rightNewFrame = false;
		this.leftNewFrame = false;
		TagLogger.debug("RP-RT-Engine", "Frames produced: ve0=" + leftFramesProduced + " ve1=" + rightFramesProduced);
		this.rightFramesProduced = 0;
		this.leftFramesProduced = 0;
		
		this.audioOutputReady = false;
		this.audioFramesProduced = 0;
		
		this.lastOutputTime = -1;

		// Only extractors that were running when checked are waited for afterwards.
		boolean leftStopped = false;
		boolean rightStopped = false;
		if (leftExtractor.isRunning()) {
			leftExtractor.stop();
			leftStopped = true;
		}

		if (rightExtractor.isRunning()) {
			rightExtractor.stop();
			rightStopped = true;
		}

		if (this.backgroundAudioPlayer != null && this.backgroundAudioPlayer.isPlaying()) {
			this.backgroundAudioPlayer.stop();
		}

		if (this.audioPlayerLeft != null && this.audioPlayerLeft.isPlaying()) {
			this.audioPlayerLeft.stop();
		}

		if (this.audioPlayerRight!= null && this.audioPlayerRight.isPlaying()) {
			this.audioPlayerRight.stop();
		}

		// The audio extractor gets a stop request and up to 2000 ms to finish before the visual
		// extractors are waited for.
		if (this.audioExtractor != null) {
			this.audioExtractor.requestStop();
			this.audioExtractor.awaitStopped(2000);
		}

		// Stop requests go to every producer before any wait begins, so they wind down together;
		// the worst case is 2000 ms each for the audio, left and right producers, 6000 ms in all.
		if (leftStopped) {
			leftExtractor.waitForStop(2000);
		}
		if (rightStopped) {
			rightExtractor.waitForStop(2000);
		}
		// The window rebind is queued before the encoder stop. In export the cast requires the
		// concrete engine to be a CompositionEncoder.
		playbackClock.queueWindowBind();
		if (this.exporting) {
			playbackClock.queueEncoderStop((CompositionEncoder)this);
		}

		TagLogger.info("RP-RT-Engine", "Total frames lost: " + framesLost);
		framesLost = 0;
	}

	@Override
	public void start() {
		// When resuming a paused player, both extractors are repositioned to the last output time;
		// a first start relies on the updateTimestamp(0) calls in setupExtractors.
		if (paused && !this.exporting) {
			TagLogger.debug("RP-RT-Engine", "RTEngine Composition resuming at " + currentTime);
			leftExtractor.updateTimestamp(lastOutputTime, true);
			rightExtractor.updateTimestamp(lastOutputTime, true);
		} else {
			TagLogger.debug("RP-RT-Engine", "RTEngine Composition starting...");
		}

		this.running = true;
		this.paused = false;
		this.stopRequested = false;

		// Both visual extractors start in both modes; start never starts the per-side audio
		// players.
		leftExtractor.start();
		rightExtractor.start();
		// Export drives audio decoding and the encoding thread; playback only starts the
		// background player, and skips even that when audioOnly is set.
		if (this.exporting) {
			this.audioExtractor.startDecoding(activity);
			((CompositionEncoder)this).startEncodingThread();
		} else {
			if (!audioOnly) {
				backgroundAudioPlayer.start();
			}
		}
	}

	@Override
	public void pause() {
		TagLogger.info("RP-RT-Engine", "RTEngine Pausing...");

		// running is cleared and paused is set before the producers are paused; start reads paused
		// to tell a resume from a fresh start.
		this.running = false;
		this.paused = true;
		surface.resetFrameTime();
		
		if (leftExtractor.isRunning()) {
			leftExtractor.pause();
		}
		if (rightExtractor.isRunning()) {
			rightExtractor.pause();
		}

		if (this.backgroundAudioPlayer.isPlaying()) {
			this.backgroundAudioPlayer.pause();
		}
		
		// The per-side audio players are optional, so they are null-checked before their state is
		// queried.
		if (this.audioPlayerLeft != null && this.audioPlayerLeft.isPlaying()) {
			this.audioPlayerLeft.pause();
		}
		
		if (this.audioPlayerRight != null && this.audioPlayerRight.isPlaying()) {
			this.audioPlayerRight.pause();
		}
	}
	
	public void syncClock() {
		playbackClock.queueWindowBind();
	}
	
	/**
	 * Queues a window bind, then lets the surface compute the scaling for the new size, offset and
	 * zoom. When paused, a playback-state message with false is also queued.
	 */
	public PhotoExtractor.Scaling adjustView(final PhotoExtractor.Scaling scaling, int w, int h, int xOffset, int yOffset, float zoom) {
		TagLogger.info("RP-RT-Engine", "Adjusting view as surface size changed to w,h=" + w + ", " + h + " xOff,yOff=" + xOffset + ", " +  yOffset + " Scaling=" + scaling.toString() + " Zoom=" + zoom);

		playbackClock.queueWindowBind();
		PhotoExtractor.Scaling newScaling = surface.updateScaling(scaling, w, h, xOffset, yOffset, zoom);
		if (this.paused) {
			playbackClock.queuePlaybackState(false);
		}
		return newScaling;
	}

	/**
	 * The name says get, but this toggles the surface's scaling mode and returns the mode now in
	 * effect.
	 */
	public PhotoExtractor.Scaling getScaling() {
		playbackClock.queueWindowBind();
		PhotoExtractor.Scaling newScaling = surface.toggleScaling();
		if (this.paused) {
			playbackClock.queuePlaybackState(false);
		}
		return newScaling;
	}
	
	public int getDuration() {
		// Narrowed to int; returns -1 until setupExtractors has computed the duration.
		return (int)this.duration;
	}

	public int getCurrentTime() {
		return (int)this.currentTime;
	}

	@Override
	public boolean isRunning() {
		return this.running;
	}
	
	/**
	 * Called by the media producers once they are prepared. Binds photo textures to the
	 * surface and notifies the prepared listener once preparation is complete.
	 */
	@Override
	public void onPrepared(MediaProducerWrapper caller, boolean success) {
		// Visual callbacks bind photo textures and may finish preparation; audio callbacks mark a
		// ready flag and may finish it too.
		synchronized(this.stateLock) {
			if (caller.getType() == MediaProducerWrapper.MediaProducerType.visualExtractor) {
				VisualExtractor ve = (VisualExtractor) caller.getProducer();
				TagLogger.debug("RP-RT-Engine", "CompositionEngine OnPrepared Caller=" + ve.getTag() + " CallerPlaying=" + ve.isRunning() + " CallerPaused=" + ve.isPaused());

				// Photo textures are bound on every prepare callback, whether or not it succeeded.
				if (ve == this.leftExtractor && ve.getMediaType() == VisualTrackSection.MediaType.photo) {
					this.surface.setLeftTexture(ve.getPhotoIndex());
				}
				if (ve == this.rightExtractor  && ve.getMediaType() == VisualTrackSection.MediaType.photo) {
					this.surface.setRightTexture(ve.getPhotoIndex());
				}
				if (success) {
					// In export a visual prepare counts as the media being ready. In playback,
					// mediaPrepared must come from the background audio callback before completion
					// can happen here.
					if (this.exporting) {
						this.mediaPrepared = true;
					}
					if (!this.preparationComplete && 
							((this.leftExtractor.isPrepared() || this.rightExtractor.isPrepared()) && this.mediaPrepared) && 
							this.preparedListener != null) {
						this.preparationComplete = true;
						TagLogger.debug("RP-RT-Engine", "RTEngine Async preparation complete (VE call)...");
		
						if (this.exporting) {
							preparedListener.onPrepared(new MediaProducerWrapper((CompositionEncoder)this), true);
						} else {
							preparedListener.onPrepared(new MediaProducerWrapper((CompositionPlayer)this), true);
						}
					} else if (this.preparationComplete && !ve.isRunning() && !ve.isPaused()) {
						TagLogger.debug("RP-RT-Engine", "Starting " + ve.getTag() + " from CompositionEngine.onPrepared");
						ve.start();
					}
				}
			} else if (caller.getType() == MediaProducerWrapper.MediaProducerType.audioPlayer || caller.getType() == MediaProducerWrapper.MediaProducerType.audioRecorder) {
				// A left or right audio player marks its own flag; any other audio player or
				// recorder callback sets mediaPrepared.
				if (caller.getType() == MediaProducerWrapper.MediaProducerType.audioPlayer && caller.getProducer() == this.audioPlayerLeft) {
					this.audioPlayerLeftReady = true;
				} else if (caller.getType() == MediaProducerWrapper.MediaProducerType.audioPlayer && caller.getProducer() == this.audioPlayerRight) {
					this.audioPlayerRightReady = true;
				} else {
					this.mediaPrepared = true;
				}
				
				// A side player only blocks completion if it exists, and an absent one must still
				// show not ready. For example, with a left player and no right one, this needs
				// audioPlayerLeftReady true and audioPlayerRightReady false.
				boolean leftReq = this.audioPlayerLeft != null;
				boolean rightReq = this.audioPlayerRight != null;
				if (!this.preparationComplete && 
						((this.leftExtractor != null && this.leftExtractor.isPrepared()) || (this.rightExtractor != null && this.rightExtractor.isPrepared())) && 
						this.mediaPrepared && this.preparedListener != null &&
						leftReq == this.audioPlayerLeftReady && rightReq == this.audioPlayerRightReady) {
					this.preparationComplete = true;
					TagLogger.debug("RP-RT-Engine", "RTEngine Async preparation complete (MediaDevice call)...");
					if (this.exporting) {
						this.preparedListener.onPrepared(new MediaProducerWrapper((CompositionEncoder)this), true);
					} else {
						this.preparedListener.onPrepared(new MediaProducerWrapper((CompositionPlayer)this), true);
					}
				}
			}
		}
	}

	/**
	 * Re-prepares the background audio player when it completes and clears the
	 * ready state of the completed audio player.
	 */
	@Override
	public void onCompletion(MediaProducerWrapper caller) {
		// When the background player completes, mediaPrepared is cleared and the player is
		// re-prepared, so its next onPrepared sets the flag again; preparationComplete stays true,
		// so the listener is not notified a second time.
		if (caller.getType() == MediaProducerWrapper.MediaProducerType.audioPlayer) {
			AudioPlayer ap = (AudioPlayer)caller.getProducer();
			if (ap == this.backgroundAudioPlayer) {
				this.mediaPrepared = false;
				this.backgroundAudioPlayer.prepare();
			} else if (ap == this.audioPlayerLeft) {
				this.audioPlayerLeftReady = false;
			} else if (ap == this.audioPlayerRight) {
				this.audioPlayerRightReady = false;
			}
		}
	}

	/**
	 * Ignores known spurious errors and forwards the rest to the error listener.
	 */
	@Override
	public boolean onError(MediaProducerWrapper caller, int what, long extra) {
		// Ignore error for silent audio
		if (caller.getType() == MediaProducerWrapper.MediaProducerType.audioPlayer && what == -8003) {
			TagLogger.warn("RP-RT-Engine", "RTEngine Ignoring error because audio is silent");
			return true;
		} else if (!this.exporting && 
				this.seekInProgress && 
				caller.getType() == MediaProducerWrapper.MediaProducerType.visualExtractor &&
				(what == -4006 || what == -4007 || what == -4001 || what == -4011)) {
			TagLogger.warn("RP-RT-Engine", "RTEngine Ignoring error because seek in progress");
			return true;
		}
		
		// Ignore errors for timestamps too far off the current time. The tolerance is higher during export.
		int tolerance = this.exporting ? encodeToleranceMs : previewToleranceMs;
		if (caller.getType() == MediaProducerWrapper.MediaProducerType.visualExtractor &&
				(what == -4007 || what == -4001) &&
				Math.abs(extra - getCurrentTime()) > tolerance * 1.2) {
			TagLogger.warn("RP-RT-Engine", "RTEngine Ignoring error because frame lost is too far off current time (probably due to previous seek or misplaced frame in video. Ftime=" + extra + " Ptime=" + getCurrentTime());
			return true;
		}
		
		if (caller.getType() == MediaProducerWrapper.MediaProducerType.visualExtractor && (what == -4002 || what == -4004 || what == -4003)) {
			TagLogger.warn("RP-RT-Engine", "RTEngine Ignoring error in asset preparation -- this will probably result in empty playback during this section!");
			return true;
		}
		
		if (caller.getType() == MediaProducerWrapper.MediaProducerType.visualExtractor && what == -4009) {
			TagLogger.warn("RP-RT-Engine", "RTEngine Ignoring error in seek!");
			return true;
		}
		
		// Codes not swallowed above go to the error listener, whose return value is passed back;
		// with no listener the error is logged and false is returned.
		if (this.errorListener != null) {
			return this.errorListener.onError(caller, what, extra);
		} else {
			TagLogger.error("RP-RT-Engine", "RTEngine Unhandled error received from MediaProducer of type=" + caller.getType() + 
													" what=" + what + " extra=" + extra);
		}
		
		return false;
	}

	protected void setupExtractors() {
		// The handler is stored even when null; awaitSurfaceCreated is called whether or not the
		// surface-created message was queued.
		if ((this.playbackClock = this.mediaPipeline.getHandler()) != null) {
			this.playbackClock.queueSurfaceCreated();
		}
		
		this.mediaPipeline.awaitSurfaceCreated();
		// Playback uses a pace of 16000 and a 1000 ms stall timeout; export uses 33000 and
		// encodeToleranceMs.
		long paceUs = 16000;
		long stallTimeoutMs = 1000;
		
		if (this.exporting) {
			paceUs = 33000;
			stallTimeoutMs = encodeToleranceMs;
		}
		
		// The watermark is loaded through the pipeline before the extractors exist, and a failure
		// there aborts setup with a RuntimeException.
		if (this.exporting && watermarkEnabled) {
			prepareWatermark();
		}

		this.leftExtractor = new VisualExtractor(paceUs, stallTimeoutMs, playbackClock, this.leftVisualTrack, this.windowSurface, surface.getLeftSurfaceTexture(), this, encodingProfile, " L", activity);
		this.rightExtractor = new VisualExtractor(paceUs, stallTimeoutMs, playbackClock, this.rightVisualTrack, this.windowSurface, surface.getRightSurfaceTexture(), this, encodingProfile, " R", activity);
		this.leftExtractor.setHighResAllowed(this.flagEnabled);
		this.rightExtractor.setHighResAllowed(this.flagEnabled);
		// Each extractor receives frame-available events from its own SurfaceTexture.
		this.leftExtractor.getSurfaceTexture().setOnFrameAvailableListener (this.leftExtractor);
		this.rightExtractor.getSurfaceTexture().setOnFrameAvailableListener (this.rightExtractor);
		
		this.leftExtractor.setPreparedListener(this);
		this.rightExtractor.setPreparedListener(this);
		this.leftExtractor.setCompletionListener(this);
		this.rightExtractor.setCompletionListener(this);
		this.leftExtractor.setErrorListener(this);
		this.rightExtractor.setErrorListener(this);
		
		EglVisualSurface.AutoScaling as = composition.getAutoScaling();
		// Auto-scaling applies only in playback, and only when both the start and end transition
		// times are known (not -1).
		boolean autoScaling = !this.exporting && as != EglVisualSurface.AutoScaling.none;
		
		if (autoScaling) {
			long startTransitionTime = composition.getTransitionTime();
			long endTransitionTime = composition.getEndTransitionTime();
			TagLogger.debug("RP-RT-Engine", "AutoScaling should be used. AutoScaling mode=" + as + " start=" + startTransitionTime + " end=" + endTransitionTime);
			if (startTransitionTime != -1 && endTransitionTime != -1) {
				this.surface.setAutoScaling(as, startTransitionTime, endTransitionTime);
			} else {
				TagLogger.warn("RP-RT-Engine", "Autoscaling will not be used as either start or end time cannot be determined!");
			}
		}

		// Both extractors begin at time 0, which start depends on for a fresh run.
		leftExtractor.updateTimestamp(0, true);
		rightExtractor.updateTimestamp(0, true);

		// The duration is the larger of the two visual tracks' ends.
		this.duration = leftVisualTrack.getMaxEnd();
		
		if (this.rightVisualTrack.getMaxEnd() > this.duration) {
			this.duration = this.rightVisualTrack.getMaxEnd();
		}

		TagLogger.info("RP-RT-Engine", "Playback duration expected=" + duration);
	}
	
	public void setWatermarkEnabled(boolean enable) {
		this.watermarkEnabled = enable;
	}
	
	public void setWatermarkSource(Object source) {
		this.watermarkSource = source;
	}
	
	public void setPlayOnResume(boolean playOnResume) {
		this.playOnResume = playOnResume;
	}

	/**
	 * Receives frame notifications from the audio and visual extractors
	 */
	@Override
	public void onFrame(MediaSource producer, long presentationTime,
			VisualExtractor.OutputStatus outputStatus, TrackSection section) {
		// Runs on producer threads; frameLock keeps each producer's time, counter and flags
		// updated together.
		synchronized(this.frameLock) {
			if (producer == this.leftExtractor) {
				// Only a newFrame status advances the time and counter; other statuses still mark
				// output ready and record the section, but clear the new-frame flag.
				if (outputStatus == VisualExtractor.OutputStatus.newFrame) {
					this.leftFrameTime = presentationTime;
					this.leftFramesProduced++;
					this.leftNewFrame = true;
				} else {
					this.leftNewFrame = false;
				}
				this.leftOutputReady = true;
				this.leftSection = (VisualTrackSection)section;
			} else if (producer == this.rightExtractor) {
				if (outputStatus == VisualExtractor.OutputStatus.newFrame) {
					this.rightFrameTime = presentationTime;
					this.rightFramesProduced++;
					this.rightNewFrame = true;
				} else {
					this.rightNewFrame = false;
				}
	
				this.rightOutputReady = true;
				this.rightSection = (VisualTrackSection)section;
			} else if (producer == this.audioExtractor) {
				this.audioFrameTime = presentationTime;
				this.audioFramesProduced++;
				this.audioOutputReady = true;
			} else {
				// A callback from any producer other than the three known ones is treated as a
				// programming error.
				throw new RuntimeException("Received onOutputReady from unknown source");
			}
		}
	}
	
	/**
	 * Creates a partial wake lock from the application context and acquires it; returns null if
	 * either step throws IllegalStateException, and the engine runs without it.
	 */
	@SuppressLint("Wakelock")
	public static PowerManager.WakeLock createWakeLock() {
		PowerManager.WakeLock wl = null;
		try {
			PowerManager pm = (PowerManager)AppContext.getInstance().getBaseContext().getSystemService(Context.POWER_SERVICE); 
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ServerWakeLock"); 
			wl = acquireWakeLock(wl);
		} catch (IllegalStateException e) {
			TagLogger.error("RP-RT-Engine", "Error instantiating WakeLock. Engine will work without it.");
			wl = null;
		}
		
		return wl;
	}
	
	/**
	 * Acquires only when the lock is not already held; it returns the lock unchanged otherwise, or
	 * null if acquiring throws IllegalStateException.
	 */
	public static PowerManager.WakeLock acquireWakeLock(PowerManager.WakeLock wl) {
		try {
			if (wl != null && !wl.isHeld()) {
				wl.acquire();
				TagLogger.debug("RP-RT-Engine", "WakeLock acquired: " + wl.isHeld());
			} else {
				TagLogger.warn("RP-RT-Engine", "WakeLock not acquired! Already held=" + (wl != null ? wl.isHeld() : false) );
			}
		} catch (IllegalStateException e) {
			TagLogger.error("RP-RT-Engine", "Error acquireing WakeLock. Engine will work without it.");
			wl = null;
		}

		return wl;
	}
	
	/**
	 * Releases only a held lock and catches any Throwable, so callers can pass null or an already
	 * released lock.
	 */
	public static void releaseWakeLock(PowerManager.WakeLock wl) {
		try {
			if (wl != null && wl.isHeld()) {
				wl.release();
				TagLogger.debug("RP-RT-Engine", "WakeLock released.");
			} else {
				TagLogger.warn("RP-RT-Engine", "WakeLock not released!");
			}
		} catch (Throwable e) {
			TagLogger.error("RP-RT-Engine", "Error releasing WakeLock. WakeLock might remain held.");
		}
	}

	/**
	 * A resuming engine never asks for EGL release; otherwise the choice follows playOnResume,
	 * which claimEngine clears on a displaced player.
	 */
	protected void releaseResources(PowerManager.WakeLock held) {
		if (this.resumePrevious) {
			this.mediaPipeline.setReleaseEgl(false);
		} else {
			this.mediaPipeline.setReleaseEgl(playOnResume);
		}
		// The extractors are released only after the pipeline thread has quit.
		playbackClock.queueShutdown();
		this.mediaPipeline.awaitQuit();
		if (this.leftExtractor != null) {
			this.leftExtractor.release();
		}
		if (this.rightExtractor != null) {
			this.rightExtractor.release();
		}
		
		CompositionPlayer.releaseWakeLock(held);
	}

	/**
	 * Clears the static engine slot. If this engine displaced a player, it passes code -1002 to
	 * that player's saved error listener and then forgets the listener.
	 */
	protected void restorePreviousEngine() {
		synchronized (engineLock) {
			try {
				currentEngine = null;
				if (this.resumePrevious) {
					TagLogger.info("RP-RT-Engine", "Resuming previous engine instance");
					this.resumePrevious = false;
					if (previousErrorListener == null) {
						TagLogger.error("RP-RT-Engine", "Previous on error listener not recorded. Cannot resume previous instance!");
					}
					
					if (isExporting()) {
						previousErrorListener.onError(new MediaProducerWrapper((CompositionEncoder)this), -1002, -1);
					} else if (isPlayer()) {
						previousErrorListener.onError(new MediaProducerWrapper((CompositionPlayer)this), -1002, -1);
					}
					
					previousErrorListener = null;
				}
			} catch (Throwable ignore) {
			}
			releasingResources = false;
		}
	}

	/**
	 * Blocks until current engine instance has completely released and invalidated all used resources
	 */
	public void awaitResourceRelease() {
		// Polls every 50 ms and gives up after 2500 ms, about 50 polls. An interrupt is only
		// printed, and the loop keeps waiting.
		long time;
		
		time = System.currentTimeMillis();
		
		while(releasingResources) {
			TagLogger.debug("RP-RT-Engine", "Waiting for CompositionEngine to release resources...");
			try {
				Thread.sleep(50);
				
				if (Math.abs(System.currentTimeMillis() - time) > 2500) {
					TagLogger.error("RP-RT-Engine", "Error while waiting for CompositionEngine to release resources!");
					break;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only a running player is displaced; an earlier encoder in the slot is simply replaced.
	 */
	protected void claimEngine() {
		synchronized(engineLock) {
			if (currentEngine != null && currentEngine.isPlayer()) {
				TagLogger.warn("RP-RT-Engine", "Detected previous running instance of CompositionPlayer. Requesting its release");
				// The displaced player keeps its error listener for the later handoff. It gets its
				// load listener queued as an overlay, receives code -1001 through its own onError,
				// loses playOnResume so its EGL release flag is false, and is released on its own
				// thread.
				previousErrorListener = currentEngine.errorListener;
				currentEngine.setClockListener(currentEngine.loadListener);
				currentEngine.onError(new MediaProducerWrapper((CompositionPlayer)currentEngine), -1001, -1);
				currentEngine.setPlayOnResume(false);
				currentEngine.releaseAsync();
				this.resumePrevious = true;
			}

			currentEngine = this;
		}
	}
	
	protected void setClockListener(LastFrameListener callback) {
		// A null callback queues nothing.
		if (callback != null) {
			this.playbackClock.queueOverlay(callback);
		}
	}
	
	@Override
	public void setFrameListener(CompletionListener listener) {
		this.frameListener = listener;
	}
	
	@Override
	public void setErrorListener(ErrorListener2 listener) {
		this.errorListener = listener;
	}
	
	@Override
	public void setPreparedListener(PreparedListener listener) {
		this.preparedListener = listener;
	}

	@Override
	public void setCompletionListener(InfoListener listener) {
		this.completionListener = listener;
	}

	public void setStateListener(PlaybackListener listener) {
		this.stateListener = listener;
	}

	/**
	 * Releases the engine on a thread of its own.
	 */
	public abstract void releaseAsync();

	public void setLoadListener(LastFrameListener listener) {
		this.loadListener = listener;
	}

	private void prepareWatermark() {
		try {
			// The photo is sized to the encoding profile and reports its texture through
			// onTextureCreated.
			PhotoExtractor photo = new PhotoExtractor(this.encodingProfile.getWidth(), this.encodingProfile.getHeight(), this);

			if (watermarkSource instanceof String) {
				String image = (String) this.watermarkSource;
				AssetFileDescriptor afd = activity.getAssets().openFd(image);
				
				// The asset descriptor is closed after extraction; the File branch loads by
				// absolute path, with no descriptor.
				photo.load(afd, null);
				mediaPipeline.extractPhoto(photo);
				afd.close();
			} else if (watermarkSource instanceof File) {
				photo.load(null, ((File)watermarkSource).getAbsolutePath());
				mediaPipeline.extractPhoto(photo);
			}
			
			// The decoded bitmap is freed once the pipeline has extracted it.
			photo.releaseBitmap();
		} catch (Throwable t) {
			TagLogger.error("RP-RT-Engine", "Error while preparing watermark for encoding. Stopping!");
			t.printStackTrace();
			throw new RuntimeException("Cannot start encoding!");
		}
	}

	@Override
	public void onTextureCreated(int textureId) {
		TagLogger.debug("RP-RT-Engine", "Watermark image loaded successfully!");
		// The window surface's EGL core is made current again after the watermark texture is
		// stored.
		this.surface.setWatermarkTexture(textureId);
		this.windowSurface.getCore().makeCurrent();
	}
	
	// Clears references held by the engine, including the activity
	@Override
	public void release() {
		// The extractors are detached from the activity and dropped here, but releaseResources is
		// what releases them, so that must run first. Most methods dereference these fields, so
		// none should be called after this.
		this.activity = null;
		
		if (this.leftExtractor != null) {
			this.leftExtractor.detachActivity();
			this.leftExtractor = null;
		}
		
		if (this.rightExtractor != null) {
			this.rightExtractor.detachActivity();
			this.rightExtractor = null;
		}
		this.windowSurface = null;
		this.renderer = null;
		this.overlayTrack = null;
		this.videoFilter = null;
		this.leftSection = null;
		this.rightSection = null;
		this.leftVisualTrack = null;
		this.rightVisualTrack = null;
		this.backgroundAudioTrack = null;
		this.composition = null;
		
		this.frameListener = null;
		
		this.errorListener = null;
		this.preparedListener = null;
		this.completionListener = null;
		this.stateListener = null;

		this.loadListener = null;
	}

}
