/*
 * Click listener for select-all. With no items it ends the fragment's action mode; otherwise it
 * selects every item.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.view.View;

class AbstractDataFragment$3
  implements View.OnClickListener
{
  final AbstractDataFragment fragment;

  AbstractDataFragment$3(AbstractDataFragment fragment)
  {
    this.fragment = fragment;
  }
  
  @Override
  public void onClick(View view)
  {
    // With zero items there is nothing to select, so the action mode is closed instead of
    // selecting an empty set.
    if (this.fragment.getItemCount2() == 0)
    {
      this.fragment.finishActionMode();
      return;
    }
    this.fragment.selectAll();
  }
}
