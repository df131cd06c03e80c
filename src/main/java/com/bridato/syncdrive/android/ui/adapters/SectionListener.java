/*
 * Single-method callback interface for reporting that sections have changed.
 */
package com.bridato.syncdrive.android.ui.adapters;

public interface SectionListener {

    public void onSectionsChanged();
}
