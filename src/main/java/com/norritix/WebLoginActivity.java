/*
 * Runs a web login in a JavaScript-enabled WebView opened on the intent's data URL, and reports
 * each page load and error to the static wlCallback. A URL that java.net.URL cannot parse ends the
 * flow. Back finishes with RESULT_OK once any page has loaded, passing the node hash extra back to
 * the caller.
 */
package com.norritix;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalrorio.providers.IWebLoginCallback;
import com.jalrorio.providers.NodeFactory;

import java.net.MalformedURLException;
import java.net.URL;

public class WebLoginActivity extends Activity {
	String nodeHash;
	/**
	 * Becomes true after the first onPageFinished; on Back it decides whether RESULT_OK is
	 * returned.
	 */
	private boolean result = false;
	/**
	 * Static, so it must be set before this activity starts; the page-finished, error and SSL
	 * paths call it inside try/catch without null checks.
	 */
	public static IWebLoginCallback wlCallback;
	
	@Override  
	public void onCreate(Bundle savedInstanceState) {  
       super.onCreate(savedInstanceState);           
       this.requestWindowFeature(Window.FEATURE_NO_TITLE);
   
       WebView wv = new WebView(this);
       WebSettings ws = wv.getSettings();
       ws.setJavaScriptEnabled(true);
       wv.setWebViewClient(new WebLoginWebViewClient());
       wv.loadUrl(getIntent().getData().toString());
       setContentView(wv);
    	}  

	@Override  
	public void onNewIntent(Intent newIntent) {  
	   // Only replaces the intent, so Back reads its extras from the newest one; the page is not
	   // reloaded.
	   setIntent(newIntent);  
	}

	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;  
		switch (keyCode) {  
		   case KeyEvent.KEYCODE_BACK:  
			  if (result) {  
				  Intent in = getIntent();
				  Intent out = new Intent();
				  // The node hash is read and returned under the NodeType class name as key, and
				  // only when it is not empty.
				  String nodeHash = in.getStringExtra(NodeFactory.NodeType.class.getName());
				  if (nodeHash != null && nodeHash.length() > 0)
					  out.putExtra(NodeFactory.NodeType.class.getName(), nodeHash);
				  this.setResult(Activity.RESULT_OK, out);  
			  }  
			  finish();  
			  if (wlCallback != null)
				  wlCallback.onBrowserDone(0);
			  handled = true;
			  break;  
		 }  
		return handled;  
	}  
	
	class WebLoginWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				// Used as a parse test: URLs that java.net.URL rejects, e.g. those with a protocol
				// it has no handler for, end the login. In that case onBrowserDone runs only if
				// onPageFinished accepted the URL; parsable URLs load in this same view.
				new URL(url);
			} catch (MalformedURLException e) {
				boolean ret = wlCallback != null && wlCallback.onPageFinished(url);
				finish();
				if (wlCallback != null && ret)
					wlCallback.onBrowserDone(0);
				return true;
			}
			view.loadUrl(url);
	        return true;
	    }
		  
		@Override
		public void onPageFinished(WebView view, String url) {
			try {
				// A false answer from the callback closes the activity; result is set to true
				// either way.
				if (!wlCallback.onPageFinished(url))
					finish();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	        result = true;
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			try {
				wlCallback.onError(failingUrl);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		 @Override
         public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                            // The load is cancelled on any certificate error, and the callback is
                            // told through onError without the page URL.
                            handler.cancel();
                            try {
                                    wlCallback.onError("");
                            } catch (Exception ex) {
                                    ex.printStackTrace();
                            }
        }
	}
}
