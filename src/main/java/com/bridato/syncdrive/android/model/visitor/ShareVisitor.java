package com.bridato.syncdrive.android.model.visitor;

import com.bridato.syncdrive.android.model.adapters.helpers.ResourceViewHolder;
import com.bridato.syncdrive.android.model.adapters.helpers.ShareViewHolder;
import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.cs.dto.ResourceSummaryGroup;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;

/**
 * Visitor for shares and their resources, bound to the matching view holders.
 */
public interface ShareVisitor {
    public void visitViewHolder(ViewHolder holder);
    /**
     * Binds a summary group to a holder, together with a separate string value.
     */
    public void visitResourceSummaryGroup(ResourceSummaryGroup group, ViewHolder holder, String value);
    /**
     * Same item type as visitShareItem, but for a plain ViewHolder rather than a ShareViewHolder.
     */
    public void visitShareItemWithHolder(ShareDescriptionItem item, ViewHolder holder);
    public void visitShareItem(ShareDescriptionItem item, ShareViewHolder holder);
    public void visitShareResourceItem(ShareResourceDescriptionItem item, ResourceViewHolder holder);

    /**
     * Interface definition for a callback to be invoked when a resource of a
     * share is clicked.
     */
    public interface OnResourceClickListener {

        /**
         * Called when a resource is clicked.
         */
        public void onResourceClick(ShareDescriptionItem shareImage,
                int index);
    }

    /**
     * Registers the callback to be invoked when a resource is clicked.
     */
    public void setOnResourceClickListener(OnResourceClickListener listener);
}
