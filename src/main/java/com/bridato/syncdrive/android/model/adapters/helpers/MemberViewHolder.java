package com.bridato.syncdrive.android.model.adapters.helpers;

public class MemberViewHolder extends ViewHolder implements CursorViewHolder {

    /**
     * Only subclasses and package code can build it, and no item view is supplied.
     */
    protected MemberViewHolder()
    {
        super(null);
    }

}
