/*
 * Dialog button handler that captures the current activity's window as a JPEG through the saver.
 * On failure it dismisses the dialog, sends a storePicture error script through the saver's
 * callback, and logs the cause.
 */
package com.garvevo.mobilesdk.publisher.bridge.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.garvevo.mobilesdk.publisher.bridge.js.JavaScriptLibrary;

class ScreenshotChoiceListener implements DialogInterface.OnClickListener
{
	
	ScreenshotChoiceListener(final PictureSaver saver, final Context context) {
		super();
		this.saver = saver;
		this.context = context;
	}
	final PictureSaver saver;
	final Context context;
	
	@Override
	public void onClick(DialogInterface dialogInterface, final int which) {
		try {
			// Requires the context to be an Activity; any other Context fails this cast with a
			// ClassCastException, which this catch does not handle.
			View view = ((Activity)context).findViewById(android.R.id.content);
			PictureSaver.takeScreenshot(saver, view, context);
		}
		catch (PictureSaver.CannotSavePictureException ex) {
			dialogInterface.dismiss();
			saver.callback.executeJavaScript(JavaScriptLibrary.buildErrorScript("Error occurred.", "storePicture"));
			PictureSaver.logger.debug("An exception occurred during storePicture", ex);
		}
	}
}
