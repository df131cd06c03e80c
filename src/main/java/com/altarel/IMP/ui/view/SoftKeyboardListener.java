/*
 * Callback that ShareRecipientEditTextView calls, passing itself, when Back is released before the
 * input method sees it; returning true consumes the event.
 */
package com.altarel.IMP.ui.view;

public interface SoftKeyboardListener {

   //==============================================================================================
   // Public
   //==============================================================================================

   // Events

   boolean onSoftKeyboardBackPressed(Object object);

}
