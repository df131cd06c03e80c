/*
 * Shows the help screen as two views that share one root layout: a panel of buttons (subrootRL)
 * and a terms-of-service view inflated in code and laid over it, with one of the two visible at a
 * time. onCreate builds both views, fills the version label and wires the buttons, which open
 * Wi-Fi setup, the tutorial, or the help and terms pages in another app. back() is the shared exit
 * path for the Back key and the go-back menu item. It returns from the terms view to the button
 * panel first, and finishes the activity only when the panel is already showing.
 */
package com.norritix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HelpActivity extends Activity {
	
	private RelativeLayout rootRL;
	private RelativeLayout subrootRL;
	private Button onlineBtn;
	private Button termsBtn;
	private Button tutorialBtn;
	private Button wifiBtn;
	private View termsView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// required for current style - no title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.setContentView(R.layout.help);
		
		this.rootRL =
			(RelativeLayout)
				this.findViewById(R.id.RelativeLayout01);
		
		this.subrootRL =
			(RelativeLayout)
				this.findViewById(R.id.RelativeLayout02);
		
		this.wifiBtn =
			(Button)
				this.findViewById(R.id.button4);
		
		this.onlineBtn =
			(Button)
				this.findViewById(R.id.button1);
		
		this.termsBtn =
			(Button)
				this.findViewById(R.id.button2);
		
		this.tutorialBtn = 
			(Button)
				this.findViewById(R.id.button3);
		
		// load terms of service into a new view
		LayoutInflater li = 
			(LayoutInflater)
				this.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		 
		this.termsView = 
			li.inflate(R.layout.terms_of_service, null);
		
		// Passing -1 for width and height means MATCH_PARENT, so the terms view fills the root
		// layout on top of the button panel.
		this.rootRL.addView(this.termsView,
			-1,
			-1);
		
		
		// The terms view starts hidden; back() reads its visibility to decide between closing the
		// terms view and finishing.
		this.termsView.setVisibility(View.GONE);
		this.subrootRL.setVisibility(View.VISIBLE);
		
		//
		// set up UI components and listeners
		//
		
		try {

			TextView productVersionTextView =
				(TextView)
					findViewById(R.id.ProductVersionTextView);
			
			// The label is optional in the layout; when it is absent the version lookup is
			// skipped.
			if (null != productVersionTextView) {
				
				PackageInfo packageInfo =
					getPackageManager().getPackageInfo(
						getPackageName(),
						PackageManager.GET_META_DATA);

				String sBuild = packageInfo.versionName;
				String sVersion = "";
				
				// Splits versionName at its last dot: "2.1.37" gives build "2.1" and version "37".
				// A name with no dot, or with only a leading dot, keeps the whole text as build
				// and leaves the version empty.
				int nPos = packageInfo.versionName.lastIndexOf('.');
				if (nPos > 0) {
					sVersion = sBuild.substring(nPos + 1);
					sBuild = sBuild.substring(0, nPos);
				}
				
				String sFormat =
					getString(
						R.string.format_product_version);
				
				String sProductVersion =
					String.format(sFormat,
						sBuild,
						sVersion);

				productVersionTextView.setText(sProductVersion);

			}
			
		}
		catch (Exception ex) {
			// Any failure above, such as a null versionName, only leaves the label unset; the
			// buttons below are still wired.
			ex.printStackTrace();
		}
		
		this.termsBtn
			.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						
						subrootRL.setVisibility(View.GONE);
						termsView.setVisibility(View.VISIBLE);
						
					}
				});
		
		//
		// wifi/online button components
		//
		
		if (null != this.wifiBtn) {
			
			this.wifiBtn
				.setOnClickListener(
					this.onlineWifiButtonListener);
		}

		if (null != this.onlineBtn) {
			
			this.onlineBtn
				.setOnClickListener(
					this.onlineHelpButtonListener);
		}
		
		if (this.termsBtn != null) {
			
			this.termsBtn
				.setOnClickListener(
					this.onlineTermsButtonListener);
			
		}
		
		if (this.tutorialBtn != null) {
			
			this.tutorialBtn
				.setOnClickListener(
					this.onlineTutorialButtonListener);
			
		}
		
	}

	View.OnClickListener onlineWifiButtonListener =
		new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			Intent wifiIntent =
				new Intent(
					HelpActivity.this,
					WifiConfigurationActivity.class);
			
			HelpActivity.this
				.startActivity(
					wifiIntent);
			
		}
	};
	
	View.OnClickListener onlineHelpButtonListener =
		new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Hands help_url to whatever app handles ACTION_VIEW for that address.
			Intent viewIntent =
				new Intent("android.intent.action.VIEW", 
					Uri.parse(HelpActivity.this.getString(R.string.help_url)));
			
			HelpActivity.this
				.startActivity(
					viewIntent);
		}
	};
	
	View.OnClickListener onlineTutorialButtonListener =
		new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			Intent tutorialIntent =
				new Intent(
						HelpActivity.this,
					TutorialActivity.class);

			// The tutorial address travels to TutorialActivity as the "url" extra of the intent.
			tutorialIntent.putExtra(
				"url",
				HelpActivity.this.getString(
					R.string.tutorial_url));
			
			HelpActivity.this
				.startActivity(
					tutorialIntent);
			
		}
	};
	
	View.OnClickListener onlineTermsButtonListener =
		new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			Intent viewIntent =
				new Intent("android.intent.action.VIEW", 
					Uri.parse(HelpActivity.this.getString(R.string.terms_url)));
			
			HelpActivity.this.startActivity(viewIntent);
			
		}
	};
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.help_context_menu, menu);
		return true;
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled = false;
		
		switch(item.getItemId()) {
			
			case R.id.menu_transfer_queue:
				
				handled = true;
				break;
				
			case R.id.menu_exit:

				this.finish(); // Finish the current activity
				handled = true;
				break;
				
			case R.id.menu_go_back:
				
				this.back();
				handled = true;
				break;
				
		}
		
		return handled;
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean result = false;
		
		// The Back key is always consumed and routed to back(), so pressing it while the terms
		// view is showing returns to the panel instead of leaving.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			this.back();
			result = true;
			
		} else {
		
			result =
				super.onKeyDown(
					keyCode,
					event);
			
		}
		
		return result;
	}

	/**
	 * Restores the state onCreate sets up: it hides the terms view and shows the button panel
	 * again.
	 */
	private void back() {
		
		if (this.termsView.getVisibility() == View.VISIBLE) {
			
			this.subrootRL.setVisibility(View.VISIBLE);
			this.termsView.setVisibility(View.GONE);

		} else {
		
			this.finish();
			
		}
		
	}
}
