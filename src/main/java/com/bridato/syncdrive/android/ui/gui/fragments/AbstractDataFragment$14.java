/*
 * Handles the result of a delete action the same way as the other delete callback, except that it
 * skips dismissing the dialog when the activity is already finishing. The list always reaches the
 * fragment.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;
import android.app.Dialog;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.SimpleGuiCallback;

import java.util.List;

class AbstractDataFragment$14
  extends SimpleGuiCallback
{
  final AbstractDataFragment fragment;
  final Dialog dialog;
  final Activity activity;

  AbstractDataFragment$14(AbstractDataFragment fragment, Dialog dialog, Activity activity)
  {
    this.fragment = fragment;
    this.dialog = dialog;
    this.activity = activity;
  }
  
  @Override
  public final void onResult(Object result)
  {
    List list = (List)result;
    // The isFinishing check avoids touching a dialog whose activity is being torn down. Whether or
    // not the dismissal is skipped, the result below is still delivered.
    if ((this.dialog != null) && (this.dialog.isShowing()) && (this.activity != null) && (!this.activity.isFinishing())) {
      this.activity.runOnUiThread(new AbstractDataFragment$14$1(this));
    }
    this.fragment.onDeleteFileGuiActionExecuted(list);
  }
}
