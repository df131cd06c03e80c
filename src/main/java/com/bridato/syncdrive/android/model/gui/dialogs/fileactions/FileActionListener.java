/*
 * Callbacks a file action uses to report confirmation, cancellation or dismissal.
 */
package com.bridato.syncdrive.android.model.gui.dialogs.fileactions;

public interface FileActionListener {

	public boolean onActionConfirmed(FileAction action);

	public boolean onActionCancelled(FileAction action);

	public void onDismissed();
}
