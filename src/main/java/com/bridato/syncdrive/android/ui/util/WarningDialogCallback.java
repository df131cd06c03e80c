/*
 * Single-method callback; implementers react in onConfirmed, which takes no arguments.
 */
package com.bridato.syncdrive.android.ui.util;

public interface WarningDialogCallback {
    void onConfirmed();
}
