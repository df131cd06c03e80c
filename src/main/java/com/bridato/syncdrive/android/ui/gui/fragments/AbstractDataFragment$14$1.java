/*
 * Runnable that dismisses the dialog held by its enclosing delete-result callback; that callback
 * queues it onto the UI thread.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

class AbstractDataFragment$14$1
  implements Runnable
{
  final AbstractDataFragment$14 callback;

  AbstractDataFragment$14$1(AbstractDataFragment$14 callback)
  {
    this.callback = callback;
  }
  
  @Override
  public void run()
  {
    this.callback.dialog.dismiss();
  }
}
