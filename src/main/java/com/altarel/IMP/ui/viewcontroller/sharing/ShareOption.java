/*
 * Holds one share-menu entry: resource IDs for label, optional subtitle and icon, a tag the click
 * handler reads back, and the view built for it.
 */
package com.altarel.IMP.ui.viewcontroller.sharing;

import android.view.View;

public class ShareOption
{
    /**
     * ShareController stores the share type here as an Integer.
     */
    Object tag;
    Integer label;
    Integer subtitle;
    Integer icon;
    /**
     * Null until setView is called.
     */
    View view;

    public ShareOption(Integer label, Integer subtitle, Integer icon, Object tag)
    {
        this.label = label;
        this.subtitle = subtitle;
        this.icon = icon;
        this.tag = tag;
    }

    public Integer getSubtitle()
    {
        return subtitle;
    }

    public Integer getIcon()
    {
        return icon;
    }

    public Object getTag()
    {
        return tag;
    }

    public View getView()
    {
        return view;
    }

    public void setView(View view)
    {
        this.view = view;
    }
}
