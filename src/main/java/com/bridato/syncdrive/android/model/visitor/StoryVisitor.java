/*
 * Declares the callbacks for story items: two of them take a StoryDescriptionItem with its
 * StoryViewHolder, and one handles a StoryItemDescription that needs only a plain ViewHolder.
 */
package com.bridato.syncdrive.android.model.visitor;

import com.bridato.syncdrive.android.model.adapters.helpers.StoryViewHolder;
import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryItemDescription;

public interface StoryVisitor {

	public void visitStoryItem(StoryDescriptionItem item, StoryViewHolder holder);

	public void visitStoryItemBound(StoryDescriptionItem item,
			StoryViewHolder holder);

	public void visitStoryItemDescription(StoryItemDescription item,
			ViewHolder holder);
}
