/*
 * An AppCompat edit text that clears the flag suppressing the enter-key editor action when an
 * input method connects, so the keyboard can offer that action on enter.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class MultiLineEditText extends AppCompatEditText {

    public MultiLineEditText(Context context) {
        super(context);
    }

    public MultiLineEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiLineEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The superclass fills outAttrs first, so the flag is cleared after its choice; the
        // connection itself is returned unchanged.
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        // let the IME show the editor action on the enter key
        outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;

        return(conn);
    }
}
