package com.garvevo.mobilesdk.publisher.bridge.controllers;

import android.content.Context;
import android.content.DialogInterface;

import com.garvevo.mobilesdk.publisher.bridge.js.JavaScriptLibrary;

/**
 * Dialog choice that downloads url into the pictures directory. Errors dismiss the dialog, send a
 * storePicture error script through the callback and are logged.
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
	public void onClick(DialogInterface dialogInterface, final int which) {
		try {
			PictureSaver.savePicture(saver, url, context);
		}
		catch (PictureSaver.CannotSavePictureException ex) {
			dialogInterface.dismiss();
			saver.callback.executeJavaScript(JavaScriptLibrary.buildErrorScript("Error occurred.", "storePicture"));
			PictureSaver.logger.debug("An exception occurred during storePicture", ex);
		}
	}
}
