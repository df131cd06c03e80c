/*
 * Recipient entry field built on the chips library's contacts view and set up for email-address
 * text. It intercepts the Back key before the input method sees it, and an optional
 * SoftKeyboardListener decides whether the key release is consumed.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.ex.chips.ContactsRecipientEditTextView;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class ShareRecipientEditTextView extends ContactsRecipientEditTextView {

   //==============================================================================================
   // Properties
   //==============================================================================================

   // Objects

   private SoftKeyboardListener softKeyboardListener;




   //==============================================================================================
   // Constructors / Initializers
   //==============================================================================================

   // Constructors

   public ShareRecipientEditTextView(Context context, AttributeSet attrs) {
      super(context, attrs);

      // Suggestions start once two characters are typed.
      setThreshold(2);
      setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
   }




   //==============================================================================================
   // Delegates
   //==============================================================================================

   // SoftKeyboardListener

   public void setSoftKeyboardListener(SoftKeyboardListener listener) {
      softKeyboardListener = listener;
   }




   //==============================================================================================
   // Events
   //==============================================================================================

   // Keyboard Back Handling

   @Override
   public boolean onKeyPreIme(int keyCode, KeyEvent e) {
      boolean result;

      if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
         // Only the Back release reaches the listener; the press returns false, so it passes on to
         // the input method as usual.
         if (e.getAction() != KeyEvent.ACTION_DOWN) {
            if (softKeyboardListener != null) {
               result = softKeyboardListener.onSoftKeyboardBackPressed(this);
            } else {
               // Without a listener, Back is never consumed here.
               result = false;
            }
         } else {
            result = false;
         }
      } else {
         // Other keys go straight into this view's normal key dispatch, and a true result keeps
         // them from the input method.
         result = super.dispatchKeyEvent(e);
      }

      return result;
   }

}
