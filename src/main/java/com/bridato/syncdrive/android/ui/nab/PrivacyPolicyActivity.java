/*
 * Shows a web page in a WebView whose address comes from a downloaded config. onCreate sets up the
 * action bar and the WebView, then starts a task from DownloadConfigTaskFactory and hands it
 * mHandler. ConfigHandler answers message 0 by loading the URL from mApiConfigManager, and answers
 * message 1 by showing a modal dialog whose button closes the activity. WebClient keeps http and
 * https links inside the WebView, passes other schemes to an ACTION_VIEW intent, and shows the
 * progress bar while a page loads. Super calls and object creation go through small
 * package-private methods that a subclass can override.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.utils.DownloadConfigTaskFactory;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.nab.util.NabCustomAlertDialogBuilder;
import com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan;
import com.minonia.mockable.android.content.IntentFactory;

import java.lang.ref.WeakReference;

import javax.inject.Inject;

public class PrivacyPolicyActivity extends NabBaseActivity
{
	static final String TAG = PrivacyPolicyActivity.class.getSimpleName();
	WebView mWebView;
	ProgressBar progress;
	@Inject
	DownloadConfigTaskFactory mDownloadConfigTaskFactory;
	@Inject
	CustomTypefaceSpan mCustomTypefaceSpan;
	@Inject
	IntentFactory mIntentFactory;

	/**
	 * Created while the activity is constructed; the handler holds only a weak reference, so a
	 * pending message does not keep a finished activity reachable.
	 */
	ConfigHandler mHandler= new ConfigHandler(this);
	
	static class ConfigHandler extends Handler {
        final WeakReference<PrivacyPolicyActivity> activityRef;

        ConfigHandler(PrivacyPolicyActivity activity) {
            activityRef = new WeakReference<PrivacyPolicyActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
           // If the activity has already been collected, the message is dropped without any
           // effect.
           final PrivacyPolicyActivity activity = activityRef.get();
            if (activity != null) {
            	switch (msg.what) {
        		case 0:
        			// If either the WebView or the config manager is null, message 0 loads
        			// nothing.
        			if (activity.mWebView != null && activity.mApiConfigManager != null) {
        				activity.mWebView.loadUrl(activity.mApiConfigManager.getConfigStringL());
        			}                     
        			
        			break;
        		case 1:
        			// runOnUiThread runs the dialog code at once when called on the UI thread, and
        			// posts it to the UI thread otherwise.
        			activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.setProgressBarIndeterminateVisibility(false);
							TextView textView  = activity.newTextView(activity.getApplicationContext());
							textView.setPadding(20, 15, 20, 15);
							textView.setText(activity.getString(R.string.ek));
							textView.setTextColor(activity.getResources().getColor(R.color.r));
							NabCustomAlertDialogBuilder builder = activity
									.newNabCustomAlertDialogBuilder(activity);
							builder.setTitle(R.string.fd);
							builder.setView(textView);

							builder.setPositiveButton(R.string.jY,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											activity.finish();

										}

									});
							// Touches outside the dialog don't close it; the positive button both
							// dismisses the dialog and finishes the activity.
							builder.setCanceledOnTouchOutside(false);
							builder.show();
						}
					});
        			break;
        		}
            }
        }
    }
	@SuppressLint({"SetJavaScriptEnabled", "MissingSuperCall"})
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	
		// The base onCreate is reached through this wrapper, which is why MissingSuperCall is
		// suppressed; it must run before setContentView and getSupportActionBar.
		nabBaseActivityOnCreate(savedInstanceState);
		mLog.d(TAG, "onCreate", new Object[0]);
		setContentView(R.layout.cz);
		
		final ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setLogo(R.drawable.F);
			SpannableString s = getSpannableStringForActionBar(getResources().getString(
					R.string.lb));
			ab.setTitle(s);
		}
		progress = (ProgressBar) findViewById(R.id.gw);
		mWebView = (WebView) findViewById(R.id.kJ);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebClient());
		// mWebView is assigned before the download starts, so a message 0 that arrives quickly
		// finds it set.
		mDownloadConfigTaskFactory.create(mHandler).execute();
	}
	/* (non-Javadoc)
	 * @see com.bridato.syncdrive.android.ui.nab.NabBaseActivity#initView()
	 */
	@Override
	public void initView() {
		
	}

	
	@Override
	protected void onResume() {
		superPrivacyPolicyOnResume();
		analyticsSessionStart();
	}
	
	void superPrivacyPolicyOnResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		superPrivacyPolicyOnPause();
		 analyticsSessionStop();
	}
	
	
	void superPrivacyPolicyOnPause() {
		super.onPause();
	}
	
	void nabBaseActivityOnCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	SpannableString getSpannableStringForActionBar(CharSequence title) {
		SpannableString s = new SpannableString(title);
		// The span covers the whole title, from 0 to length; with EXCLUSIVE_EXCLUSIVE, text later
		// inserted at either edge does not take the typeface.
		s.setSpan(mCustomTypefaceSpan.withTypeface("NHaasGroteskTXStd-65Md.otf"), 0, s.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}
	
	TextView newTextView(Context baseContext) {
		return new TextView(baseContext);
	}
	
	NabCustomAlertDialogBuilder newNabCustomAlertDialogBuilder(Context context) {
		return new NabCustomAlertDialogBuilder(context);
	}
	
	class WebClient extends WebViewClient
	{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Only the exact lowercase prefixes stay in the WebView, so a URL starting with HTTPS:
			// falls into the intent branch.
			if (url.startsWith("http:") || url.startsWith("https:"))
			{
				view.loadUrl(url);
			}
			else
			{
				// Any other scheme, for example mailto:, is handed to another app; if no app can
				// handle it, the exception is only logged and the page stays as it is.
				Intent intent = mIntentFactory.createIntentWithActionAndUri(Intent.ACTION_VIEW,
						parseUrlToUri(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					mLog.d(TAG, "No activity to handle link", new Object[0]);
				}
			}
			// Returning true in both branches tells the WebView that this client has handled the
			// URL.
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			if (getProgressBar() != null)
			{
				getProgressBar().setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			if (getProgressBar() != null)
			{
				getProgressBar().setVisibility(View.INVISIBLE);
			}
		}
	}

	Uri parseUrlToUri(String url) {
		return Uri.parse(url);
	}
	ProgressBar getProgressBar() {
		return progress;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's up arrow just finishes this activity instead of navigating to a parent.
		case android.R.id.home:
			finish();
			return true;
		}
		return superOnOptionsItemSelected(item);
	}
	
	boolean superOnOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
}
