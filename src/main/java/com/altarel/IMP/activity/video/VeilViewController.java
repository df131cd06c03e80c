/*
 * Modal dark-themed screen showing the player veil layout; createVeilController shows it at once
 * and dismissThySelf removes it shortly afterwards.
 */
package com.altarel.IMP.activity.video;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;

public class VeilViewController extends ViewController
{	
	public static VeilViewController createVeilController()
	{
		VeilViewController vv = new VeilViewController();
		vv.showModal(null);
		
		return vv;
	}

	@Override
	public int getModalTheme()
	{
		return R.style.Theme_RPC_Dark_NoActionBar;
	}
	
	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.player_veil, container, false);
		
		return v;
	}
	
	/**
	 * Dismisses this controller after a short delay.
	 */
	public void dismissThySelf()
	{
		// The Handler binds to the calling thread's Looper, so this must be called on a thread
		// that has one; dismiss runs 10 ms later on that thread.
		Handler h = new Handler();
		h.postDelayed(new Runnable() 
		{
			@Override
			public void run() 
			{
				dismiss();
			}
		}, 10);
	}	
}
