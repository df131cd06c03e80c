package com.norritix;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the tutorial page whose address HelpActivity hands on under "url".
 */
public class TutorialActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		String url = getIntent().getStringExtra("url");
		if (url != null)
			webView.loadUrl(url);
	}
}
