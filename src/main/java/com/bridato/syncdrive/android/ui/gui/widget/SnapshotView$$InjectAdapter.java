/*
 * Fills the injected FontUtil and Log fields of a SnapshotView. attach asks the Linker for both
 * bindings, getDependencies reports them as members-injection dependencies, and injectMembers
 * copies their current values into the view. attach must run first, because both binding fields
 * stay null until it does.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.minonia.android.util.Log;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SnapshotView$$InjectAdapter extends Binding<SnapshotView> implements MembersInjector<SnapshotView> {
  private Binding<FontUtil> fontUtilBinding;
  private Binding<Log> logBinding;

  public SnapshotView$$InjectAdapter() {
    super(null, "members/com.bridato.syncdrive.android.ui.gui.widget.SnapshotView", false, SnapshotView.class);
  }

  @Override
  public final void attach(Linker linker) {
    fontUtilBinding = (Binding<FontUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FontUtil", SnapshotView.class, getClass().getClassLoader());
    logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", SnapshotView.class, getClass().getClassLoader());
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(fontUtilBinding);
    injectMembersBindings.add(logBinding);
  }

  @Override
  public final void injectMembers(SnapshotView object) {
    // SnapshotView's constructor reads mLog and mFontUtil right after inject returns, so both must
    // be set here; the fields stay package-private for this direct write.
    object.mFontUtil = fontUtilBinding.get();
    object.mLog = logBinding.get();
  }
}
