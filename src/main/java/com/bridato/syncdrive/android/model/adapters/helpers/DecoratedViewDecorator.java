/*
 * Lets ViewHolder drive a custom view through text, title, typeface, visibility, enabled, checked
 * and activated setters.
 */
package com.bridato.syncdrive.android.model.adapters.helpers;

import android.graphics.Typeface;

public interface DecoratedViewDecorator {

    void setTypeface(Typeface typeface);

    void setTitle(CharSequence title);

    void setVisible(boolean visible);

    void setText(CharSequence text);

    void setEnabled(boolean enabled);

    void setChecked(boolean checked);

    void setActivated(boolean activated);
}
