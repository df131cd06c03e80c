/*
 * A FrameLayout with only the one-argument constructor, so it can be built in code but not
 * inflated from XML.
 */
package com.altarel.widget;

import android.content.Context;
import android.widget.FrameLayout;

public final class TaggedFrameLayout extends FrameLayout {
    @SuppressWarnings("unused")
    private static final String TAG = TaggedFrameLayout.class.getName();
        
    /**
     * Constructor.
     * 
     * @param context The app's context.
     */
    public TaggedFrameLayout(final Context context) {
        super(context);
    }
}
