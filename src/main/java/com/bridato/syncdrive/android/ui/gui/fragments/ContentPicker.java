/*
 * Callback contract for picking content: it receives a selected path or description item and
 * switches selection on or off.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

public interface ContentPicker {
    public void onPathSelected(final String path);
    public void onDescriptionItemSelected(final DescriptionItem descriptionItem);
    public void setSelectionEnabled(final boolean isSelectionEnabled);
}
