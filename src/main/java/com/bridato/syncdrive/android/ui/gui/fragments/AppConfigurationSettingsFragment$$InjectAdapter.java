/*
 * Supplies AppConfigurationSettingsFragment instances to Dagger's object graph and fills in their
 * injected fields. The linker first calls attach to resolve bindings for NabUiUtils, FontUtil and
 * the base fragment's members. getDependencies then reports all three as members-injection
 * dependencies. get creates a new fragment, and injectMembers assigns the two fields and hands the
 * inherited fields to the base binding, so attach must run before get or injectMembers.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.FontUtil;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AppConfigurationSettingsFragment$$InjectAdapter extends Binding<AppConfigurationSettingsFragment> implements Provider<AppConfigurationSettingsFragment>, MembersInjector<AppConfigurationSettingsFragment> {
  private Binding<NabUiUtils> nabUiUtilsBinding;
  private Binding<FontUtil> fontUtilBinding;
  private Binding<AbstractBaseFragment> abstractBaseFragmentBinding;

  public AppConfigurationSettingsFragment$$InjectAdapter() {
    // Passing false as the singleton flag means every get call builds a new fragment instead of
    // reusing one.
    super("com.bridato.syncdrive.android.ui.gui.fragments.AppConfigurationSettingsFragment", "members/com.bridato.syncdrive.android.ui.gui.fragments.AppConfigurationSettingsFragment", false, com.bridato.syncdrive.android.ui.gui.fragments.AppConfigurationSettingsFragment.class);
  }
  @Override
  public void attach(Linker linker) {
    nabUiUtilsBinding = (Binding<NabUiUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.NabUiUtils", com.bridato.syncdrive.android.ui.gui.fragments.AppConfigurationSettingsFragment.class, getClass().getClassLoader());
    fontUtilBinding = (Binding<FontUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FontUtil", com.bridato.syncdrive.android.ui.gui.fragments.AppConfigurationSettingsFragment.class, getClass().getClassLoader());
    // The "members/" key asks only for field injection into the superclass, not for a provider of
    // it, so the fragment's inherited fields get filled as well.
    abstractBaseFragmentBinding = (Binding<AbstractBaseFragment>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment", com.bridato.syncdrive.android.ui.gui.fragments.AppConfigurationSettingsFragment.class, getClass().getClassLoader(), false, true);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(nabUiUtilsBinding);
    injectMembersBindings.add(fontUtilBinding);
    injectMembersBindings.add(abstractBaseFragmentBinding);
  }
  @Override
  public com.bridato.syncdrive.android.ui.gui.fragments.AppConfigurationSettingsFragment get() {
    com.bridato.syncdrive.android.ui.gui.fragments.AppConfigurationSettingsFragment result = new com.bridato.syncdrive.android.ui.gui.fragments.AppConfigurationSettingsFragment();
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(com.bridato.syncdrive.android.ui.gui.fragments.AppConfigurationSettingsFragment object) {
    object.mNabUiUtils = nabUiUtilsBinding.get();
    object.mFontUtil = fontUtilBinding.get();
    // The inherited fields are filled after this class's own two fields. Without this call the
    // base fragment's dependencies would stay unset.
    abstractBaseFragmentBinding.injectMembers(object);
  }
}
