/*
 * Adds a hook to an EditText so a listener can act on the back key before the input method handles
 * it.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class RPEditText extends EditText {

    private SoftKeyboardListener keyboardListener;

    public RPEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RPEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RPEditText(Context context) {
        super(context);
    }

    public void setSoftKeyboardListener(SoftKeyboardListener listener) {
        this.keyboardListener = listener;
    }

    /**
     * A back down is never consumed, so the input method still receives it. A back up goes to the
     * listener, if any, whose result decides whether it is consumed. Other keys go through the
     * view's normal key dispatch at this pre-IME stage, and its result is returned.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean consumed = false;

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                if (keyboardListener != null) {
                    consumed = keyboardListener.onSoftKeyboardBackPressed(this);
                }
            }
        } else {
            consumed = super.dispatchKeyEvent(event);
        }

        return consumed;
    }
}
