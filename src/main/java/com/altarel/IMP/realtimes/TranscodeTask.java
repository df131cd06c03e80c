package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.transcoder.HelixVideoTranscoder.Format;
import com.altarel.transcoder.HelixVideoTranscoder.Profile;
import com.altarel.transcoder.HelixVideoTranscoder.State;
import com.altarel.transcoder.HelixVideoTranscoder.TimeRange;
import com.altarel.transcoder.HelixVideoTranscoder.TranscodingEngine;
import com.altarel.transcoder.HelixVideoTranscoder.TranscodingListener;
import com.altarel.transcoder.TranscodeManager;
import com.altarel.transcoder.TranscodingException;
import com.altarel.util.TagLogger;

import java.io.File;
import java.util.concurrent.Semaphore;

public final class TranscodeTask implements TranscodingListener {

	public interface ProgressListener2
    {
		public void onProgress(TranscodeTask task, float value);
    }

	/**
	 * The semaphore starts with zero permits, so waitForCompletion blocks until onStateChanged
	 * releases one.
	 */
	private final Semaphore semaphore;
	private State state = State.STATE_UKNOWN;
	private Exception error;
	private final ProgressListener2 listener;

	/**
	 * Starts transcoding the input file into the output file as requested
	 * by the profile and TimeRange parameters. Use waitForCompletion() to
     * block until the transcode finishes (or fails).
	 *
	 * @param sourceFile
	 *            transcoding source file
	 * @param destFile
	 *            transcoding out file
	 * @param profile
	 *            transcoding profile
	 * @param timeRange
	 *            transcoding TimeRange
     * @param mediaItem
     *            mediaItem for a video. Could be null.
	 */
	public TranscodeTask(File sourceFile, File destFile, Profile profile, TimeRange timeRange, MediaItem mediaItem, ProgressListener2 listener) {
        this.listener = listener;
		semaphore = new Semaphore(0);
		TranscodeManager transcodeManager = TranscodeManager.getInstance();
        // When the adjusted bitrate differs from the base bitrate, the base bitrate is passed
        // explicitly.
        if(profile.getAdjustedBitrate() != profile.getBitrate()){
            TagLogger.error("RP-Transcode", "Temporary bitrate override. Using bitrate="+profile.getBitrate());
            transcodeManager.createSession(sourceFile, destFile, profile,
                    Format.FORMAT_MP4_NON_PROGRESSIVE, timeRange,
                    TranscodingEngine.AUTO_DETECTED, null,
                    profile.getBitrate(),this);
        } else if(mediaItem != null && mediaItem.getVideoBitrate() < 1.5 * profile.getAdjustedBitrate()) {
            transcodeManager.createSession(sourceFile, destFile, profile,
                    Format.FORMAT_MP4_NON_PROGRESSIVE, timeRange,
                    TranscodingEngine.AUTO_DETECTED, null,
                    mediaItem.getVideoBitrate(),this);
        } else {
            // Otherwise the session is created with its default format and bitrate.
            transcodeManager.createSession(sourceFile, destFile, profile, timeRange,this);
        }


	}

	/**
	 * Block until the task is complete or thread is interrupted.
	 *
	 * @throws InterruptedException
	 */
	public final void waitForCompletion() throws InterruptedException {
		// Takes the single permit released on the final state. Read getError afterwards to tell
		// success from failure.
		semaphore.acquire();
	}

    /**
     * Cancels all ongoing transcoding
     */
    public static void cancelAll() {
        TranscodeManager.getInstance().cancelCurrent();
    }

    /**
	 * Gets the exception that occurred during the transcoding process, or null
	 * if there was none.
	 */
	public final synchronized Exception getError() {
		return error;
	}

	/**
	 * Gets the last received state of the transcode.
	 */
	public final synchronized State getState() {
		return state;
	}

    @Override
	public final void onStateChanged(State state, HelixVideoTranscoder transcoder) {
		TagLogger.debug("RP-Application", "trans done: " + state);
        synchronized (this) {
            this.state = state;
        }
		// Every state except the two finished states records a TranscodingException. Cancellation
		// counts as an error.
		switch (state) {
			case STATE_FINISHED:
			case STATE_FINISHED_NO_TRANSCODING_NEEDED:
				break;

			case STATE_CANCELED:
				synchronized (this) {
					error = new TranscodingException(state);
				}
				break;

			default:
				synchronized (this) {
					error = new TranscodingException(state);
				}
				break;
		}

		// The release comes after error is set, so a waiter returning from acquire sees the error.
		semaphore.release();
	}

    @Override
    public final void onStateNotified(State state, HelixVideoTranscoder transcoder) {
        TagLogger.debug("RP-Application", "trans state: " + state);
    }

    @Override
    public final void onProgress(float value, HelixVideoTranscoder transcoder) {
       if(listener != null){
           // The transcoder reports progress as 0–100, and it is scaled to 0–1. For example, 50
           // becomes 0.5.
           listener.onProgress(this,value/100);
       }
    }
}
