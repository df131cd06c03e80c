/*
 * Dagger binding that injects SquareItemsGridView's mLog field. attach obtains the Log binding
 * from the linker, and this must happen before injectMembers reads it; getDependencies lists that
 * binding as a field dependency.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import com.minonia.android.util.Log;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SquareItemsGridView$$InjectAdapter extends Binding<SquareItemsGridView> implements MembersInjector<SquareItemsGridView> {

  private Binding<Log> log;

  public SquareItemsGridView$$InjectAdapter() {
    // The null key makes this a members-only binding: it fills fields of an existing view and
    // never constructs one.
    super(null, "members/com.bridato.syncdrive.android.ui.gui.widget.SquareItemsGridView", false, SquareItemsGridView.class);
  }

  @Override
  public void attach(Linker linker) {
    log = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", SquareItemsGridView.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectFieldsBindings) {
    injectFieldsBindings.add(log);
  }

  @Override
  public void injectMembers(SquareItemsGridView instance) {
    instance.mLog = log.get();
  }
}
