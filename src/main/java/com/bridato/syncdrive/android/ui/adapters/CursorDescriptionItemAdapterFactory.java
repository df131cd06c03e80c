package com.bridato.syncdrive.android.ui.adapters;

import com.bridato.syncdrive.android.model.gui.description.dto.AbstractCursorDescriptionItem;

/**
 * The common type of the factories that make cursor-backed adapters (StoryDescriptionItemAdapterFactory).
 */
public interface CursorDescriptionItemAdapterFactory<T extends AbstractCursorDescriptionItem> {
}
