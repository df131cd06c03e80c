package com.bridato.syncdrive.android.model.cs.dto;

import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;

/**
 * Resources of one kind in a share (type and subtype, as the share service names them): how many
 * there are, and one of them as a sample.
 */
public interface ResourceGroup {

    String getType();

    String getSubType();

    int getCount();

    ShareResourceDescriptionItem getSample();
}
