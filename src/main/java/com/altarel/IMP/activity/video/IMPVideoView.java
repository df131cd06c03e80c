/*
 * Sizes a SurfaceView for video in one of three display modes: native pixel size, best fit
 * preserving aspect ratio, or full area. The screen size is read once at construction.
 * setMediaPlayer captures the video dimensions that onMeasure and nativeModeOK compare against it.
 * Without a media player the view measures like a plain SurfaceView.
 */
package com.altarel.IMP.activity.video;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Display;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.altarel.util.Logger;

public class IMPVideoView extends SurfaceView
{
    private static final String TAG = "RP-IMPVideoView";
    private final static int NUM_VIDEO_MODES = 3;
	public final static int VIDEO_PB_NATIVE = 1;
	public final static int VIDEO_PB_BEST   = 2;
	public final static int VIDEO_PB_FULL   = 3;
	
	private int mVideoWidth;
	private int mVideoHeight;
	private int mScreenWidth;
	private int mScreenHeight;
	private MediaPlayer mMediaPlayer;
    private int mVideoMode = VIDEO_PB_BEST;
    
	public IMPVideoView(Context context)
	{
        super(context);
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).
                          getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mScreenWidth = size.x;
        mScreenHeight = size.y;
	}
	
	public IMPVideoView(Context context, AttributeSet attrs)
	{
        super(context, attrs);
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).
                          getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mScreenWidth = size.x;
        mScreenHeight = size.y;
    }
	
	 /**
	  * Cycles 1, 2, 3 and wraps after 3: current mode 3 gives 4, which exceeds NUM_VIDEO_MODES, so
	  * the result is native if the video fits the screen, else best fit.
	  */
	 public int getNextMode(int iCurrentMode)
	 {
		 int iNextMode = iCurrentMode + 1;
		 if( iNextMode > NUM_VIDEO_MODES )
		 {
			 // skipping mode 1 if it's not supported
			 iNextMode = nativeModeOK() ? VIDEO_PB_NATIVE : VIDEO_PB_BEST;
		 }
		 return iNextMode;
	 }
	
	public boolean nativeModeOK()
	{
		// With no player the video size is unknown, so native mode is allowed.
		if( mMediaPlayer == null )
		{
			return true;
		}
		else
		{
			return (mVideoWidth <= mScreenWidth) && (mVideoHeight <= mScreenHeight);
		}
	}
	
	void setVideoMode(int iVideoMode)
	{
        Logger.debug(TAG, "Real Player VideoView::setVideoMode " + mVideoMode + " -> " + iVideoMode);

		// Without a player the mode is stored at once and the check below then finds no change, so
		// no layout is requested until a player is set.
		if (mMediaPlayer == null)
		{
			mVideoMode = iVideoMode;
		}

		if (mVideoMode != iVideoMode)
		{
			mVideoMode = iVideoMode;
            requestLayout();
		}
	}

	void setMediaPlayer(MediaPlayer mp, int videoMode)
	{
		mMediaPlayer = mp;
		mVideoMode = videoMode;
        try {
             // If the player is in a state that rejects these queries, the previous dimensions are
             // kept and only a warning is logged.
             mVideoWidth = mMediaPlayer.getVideoWidth();
             mVideoHeight = mMediaPlayer.getVideoHeight();
        } catch (IllegalStateException exc) {
            Logger.warn(TAG, "IllegalStateException " + exc.getMessage());
        }
	}

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
        Logger.debug(TAG, "player:onMeasure start " + MeasureSpec.toString(widthMeasureSpec) + "," +
                 MeasureSpec.toString(heightMeasureSpec));

		if (mMediaPlayer == null)
		{
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		// Starts from the space the parent allows, falling back to the video size when the spec is
		// unspecified.
		int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
		int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
       
		switch(mVideoMode)
		{
	        case VIDEO_PB_FULL:
		    {
		        Logger.debug(TAG, "player:onMeasure in VIDEO_PB_FULL width is "+ width +
		        		", height is "+height);
		        int orientation = this.getResources().getConfiguration().orientation;
		        // In portrait the measured width and height are swapped.
		        if(orientation == Configuration.ORIENTATION_PORTRAIT){
		        	int tmp = 0;
		        	tmp = width;
		        	width = height;
		        	height = tmp;
		        }
				break;
		    }

			case VIDEO_PB_NATIVE:
			{
				if (nativeModeOK())
				{
					width = mVideoWidth;
					height = mVideoHeight;
					break;
				}
				
				// falls through to best fit when native size does not fit the screen
			}

			case VIDEO_PB_BEST:
			{
				if (mVideoWidth > 0 && mVideoHeight > 0) 
				{
					// Compares aspect ratios by cross-multiplying instead of dividing: a 1280x720
					// video in 1080x1920 gives 1280*1920 > 1080*720, so height shrinks to
					// 1080*720/1280 = 607 and width stays 1080. Equal ratios leave the size
					// unchanged.
					if ( mVideoWidth * height  > width * mVideoHeight ) 
					{
						height = width * mVideoHeight / mVideoWidth;
					} 
					else if ( mVideoWidth * height  < width * mVideoHeight ) 
					{
						width = height * mVideoWidth / mVideoHeight;
					}
				}

				break;
			}
		}
        
		Logger.debug(TAG, "player:onMeasure end " + width + "," + height + ":" +
        		 mVideoWidth + "," + mVideoHeight);
		setMeasuredDimension(width, height);
	}
}
