/*
 * Runnable that makes the given activity rebuild its options menu, so menu items reflect the
 * fragment's current state.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.support.v7.app.AppCompatActivity;

class AbstractDataFragment$4
  implements Runnable
{
  final AbstractDataFragment fragment;
  final AppCompatActivity activity;

  AbstractDataFragment$4(AbstractDataFragment fragment, AppCompatActivity activity)
  {
    this.fragment = fragment;
    this.activity = activity;
  }
  
  @Override
  public void run()
  {
    this.activity.supportInvalidateOptionsMenu();
  }
}
