/*
 * Routes each onResult to onResultWithBundle with null extras, so subclasses implement only that
 * method and must allow a null Bundle.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.callback;

import android.os.Bundle;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;

public abstract class DeleteGuiCallback extends AbstractGuiCallback<Path> {

	@Override
	public void onResult(Path result) {
		onResultWithBundle(result, null);
	}

	public abstract void onResultWithBundle(Path result, Bundle extras);

}
