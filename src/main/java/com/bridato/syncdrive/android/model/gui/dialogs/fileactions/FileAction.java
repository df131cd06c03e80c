package com.bridato.syncdrive.android.model.gui.dialogs.fileactions;

import android.os.Bundle;

/**
 *
 * 
 *An interface for file actions.
 */
public interface FileAction {

    /**
     * @return the type
     */
    public int getType();

    /**
     * @return the arguments
     */
    public Bundle getArguments();

    /**
     * The result is the action's outcome; EmptyAction always returns true.
     */
    public boolean execute(Bundle bundle, FileActionListener listener);
}
