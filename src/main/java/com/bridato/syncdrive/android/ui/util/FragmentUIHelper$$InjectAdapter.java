/*
 * Supplies the FragmentUIHelper singleton to a Dagger 1 graph: attach looks up the ResourcesHelper
 * binding, getDependencies reports it, and get builds the helper with it.
 */
package com.bridato.syncdrive.android.ui.util;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FragmentUIHelper$$InjectAdapter extends Binding<FragmentUIHelper> implements Provider<FragmentUIHelper> {
  private Binding<ResourcesHelper> resourcesHelper;

  public FragmentUIHelper$$InjectAdapter() {
    // true marks the binding as singleton, matching the @Singleton on FragmentUIHelper, so the
    // graph keeps one instance.
    super("com.bridato.syncdrive.android.ui.util.FragmentUIHelper", "members/com.bridato.syncdrive.android.ui.util.FragmentUIHelper", true, com.bridato.syncdrive.android.ui.util.FragmentUIHelper.class);
  }

  @Override
  public final void attach(Linker linker) {
    resourcesHelper = (Binding<ResourcesHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.ResourcesHelper", FragmentUIHelper.class, getClass().getClassLoader());
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(resourcesHelper);
  }

  @Override
  public final FragmentUIHelper get() {
    return new FragmentUIHelper(resourcesHelper.get());
  }

}
