package com.bridato.syncdrive.android.model.adapters.helpers;

import android.view.View;

public class MemberViewHolder extends ViewHolder implements CursorViewHolder {

    /**
     * Only subclasses and package code can build it.
     */
    protected MemberViewHolder(View itemView)
    {
        super(itemView);
    }

}
