package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The title line of the app's dialog layouts (looked up by id and cast by the dialogs and dialog
 * activities). Written from its callers: they set the title by text or by string resource, under
 * the names setTitle and setTitleText.
 */
public class DialogTitle extends TextView {

    public DialogTitle(Context context) {
        super(context);
    }

    public DialogTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialogTitle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final void setTitle(CharSequence title) {
        setText(title);
    }

    public final void setTitle(int resId) {
        setText(resId);
    }

    public final void setTitleText(CharSequence title) {
        setText(title);
    }

    public final void setTitleText(int resId) {
        setText(resId);
    }
}
