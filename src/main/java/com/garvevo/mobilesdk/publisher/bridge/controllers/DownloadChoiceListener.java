package com.garvevo.mobilesdk.publisher.bridge.controllers;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.garvevo.mobilesdk.publisher.bridge.js.JavaScriptLibrary;
import com.garvevo.mobilesdk.publisher.threading.SafeRunnable;

/**
 * Dialog choice that downloads url into the pictures directory on a background thread, as the
 * platform refuses network access on the main thread. Errors, back on the main thread, dismiss the
 * dialog, send a storePicture error script through the callback and are logged.
 */
class DownloadChoiceListener implements DialogInterface.OnClickListener
{
	
	DownloadChoiceListener(final PictureSaver saver, final String url, final Context context) {
		super();
		this.saver = saver;
		this.url = url;
		this.context = context;
	}
	final PictureSaver saver;
	final String url;
	final Context context;
	
	@Override
	public void onClick(final DialogInterface dialogInterface, final int which) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new SafeRunnable() {
			@Override
			public void performRequest() {
				try {
					PictureSaver.savePicture(saver, url, context);
				}
				catch (final PictureSaver.CannotSavePictureException ex) {
					main.post(new Runnable() {
						@Override
						public void run() {
							dialogInterface.dismiss();
							saver.callback.executeJavaScript(JavaScriptLibrary.buildErrorScript("Error occurred.", "storePicture"));
							PictureSaver.logger.debug("An exception occurred during storePicture", ex);
						}
					});
				}
			}
		}, "PictureSaverDownload").start();
	}
}
