package com.altarel.IMP.activity.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The VideoView the HLS view builds on: it keeps the player it prepared, so that the player's
 * picture can be handed back to this view's surface (after a backward seek).
 */
public class VideoViewSpecial extends VideoView {

	private MediaPlayer mPreparedPlayer;

	public VideoViewSpecial(Context context) {
		super(context);
	}

	public VideoViewSpecial(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoViewSpecial(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener) {
		super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mPreparedPlayer = mp;
				if (listener != null) {
					listener.onPrepared(mp);
				}
			}
		});
	}

	@Override
	public void stopPlayback() {
		mPreparedPlayer = null;
		super.stopPlayback();
	}

	/**
	 * Attaches the prepared player to this view's surface again.
	 */
	protected void reconnectSurfaceHolder() {
		if (mPreparedPlayer != null && getHolder().getSurface() != null && getHolder().getSurface().isValid()) {
			mPreparedPlayer.setDisplay(getHolder());
		}
	}
}
