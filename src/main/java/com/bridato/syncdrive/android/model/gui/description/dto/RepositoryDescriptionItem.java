/*
 * Wraps a repository entry for display. The constructor copies only the entry's name into the
 * inherited repo name and records whether it is the default repository. acceptVisitor routes to
 * the visitor's repository method.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.RepositoryItem;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;

public class RepositoryDescriptionItem extends DescriptionItem
{
    private static final long serialVersionUID = 1587325915515414073L;

    private boolean mIsDefault;

    public RepositoryDescriptionItem(RepositoryItem item, boolean isDefault)
    {
        // Dereferences item, so a null RepositoryItem throws NullPointerException.
        setRepoName(item.getName());
        mIsDefault = isDefault;
    }
    
    @Override
    public void acceptVisitor(DescriptionVisitor descriptionVisitor, ViewHolder viewHolder) 
    {
        descriptionVisitor.visitRepositoryItem(this, viewHolder);
    }
}
