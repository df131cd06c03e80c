/*
 * A MenuInflater that forwards inflate(int, Menu) to the inflater it wraps; the context given to
 * super is not used by that override.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;

public class MenuInflaterWrapper extends MenuInflater {
    protected MenuInflater menuInflater;

    public MenuInflaterWrapper(Context context, MenuInflater menuInflater) {
        super(context);
        this.menuInflater = menuInflater;
    }

    @Override
    public void inflate(int menuRes, Menu menu) {
        menuInflater.inflate(menuRes, menu);
    }
}
