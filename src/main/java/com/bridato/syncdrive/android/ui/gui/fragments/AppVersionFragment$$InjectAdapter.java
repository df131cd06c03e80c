/*
 * Supplies AppVersionFragment instances to Dagger's object graph and fills in their injected
 * fields. attach resolves bindings for ToastFactory, ClientLoggingUtils and the base fragment's
 * members. getDependencies reports all three as members-injection dependencies. get creates a new
 * fragment, and injectMembers sets the toast factory and logging utility and then lets the base
 * binding fill the inherited fields, so attach must run before either.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.ui.clientlogging.ClientLoggingUtils;
import com.minonia.mockable.android.widget.ToastFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AppVersionFragment$$InjectAdapter extends Binding<AppVersionFragment> implements Provider<AppVersionFragment>, MembersInjector<AppVersionFragment> {
  private Binding<ToastFactory> toastFactoryBinding;
  private Binding<ClientLoggingUtils> clientLoggingUtilsBinding;
  private Binding<AbstractBaseFragment> abstractBaseFragmentBinding;

  public AppVersionFragment$$InjectAdapter() {
    // The singleton flag is false, so each get call returns a new fragment.
    super("com.bridato.syncdrive.android.ui.gui.fragments.AppVersionFragment", "members/com.bridato.syncdrive.android.ui.gui.fragments.AppVersionFragment", false, com.bridato.syncdrive.android.ui.gui.fragments.AppVersionFragment.class);
  }
  @Override
  public void attach(Linker linker) {
    toastFactoryBinding = (Binding<ToastFactory>) linker.requestBinding("com.minonia.mockable.android.widget.ToastFactory", com.bridato.syncdrive.android.ui.gui.fragments.AppVersionFragment.class, getClass().getClassLoader());
    clientLoggingUtilsBinding = (Binding<ClientLoggingUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.clientlogging.ClientLoggingUtils", com.bridato.syncdrive.android.ui.gui.fragments.AppVersionFragment.class, getClass().getClassLoader());
    // The "members/" key requests only field injection for the superclass, so inherited fields
    // such as the API config manager used by the fragment are covered too.
    abstractBaseFragmentBinding = (Binding<AbstractBaseFragment>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment", com.bridato.syncdrive.android.ui.gui.fragments.AppVersionFragment.class, getClass().getClassLoader(), false, true);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(toastFactoryBinding);
    injectMembersBindings.add(clientLoggingUtilsBinding);
    injectMembersBindings.add(abstractBaseFragmentBinding);
  }
  @Override
  public com.bridato.syncdrive.android.ui.gui.fragments.AppVersionFragment get() {
    com.bridato.syncdrive.android.ui.gui.fragments.AppVersionFragment result = new com.bridato.syncdrive.android.ui.gui.fragments.AppVersionFragment();
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(com.bridato.syncdrive.android.ui.gui.fragments.AppVersionFragment object) {
    object.mToastFactory = toastFactoryBinding.get();
    object.clientLoggingUtils = clientLoggingUtilsBinding.get();
    // Runs after this class's own fields are set. Dropping it would leave the base fragment's
    // dependencies unset.
    abstractBaseFragmentBinding.injectMembers(object);
  }
}
