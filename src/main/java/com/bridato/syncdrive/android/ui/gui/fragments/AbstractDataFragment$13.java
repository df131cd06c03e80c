/*
 * Handles the result of a delete action. It casts the result to a list, asks the UI thread to
 * dismiss the progress dialog if that dialog is showing and an activity exists, and then passes
 * the list to the fragment.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;
import android.app.Dialog;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.SimpleGuiCallback;

import java.util.List;

class AbstractDataFragment$13
  extends SimpleGuiCallback
{
  final AbstractDataFragment fragment;
  final Dialog dialog;
  final Activity activity;

  AbstractDataFragment$13(AbstractDataFragment fragment, Dialog dialog, Activity activity)
  {
    this.fragment = fragment;
    this.dialog = dialog;
    this.activity = activity;
  }
  
  @Override
  public final void onResult(Object result)
  {
    List list = (List)result;
    // runOnUiThread runs the dismissal at once on the UI thread, or posts it from any other
    // thread. In the posted case the fragment call below can run before the dialog is gone.
    if ((this.dialog != null) && (this.dialog.isShowing()) && (this.activity != null)) {
      this.activity.runOnUiThread(new AbstractDataFragment$13$1(this));
    }
    this.fragment.onDeleteFileGuiActionExecuted(list);
  }
}
