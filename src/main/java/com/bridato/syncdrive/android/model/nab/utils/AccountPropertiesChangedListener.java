/*
 * Callback with no arguments, fired when account properties change.
 */
package com.bridato.syncdrive.android.model.nab.utils;

public interface AccountPropertiesChangedListener {
    void onAccountPropertiesChanged();
}
