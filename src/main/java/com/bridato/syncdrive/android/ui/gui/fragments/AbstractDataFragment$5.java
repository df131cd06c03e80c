package com.bridato.syncdrive.android.ui.gui.fragments;

import android.support.v4.app.FragmentActivity;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.SimpleGuiCallback;

class AbstractDataFragment$5 extends SimpleGuiCallback {

	final FragmentActivity activity;

	final AbstractDataFragment fragment;

	AbstractDataFragment$5(AbstractDataFragment fragment, FragmentActivity activity) {
		super();
		this.fragment = fragment;
		this.activity = activity;

	}//end method init

	@Override
	public final void onSuccess(Object result) {
		// A null result keeps the previous count, so no menu refresh follows.
		Integer integer = (Integer) result;
		int prev = fragment.itemCount;
		if (integer != null) {
			fragment.itemCount = integer;
		}//end if
		// Refresh the options menu only when the count actually changed
		if (prev != this.fragment.itemCount) {
			// runOnUiThread keeps the menu call on the UI thread, whichever thread delivers the
			// result.
			this.activity.runOnUiThread(new AbstractDataFragment$5$1(this));
		}//end if
	}//end method onSuccess

	@Override
	public final boolean onError(Exception exception) {
		return false;
	}//end method onError
}//end class
