/*
 * Dagger binding that supplies IntentStringsImpl objects built with a PackageNameHelper. attach
 * resolves the helper's binding through the linker, getDependencies reports that binding, and get
 * constructs the object from the resolved helper. Because get relies on the binding that attach
 * stores, attach must run first.
 */
package com.bridato.syncdrive.android.ui;

import com.bridato.syncdrive.android.model.util.PackageNameHelper;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class IntentStringsImpl$$InjectAdapter extends Binding<IntentStringsImpl> implements Provider<IntentStringsImpl> {
  private Binding<PackageNameHelper> packageNameBinding;

  public IntentStringsImpl$$InjectAdapter() {
    // Passes the provide key, the members key, a true singleton flag and the class that requires
    // the binding.
    super("com.bridato.syncdrive.android.ui.IntentStringsImpl", "members/com.bridato.syncdrive.android.ui.IntentStringsImpl", true, IntentStringsImpl.class);
  }

  @Override
  public final void attach(Linker plnkr) {
    packageNameBinding = (Binding<PackageNameHelper>) plnkr.requestBinding("com.bridato.syncdrive.android.model.util.PackageNameHelper", IntentStringsImpl.class, getClass().getClassLoader());
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(packageNameBinding);
  }

  @Override
  public final IntentStringsImpl get() {
    return new IntentStringsImpl(packageNameBinding.get());
  }

}
