/*
 * Runnable that dismisses the dialog held by its enclosing delete-result callback; that callback
 * queues it onto the UI thread.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

class AbstractDataFragment$13$1
  implements Runnable
{
  final AbstractDataFragment$13 callback;

  AbstractDataFragment$13$1(AbstractDataFragment$13 callback)
  {
    this.callback = callback;
  }
  
  @Override
  public void run()
  {
    this.callback.dialog.dismiss();
  }
}
