/*
 * Dagger members-injection binding for StatusItemView's mFontUtil field. attach links the FontUtil
 * binding, getDependencies reports it as a field dependency, and injectMembers assigns its
 * instance.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import com.bridato.syncdrive.android.ui.util.FontUtil;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class StatusItemView$$InjectAdapter extends Binding<StatusItemView> implements MembersInjector<StatusItemView> {

  private Binding<FontUtil> fontUtil;

  public StatusItemView$$InjectAdapter() {
    // The null key means this binding only injects into existing views and never constructs one.
    super(null, "members/com.bridato.syncdrive.android.ui.gui.widget.StatusItemView", false, StatusItemView.class);
  }

  @Override
  public void attach(Linker linker) {
    fontUtil = (Binding<FontUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FontUtil", StatusItemView.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectFieldsBindings) {
    injectFieldsBindings.add(fontUtil);
  }

  @Override
  public void injectMembers(StatusItemView instance) {
    // This throws NullPointerException if attach has not run, because fontUtil is only set there.
    instance.mFontUtil = fontUtil.get();
  }
}
