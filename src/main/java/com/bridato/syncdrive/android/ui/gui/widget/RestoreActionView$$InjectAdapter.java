/*
 * Fills the injected FontUtil field of a RestoreActionView. attach asks the Linker for the
 * FontUtil binding, getDependencies reports it as a members-injection dependency, and
 * injectMembers copies its current value into the view. attach must run before the other two,
 * because the binding field stays null until then.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import com.bridato.syncdrive.android.ui.util.FontUtil;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class RestoreActionView$$InjectAdapter extends Binding<RestoreActionView> implements MembersInjector<RestoreActionView> {
  private Binding<FontUtil> fontUtilBinding;

  public RestoreActionView$$InjectAdapter() {
    super(null, "members/com.bridato.syncdrive.android.ui.gui.widget.RestoreActionView", false, RestoreActionView.class);
  }

  @Override
  public final void attach(Linker linker) {
    fontUtilBinding = (Binding<FontUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FontUtil", RestoreActionView.class, getClass().getClassLoader());
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(fontUtilBinding);
  }

  @Override
  public final void injectMembers(RestoreActionView object) {
    // Writes the field directly, so mFontUtil must stay non-private and stay in this package.
    object.mFontUtil = fontUtilBinding.get();
  }
}
