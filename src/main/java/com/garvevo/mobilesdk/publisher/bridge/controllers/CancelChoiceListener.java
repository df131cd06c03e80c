/*
 * Dialog button handler for declining the store-picture choice: it reports a "Cancelled by user."
 * storePicture error to the page's JavaScript, then dismisses the dialog.
 */
package com.garvevo.mobilesdk.publisher.bridge.controllers;

import android.content.DialogInterface;

import com.garvevo.mobilesdk.publisher.bridge.js.JavaScriptLibrary;

class CancelChoiceListener implements DialogInterface.OnClickListener
{
	
	CancelChoiceListener(final PictureSaver saver) {
		super();
		this.saver = saver;
	}
	final PictureSaver saver;
	
	@Override
	public void onClick(final DialogInterface dialogInterface, final int which) {
		this.saver.callback.executeJavaScript(JavaScriptLibrary.buildErrorScript("Cancelled by user.", "storePicture"));
		dialogInterface.dismiss();
	}
}
