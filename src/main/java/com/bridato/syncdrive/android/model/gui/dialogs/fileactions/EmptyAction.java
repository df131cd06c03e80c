package com.bridato.syncdrive.android.model.gui.dialogs.fileactions;

import android.os.Bundle;

/**
  *
  * An action that does nothing and always reports success when executed.
  *
  */

public class EmptyAction implements FileAction {

    /**
     * Stored as given, so getArguments returns the constructor's bundle unchanged, including null.
     */
    private final Bundle arguments;
    private final int type;
    public EmptyAction(final Bundle arguments, final int type) {
        super();
        this.arguments = arguments;
        // the given type is ignored, an empty action always has type 5
        this.type = 5;
    }

    /**
     * @return the type
     */
    @Override
    public final int getType() {
        return type;
    }

    /**
     * @return the arguments
     */
    @Override
    public final Bundle getArguments() {
        return arguments;
    }

    @Override
    public final boolean execute(final Bundle bundle, final FileActionListener listener) {
        // Never touches the bundle or listener, so no listener callback fires for this action.
        return true;
    }

}
