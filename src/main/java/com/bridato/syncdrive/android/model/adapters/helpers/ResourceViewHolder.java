/*
 * Combines ViewHolder's view slots with the CursorViewHolder type, adding no members.
 */
package com.bridato.syncdrive.android.model.adapters.helpers;

import android.view.View;

public class ResourceViewHolder extends ViewHolder implements CursorViewHolder {

    public ResourceViewHolder(View itemView)
    {
        super(itemView);
    }

}
