package com.norritix;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * The framework's managed dialogs for the tests: showDialog(id, args) builds the dialog through
 * onCreateDialog(id, args), as a device does (the stock test shadow asks onCreateDialog(id) only,
 * which the hub's screens do not implement), and removeDialog forgets it.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {

	@RealObject
	private Activity activity;

	private final Map<Integer, Dialog> dialogs = new HashMap<>();

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		Dialog dialog = dialogs.get(id);
		if (dialog == null) {
			dialog = ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onCreateDialog",
					ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
			if (dialog == null) {
				return false;
			}
			dialogs.put(id, dialog);
		}
		ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
				ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
				ClassParameter.from(Bundle.class, args));
		dialog.show();
		return true;
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		Dialog dialog = dialogs.get(id);
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		Dialog dialog = dialogs.remove(id);
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	Dialog dialog(int id) {
		return dialogs.get(id);
	}
}
