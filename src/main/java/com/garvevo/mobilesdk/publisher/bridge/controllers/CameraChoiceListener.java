/*
 * Dialog button handler that opens a still-image camera app. If no camera can be launched, it
 * dismisses the dialog, reports a storePicture error to the page's JavaScript through the saver's
 * callback, and logs the cause.
 */
package com.garvevo.mobilesdk.publisher.bridge.controllers;

import android.content.Context;
import android.content.DialogInterface;

import com.garvevo.mobilesdk.publisher.bridge.js.JavaScriptLibrary;

class CameraChoiceListener implements DialogInterface.OnClickListener
{
	
	CameraChoiceListener(final PictureSaver saver, final Context context) {
		super();
		this.saver = saver;
		this.context = context;
	}
	final PictureSaver saver;
	final Context context;
	
	@Override
	public void onClick(DialogInterface dialogInterface, final int which) {
		try {
			PictureSaver.startCamera(saver, context);
		}
		catch (PictureSaver.CannotSavePictureException ex) {
			dialogInterface.dismiss();
			saver.callback.executeJavaScript(JavaScriptLibrary.buildErrorScript("Error occurred.", "storePicture"));
			PictureSaver.logger.debug("An exception occurred during storePicture", ex);
		}
	}
}
