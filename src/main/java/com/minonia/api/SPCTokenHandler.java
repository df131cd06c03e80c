package com.minonia.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

public class SPCTokenHandler {

	private Context context;

	/**
	 * This count is static, so it is shared by all instances; requestToken resets it.
	 */
	private static int attemptCount = 0;

	private SPCTokenListener tokenListener;

	private String token;
	private final Object lock = new Object();
	/**
	 * This static flag is set by the observer's onChange and read by the wait loop.
	 */
	private static volatile boolean tokenChanged;
	private String ssoClientPackage = "com.pelvatix.loginclient";
	private String ssoDownloadablePackage = "com.motricity.verizon.ssodownloadable";
	private String tokenUri = "content://com.pelvatix.loginclient/token/silent";
	private String establishTokenAction = "com.motricity.verizon.ssoengine.Establish_Token";
	private String ssoEnginePackage = "com.motricity.verizon.ssoengine";
	private String tokenColumn = "token";
	private ContentObserver tokenObserver = null;
	private boolean retryEnabled = true;

	public SPCTokenHandler(Context context, SPCTokenListener listener) {
		this.context = context;
		this.tokenListener = listener;
	}

	public final void requestToken() {
		ProviderInfo ssoProviderPackage = null;

		PackageManager pm = context.getPackageManager();
		if (pm != null) {
			// The client package string is passed here as the provider authority.
			ssoProviderPackage = pm.resolveContentProvider(ssoClientPackage, 0);
		}

		if (ssoProviderPackage == null) {
			Log.e("Error", "Provider info null");
			tokenListener.onTokenReceived(null);
		} else {
			String systemApp = ssoProviderPackage.packageName;

			if (systemApp == null) {
				Log.e("Error", "SSO Client not install");
				tokenListener.onTokenReceived(null);
			} else if (systemApp.equals(ssoDownloadablePackage)
					|| systemApp.equals(ssoEnginePackage)) {
				attemptCount = 0;
				queryToken();
				if (token == null) {
					Log.e("Error", "SSO Token exception");
				}
			} else {
				Log.e("Error", "SSO Token exception");
				tokenListener.onTokenReceived(null);
			}

		}
	}

	private void queryToken() {
		// Every nested call increments the count, and the third call reports null and stops.
		this.attemptCount = this.attemptCount + 1;
		/*
		 * Unregister the existing observer to last Token if the content does
		 * not exist
		 */
		if (tokenObserver != null) {
			context.getContentResolver().unregisterContentObserver(tokenObserver);
		}
		// Give up after two attempts and report no token to the caller.
		if (attemptCount > 2) {
			this.tokenListener.onTokenReceived(null);
			return;
		}

		Uri uri = Uri.parse(tokenUri);
		// The broadcast asks for a token to be established before the provider is queried.
		context.sendBroadcast(new Intent(establishTokenAction));

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, null, null, null,
					null);

			if ((cursor != null) && (cursor.moveToFirst())) {
				int colIndex = cursor.getColumnIndex(tokenColumn);
				this.token = cursor.getString(colIndex);
				Log.e(">>>>>>>>>>>>>>>", "TOKEN: " + (token != null ? "received" : "null"));
				if (this.token == null) {
					tokenObserver = new TokenHandlerObserver(null);
					context.getContentResolver().registerContentObserver(uri,
							false, tokenObserver);
					// This blocks the calling thread for up to 2 × 5000 ms = 10 s, so requestToken
					// must run off the main thread.
					int iteration = 1;
					int maxWait = 2;

					// Wait for max of 10 seconds to get the updated token from
					// Sso value discovery.
					while (iteration <= maxWait) {
						// lock for 5 seconds waiting for the token to be
						// changed, this will be handled in
						// TokenHandlerObserver onChange method
						try {
							// The observer notifies lock on a change; otherwise each wait ends on
							// its 5000 ms timeout or an interrupt.
							synchronized (lock) {
								if (!tokenChanged) {
									lock.wait(5000);
								}
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// The flag is reset only after the nested query returns.
						if (tokenChanged == true) {
							queryToken();
							// since we are successful set this value to false
							// back.
							tokenChanged = false;
							break;
						}
						iteration++;
					}
					// Once both waits time out, another broadcast and query are tried while
					// attempts remain.
					if (retryEnabled && iteration > maxWait && attemptCount <= 2) {
						queryToken();
					}
				} else {
					// Base64.DEFAULT wraps lines and appends a trailing newline to the encoded
					// token.
					byte[] tokenByte = this.token.getBytes();
					byte[] base64EncodeToken = Base64.encode(tokenByte,
							Base64.DEFAULT);
					this.token = new String(base64EncodeToken);
					tokenListener.onTokenReceived(this.token);
				}
			} else {
				this.tokenListener.onTokenReceived(null);
			}
		} catch (Exception e) {
			this.tokenListener.onTokenReceived(null);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public interface SPCTokenListener {
		public void onTokenReceived(String token);
	}

	/* Observer to observe the change in SSO token value backend changes */
	class TokenHandlerObserver extends ContentObserver {

		public TokenHandlerObserver(Handler handler) {
			// The handler argument is ignored; a null Handler means onChange is delivered without
			// one. Creating an observer clears the flag.
			super(null);
			tokenChanged = false;
		}

		@Override
		public void onChange(boolean selfChange) {
			// This is a one-shot observer: it unregisters itself on the first change.
			context.getContentResolver().unregisterContentObserver(this);
			synchronized (lock) {
				tokenChanged = true;
				lock.notifyAll();
			}
		}
	}

}
