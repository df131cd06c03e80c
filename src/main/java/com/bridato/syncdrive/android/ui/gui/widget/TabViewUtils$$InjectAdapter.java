/*
 * Dagger binding that provides a new TabViewUtils through its no-argument constructor on every
 * get(), with no dependencies to link.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class TabViewUtils$$InjectAdapter extends Binding<TabViewUtils> implements Provider<TabViewUtils> {

  public TabViewUtils$$InjectAdapter() {
    super("com.bridato.syncdrive.android.ui.gui.widget.TabViewUtils", "members/com.bridato.syncdrive.android.ui.gui.widget.TabViewUtils", false, TabViewUtils.class);
  }

  @Override
  public TabViewUtils get() {
    return new TabViewUtils();
  }
}
