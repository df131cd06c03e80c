/*
 * Links WaitingForWifiFragment into Dagger's object graph. attach requests the PreferencesEndPoint
 * and WarningFactory bindings plus a members-only binding for the superclass, and getDependencies
 * declares all three for members injection. injectMembers fills the two fields, then hands the
 * inherited fields to the AbstractBaseFragment binding. get builds a new fragment on each call
 * with the no-argument constructor and injects it, so attach has to run first.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class WaitingForWifiFragment$$InjectAdapter extends Binding<WaitingForWifiFragment> implements MembersInjector<WaitingForWifiFragment>, Provider<WaitingForWifiFragment> {
  private Binding<PreferencesEndPoint> pepBinding;
  private Binding<WarningFactory> warningFactoryBinding;
  private Binding<AbstractBaseFragment> abstractBaseFragmentBinding;

  public WaitingForWifiFragment$$InjectAdapter() {
    // The false argument marks the binding as not a singleton, so each get returns a new fragment.
    super("com.bridato.syncdrive.android.ui.gui.fragments.WaitingForWifiFragment", "members/com.bridato.syncdrive.android.ui.gui.fragments.WaitingForWifiFragment", false, WaitingForWifiFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    pepBinding = (Binding<PreferencesEndPoint>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", WaitingForWifiFragment.class, getClass().getClassLoader());
    warningFactoryBinding = (Binding<WarningFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory", WaitingForWifiFragment.class, getClass().getClassLoader());
    // The false flag lets linking succeed even when the superclass declares no injectable members
    // of its own.
    abstractBaseFragmentBinding = (Binding<AbstractBaseFragment>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment", WaitingForWifiFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(pepBinding);
    injectMembersBindings.add(warningFactoryBinding);
    injectMembersBindings.add(abstractBaseFragmentBinding);
  }

  @Override
  public WaitingForWifiFragment get() {
    WaitingForWifiFragment result = new WaitingForWifiFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(WaitingForWifiFragment object) {
    object.mPep = pepBinding.get();
    object.mWarningFactory = warningFactoryBinding.get();
    // Superclass injection runs after this class's own fields are set.
    abstractBaseFragmentBinding.injectMembers(object);
  }

}
