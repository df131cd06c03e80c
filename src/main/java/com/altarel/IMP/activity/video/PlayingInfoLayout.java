/*
 * Shows a brief overlay of where media is playing from and where it is playing on, with an
 * optional logo, fading in and then fading itself out after a timeout. setTitles stores the texts
 * and icons and refreshes the child views. show fades the overlay in and schedules a delayed
 * message, which MessageHandler turns into a call to hide. After shutdown, show and hide do
 * nothing and any queued fade-out message is ignored.
 */
package com.altarel.IMP.activity.video;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarel.RealTimesSDK.R;
import com.altarel.util.Logger;

public class PlayingInfoLayout extends LinearLayout
{
	private final static int DEFAULT_OVERLAY_TIMEOUT = 2000;
	private final static int ANIMATION_FADE_IN_DURATION = 250;
	private final static int ANIMATION_FADE_OUT_DURATION = 500;

	// Static message identifiers
	private final static int MSG_FADE_OUT_VIEW = 1;
	private TextView mPlayingFromTextView;
	private View mPlayingFromView;
	/**
	 * Posts the delayed fade-out and holds a reference back to this layout until shutdown clears
	 * it.
	 */
	private MessageHandler mMessageHandler;
	private String mPlayingFromText;
	private String mPlayingOnText;
	private BitmapDrawable mPlayingOnIcon;
	/**
	 * Set by shutdown; once true, show and hide return without effect.
	 */
	private boolean mIsFinishing;
	private View mSurePlayView;
	private TextView mSurePlayTextView;
	private BitmapDrawable mSurePlayIcon;
	private boolean mShowSurePlayLogo;
	private TextView mPlayingOnTextView;

	public PlayingInfoLayout(Context context)
	{
		super(context);
		initialize(context);
	}
	
	public PlayingInfoLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize(context);
	}
	
	private void initialize(Context context)
	{
		mMessageHandler = new MessageHandler(this);
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.playing_info_layout, this);
		
		mPlayingFromView = v.findViewById(R.id.playing_from_title_rect);
		mPlayingFromTextView = (TextView)v.findViewById(R.id.playing_from_title);
		
		mSurePlayView = v.findViewById(R.id.sure_play_title);
		mSurePlayTextView = (TextView)v.findViewById(R.id.sure_play_text);
		
		mPlayingOnTextView = (TextView)v.findViewById(R.id.playing_on_title);
		
		mSurePlayIcon = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.icn_sureplay));
    }
	
    public void setTitles(BitmapDrawable playing_on_icon, String playing_from_text, String playing_on_text, boolean showsureplay)
    {
    	mPlayingOnIcon = playing_on_icon;
    	mPlayingFromText = playing_from_text;
    	mPlayingOnText = playing_on_text;
    	
    	mShowSurePlayLogo = showsureplay;
    	
    	refreshControls();
	}
    
    public void show() 
    { 
    	show(DEFAULT_OVERLAY_TIMEOUT); 
    }
    
    public void show(int timeout)
    { 
    	Logger.debug("RP-VideoPlayer", "playing info layout: show " + timeout + " ms");
    	
    	if (!mIsFinishing)
    	{
	    	// When the overlay is already visible only the fade-out timer restarts, so repeated
	    	// calls keep it up without replaying the fade-in.
	    	if (this.isShown() == false)
	        {
	    		refreshControls();
	    		
	        	// start timer to fade out 
                startFadeOutTimer(timeout);

	            ObjectAnimator fadeInAnimation = ObjectAnimator.ofFloat(this, "alpha", 0.0f, 1.0f);
	            fadeInAnimation.setDuration(ANIMATION_FADE_IN_DURATION);
	            fadeInAnimation.addListener(new AnimatorListenerAdapter()
	            {
	                @Override
	                public void onAnimationStart(Animator animation)
	                {
	                	// Made visible only once the fade-in begins, with alpha driven up from 0.
	                	PlayingInfoLayout.this.setVisibility(View.VISIBLE);
	                }
	            });
	            fadeInAnimation.start();
	        }
	        else 
	        {
	        	startFadeOutTimer(timeout);
	        }
    	}
    }
    
    public void hide()
    {
    	Logger.debug("RP-VideoPlayer", "playing info layout: hide");
    	
    	if (!mIsFinishing)
    	{
	    	// Any pending timed fade-out is cancelled first so it cannot fire a second hide after
	    	// this one.
	    	mMessageHandler.removeMessages(MSG_FADE_OUT_VIEW);
	    	
	    	if (this.isShown() == true) 
	        {
	            ObjectAnimator fadeOutAnimation = ObjectAnimator.ofFloat(this, "alpha", 1.0f, 0.0f);
	            fadeOutAnimation.setDuration(ANIMATION_FADE_OUT_DURATION);
	        	fadeOutAnimation.addListener(new AnimatorListenerAdapter()
	            {
	                @Override
	                public void onAnimationEnd(Animator animation)
	                {
	                	// GONE is set only after the fade ends, so isShown stays true during the
	                	// 500 ms fade and a show call in that window only restarts the timer.
	                	PlayingInfoLayout.this.setVisibility(View.GONE);
	                }
	            });
	        	fadeOutAnimation.start();
	        }
    	}
    }
    
    public void shutdown()
    {
    	// hide runs before the flag is set, because hide does nothing once mIsFinishing is true.
    	hide();
    	mIsFinishing = true;
    	if (mMessageHandler != null)
    	{
    		// Detaches the handler so that a fade-out message already queued finds no parent.
    		mMessageHandler.doCleanUp();
    	}
    }
    
    public boolean isFinishing()
    {
    	return mIsFinishing;
    }
    
    private void refreshControls()
    {
    	// When the playing-from text is null its row becomes INVISIBLE, keeping its space, and the
    	// logo view is left in its previous state.
    	if (mPlayingFromText != null)
    	{
    		if (mShowSurePlayLogo)
    		{
	    		this.updateTextWithIcon(mSurePlayTextView, mSurePlayIcon);
	    		mSurePlayView.setVisibility(View.VISIBLE);
    		}
    		else
    		{
    			mSurePlayView.setVisibility(View.GONE);
    		}
    		
    		if (mPlayingOnIcon != null)
    		{
    			this.updateTextWithIcon(mPlayingFromTextView, mPlayingOnIcon);
    			// Two leading spaces separate the text from the icon drawn to its left.
    			mPlayingFromTextView.setText("  " + mPlayingFromText);
    		}
    		else
    		{
    			mPlayingFromTextView.setText(mPlayingFromText);
    		}
    		
    		mPlayingFromView.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		mPlayingFromView.setVisibility(View.INVISIBLE);
    	}
    	
    	if (mPlayingOnText != null)
    	{
    		mPlayingOnTextView.setText(mPlayingOnText);
    		mPlayingOnTextView.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		mPlayingOnTextView.setVisibility(View.INVISIBLE);
    	}
    }

    private void startFadeOutTimer(int timeout)
    {
        Message message = mMessageHandler.obtainMessage(MSG_FADE_OUT_VIEW);
        // A timeout of 0 only cancels a pending fade-out, leaving the overlay up until hide is
        // called; otherwise any pending fade-out is replaced by a new one.
        if (timeout != 0) 
        {
            mMessageHandler.removeMessages(MSG_FADE_OUT_VIEW);
            mMessageHandler.sendMessageDelayed(message, timeout);
        }
        else
        {
        	mMessageHandler.removeMessages(MSG_FADE_OUT_VIEW);
        }
    }
    
    /**
     * Static, so it keeps no implicit reference to the layout; doCleanUp drops the explicit parent
     * reference.
     */
    private static class MessageHandler extends Handler
    {
        private PlayingInfoLayout mParent;

        public MessageHandler(PlayingInfoLayout parent)
        {
            mParent = parent;
        }

        public void doCleanUp()
        {
        	mParent = null;
        }
        
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_FADE_OUT_VIEW:
                	
                	if (mParent != null)
                		mParent.hide();

                    break;
            }
        }
    }
    
	private void updateTextWithIcon(TextView tv, BitmapDrawable drawable)
	{
		float scale = this.getResources().getDisplayMetrics().density;
		
		// Scales the drawable's minimum size by screen density and rounds to nearest: a
		// 24-pixel-wide icon at density 2.0 gives 24*2+0.5 = 48.5, truncated to 48.
		drawable.setBounds(0, 0, (int)(drawable.getMinimumWidth() * scale + 0.5f), (int)(drawable.getMinimumHeight() * scale + 0.5f));

	    tv.setCompoundDrawables(drawable, null, null, null);
	}
}
