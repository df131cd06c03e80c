/*
 * Receives the index of the range the user confirmed.
 */
package com.bridato.syncdrive.android.ui.restore;

public interface RestoreTimeRangeSelectCallback {
    void onRangeSelected(int index);
}
