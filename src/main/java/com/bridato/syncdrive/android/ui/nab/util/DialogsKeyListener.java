/*
 * Consumes every Search and Back key event on a dialog by returning true, so neither reaches the
 * dialog's default handling.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.content.DialogInterface;
import android.view.KeyEvent;

public class DialogsKeyListener implements DialogInterface.OnKeyListener {

	@Override
	public boolean onKey(DialogInterface dialogInterface, int keyCode,
			android.view.KeyEvent event) {
		return KeyEvent.KEYCODE_SEARCH == event.getKeyCode() || KeyEvent.KEYCODE_BACK == event.getKeyCode();
	}

}
