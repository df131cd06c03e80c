/*
 * An activity that runs an authorization-code login in a WebView and hands the resulting tokens to
 * a listener. The caller builds the launch Intent with createIntent or createIntentWithSpcToken,
 * which check the arguments and park them in static fields. onCreate copies them into instance
 * fields and clears the statics. onResume loads the authorize URL. When a redirect to the callback
 * URL carries a code, a RetrieveTokensTask exchanges the code and reports back through
 * onTokensReceived, which forwards the tokens to the caller's listener and finishes the activity.
 */
package com.minonia.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.minonia.api.token.RetrieveTokensTask;
import com.minonia.api.token.listener.AuthTokenListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SAMAuthActivity extends Activity implements AuthTokenListener {

	private static final String TAG = SAMAuthActivity.class.getName();
	/**
	 * Set once the code is captured so later progress events stop touching the bar;
	 * onTokensReceived clears it.
	 */
	boolean finished;
	String clientId, clientSecret, callbackUrl;

	/**
	 * These statics pass parameters from the factory methods to onCreate, because the Intent
	 * carries only the target class. A second factory call made before onCreate replaces the
	 * earlier values.
	 */
	private static String appKey = null;
	private static String appSecret = null;
	private static String redirectUri = null;
	private static AuthTokenListener authTokenListener = null;

	private static String spcToken = null;
	private static String mdn = null;

	private AuthTokenListener tokenListener;

	private String spcTokenValue = null;
	private String mdnValue = null;

	private static void storeParams(String appKey, String appSecret,
			String redirectUri, AuthTokenListener authTokenListener,
			String spcToken, String mdn) {
		SAMAuthActivity.appKey = appKey;
		SAMAuthActivity.appSecret = appSecret;
		SAMAuthActivity.redirectUri = redirectUri;
		SAMAuthActivity.authTokenListener = authTokenListener;
		SAMAuthActivity.spcToken = spcToken;
		SAMAuthActivity.mdn = mdn;
	}

	public static Intent createIntent(Context context, String appKey,
			String appSecret, String redirectUri,
			AuthTokenListener authTokenListener) {

		if (appKey == null) {
			throw new IllegalArgumentException("'appKey' can't be null");
		}

		if (appSecret == null) {
			throw new IllegalArgumentException("'appSecret' can't be null");
		}

		if (authTokenListener == null) {
			throw new IllegalArgumentException(
					"'authTokenListener' can't be null");
		}

		// The plain flow stores no spc token or mdn. redirectUri is not checked here, but onResume
		// needs it to be non-null to start the login.
		storeParams(appKey, appSecret, redirectUri, authTokenListener, null,
				null);

		return new Intent(context, SAMAuthActivity.class);
	}

	public static Intent createIntentWithSpcToken(Context context,
			String appKey, String appSecret, String redirectUri,
			AuthTokenListener authTokenListener, String spcToken, String mdn) {

		if (appKey == null) {
			throw new IllegalArgumentException("'appKey' can't be null");
		}

		if (appSecret == null) {
			throw new IllegalArgumentException("'appSecret' can't be null");
		}

		if (authTokenListener == null) {
			throw new IllegalArgumentException(
					"'authTokenListener' can't be null");
		}

		if (spcToken == null) {
			throw new IllegalArgumentException("'spcToken' can't be null");
		}

		if (mdn == null) {
			throw new IllegalArgumentException("'mdn' can't be null");
		}

		storeParams(appKey, appSecret, redirectUri, authTokenListener, spcToken,
				mdn);

		return new Intent(context, SAMAuthActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		clientId = appKey;
		clientSecret = appSecret;
		callbackUrl = redirectUri;
		tokenListener = authTokenListener;
		spcTokenValue = spcToken;
		mdnValue = mdn;

		// Clearing the statics means a later onCreate, such as after a configuration change, finds
		// nulls, and onResume then takes the relaunch branch.
		storeParams(null, null, null, null, null, null);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Skips all setup when the activity is already finishing.
		if (!isFinishing()) {
			if (clientId != null && clientSecret != null && callbackUrl != null) {

				setContentView(R.layout.auth_dialog);

				final WebView wv = (WebView) findViewById(R.id.web_view);
				final ProgressBar bar = (ProgressBar) findViewById(R.id.progress_bar);
				WebSettings webSettings = wv.getSettings();
				webSettings.setJavaScriptEnabled(true);
				wv.setWebChromeClient(new WebChromeClient() {
					@Override
					public void onProgressChanged(WebView view, int progress) {
						if (finished)
							return;
						bar.setProgress(progress * 100);
						// The bar is hidden once the page reports full progress.
						if (progress == 100)
							bar.setVisibility(View.GONE);
					}
				});

				wv.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						// On an access_denied error the loading stops, a toast is shown and the
						// activity finishes; the listener is not notified on this path.
						String errorParam = Uri.parse(url).getQueryParameter(
								"error");
						if (!TextUtils.isEmpty(errorParam)
								&& "access_denied".equalsIgnoreCase(errorParam)) {
							view.stopLoading();
							Toast toast = Toast.makeText(
									SAMAuthActivity.this,
									getString(R.string.access_denied_message),
									Toast.LENGTH_LONG);
							toast.show();
							finish();
						} else {
							bar.setVisibility(View.VISIBLE);
							bar.setProgress(0);
							String code = Uri.parse(url).getQueryParameter(
									"code");

							// Only a URL that contains callbackUrl and has a code parameter ends
							// the flow; other redirects just reset the bar and keep loading.
							if (code != null && url.contains(callbackUrl)) {
								finished = true;
								view.stopLoading();
								bar.setProgress(1000);
								RetrieveTokensTask retrieveTokensTask = new RetrieveTokensTask(
										code, clientId, clientSecret,
										callbackUrl, SAMAuthActivity.this);
								retrieveTokensTask.execute();
							}
						}
						// Returning false lets the WebView load the URL itself; the callback case
						// was already stopped above.
						return false;
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						// The cache is cleared after every page, so nothing loaded during login
						// stays in the WebView cache.
						view.clearCache(true);
					}

					@Override
					public void onReceivedError(WebView view, int errorCode,
							String description, String failingUrl) {
						ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo activeNetInfo = connectivityManager
								.getActiveNetworkInfo();
						// With no active or connecting network, the page is replaced by a
						// no-connection message; otherwise it is replaced by a generic page-load
						// error.
						boolean isConnected = activeNetInfo != null
								&& activeNetInfo.isConnectedOrConnecting();
						String errorMessage;
						if (!isConnected) {
							errorMessage = getString(R.string.no_connection_error);
						} else {
							errorMessage = getString(R.string.page_load_error);
						}
						view.loadData("<HTML><BODY><center><H4>" + errorMessage
								+ "</H4></center></BODY></HTML>", "text/html",
								"utf-8");
					}
				});

				try {
					// Only redirect_uri is URL-encoded; the other values are appended as they
					// stand. spc_token and deviceid are added below only when they are non-null.
					StringBuilder urlBuilder = new StringBuilder(getString(R.string.auth_base_url)
							+ "/authorizesilent?prompt=login&response_type=code&redirect_uri="
							+ URLEncoder.encode(callbackUrl, "UTF-8")
							+ "&client_id=" + clientId + "&mdn=" + mdnValue);

					if (spcTokenValue != null) {
						urlBuilder.append("&spc_token=").append(spcTokenValue);
					}

					String deviceId = Settings.Secure.getString(
							getContentResolver(), Settings.Secure.ANDROID_ID);

					if (deviceId != null) {
						urlBuilder.append("&deviceid=").append(deviceId);
					}

					Log.d("API Authentication", getString(R.string.auth_base_url));

					wv.loadUrl(urlBuilder.toString());
					bar.setProgress(0);
					bar.setVisibility(View.VISIBLE);
				} catch (UnsupportedEncodingException e) {
					// If encoding fails, no page is loaded on this path.
					Log.e(TAG, "Exception encoding the url");
				}
			} else {
				// With any required parameter missing, the activity closes and the app's launch
				// activity is started in its place.
				finish();
				Intent intent = getPackageManager()
						.getLaunchIntentForPackage(getPackageName());
				startActivity(intent);
			}
		}
	}

	@Override
	public final void onTokensReceived(String accessToken, String refreshToken) {
		// Clearing the flag before the listener runs lets progress updates reach the bar again.
		finished = false;
		tokenListener.onTokensReceived(accessToken, refreshToken);
		finish();
	}

	@Override
	public final void onRevoked(boolean success) {
		// A revocation reaches the caller as null tokens, whatever the value of success.
		tokenListener.onTokensReceived(null, null);
		finish();
	}
}
