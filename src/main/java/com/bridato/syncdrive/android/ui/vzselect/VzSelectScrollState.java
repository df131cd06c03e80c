/*
 * Callback invoked when a scrolling view reaches its bottom.
 */
package com.bridato.syncdrive.android.ui.vzselect;

public interface VzSelectScrollState {
    void scrollBottomReached();
}
