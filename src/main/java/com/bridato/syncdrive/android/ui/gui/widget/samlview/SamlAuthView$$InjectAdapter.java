/*
 * Dagger member-injection binding for SamlAuthView. attach asks the linker for the Log and Build
 * bindings by their class keys, and getDependencies reports both as member-injection dependencies.
 * injectMembers copies their current values into the view's log and buildUtility fields, so attach
 * must run before it.
 */
package com.bridato.syncdrive.android.ui.gui.widget.samlview;

import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.Build;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SamlAuthView$$InjectAdapter extends Binding<SamlAuthView>
                                implements MembersInjector<SamlAuthView> {
  private Binding<Log> logBinding;
  private Binding<Build> buildBinding;

  @Override
  public final void injectMembers(SamlAuthView arg) {
    arg.log = logBinding.get();
    arg.buildUtility = buildBinding.get();
  }

  public SamlAuthView$$InjectAdapter() {
    // Passes no provide key and no singleton flag; the members key names the injection entry for
    // SamlAuthView.
    super(null, "members/com.bridato.syncdrive.android.ui.gui.widget.samlview.SamlAuthView", false, SamlAuthView.class);
  }

  @Override
  public final void attach(Linker linker) {
    logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", SamlAuthView.class, getClass()
            .getClassLoader());
    buildBinding = (Binding<Build>) linker.requestBinding("com.minonia.mockable.android.os.Build", SamlAuthView.class, getClass()
            .getClassLoader());
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(logBinding);
    injectMembersBindings.add(buildBinding);
  }
}
