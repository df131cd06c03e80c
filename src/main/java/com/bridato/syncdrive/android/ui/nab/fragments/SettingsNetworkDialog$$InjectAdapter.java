/*
 * Supplies SettingsNetworkDialog instances to the Dagger object graph and fills their injected
 * fields. The linker calls attach first to resolve bindings for BaseActivityUtils, FontUtil and
 * the members of AbsSettingsDialogFragment. get and injectMembers may run only after that, because
 * they read those bindings. get builds a new dialog on every call and then injects it, assigning
 * this class's two fields before handing the object to the superclass binding.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.util.FontUtil;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SettingsNetworkDialog$$InjectAdapter extends Binding<SettingsNetworkDialog> implements Provider<SettingsNetworkDialog>, MembersInjector<SettingsNetworkDialog> {
  private Binding<BaseActivityUtils> mBaseActivityUtils;
  private Binding<FontUtil> mFontUtil;
  /**
   * Keyed with the members/ prefix, so it fills fields on an existing AbsSettingsDialogFragment
   * rather than constructing one.
   */
  private Binding<AbsSettingsDialogFragment> supertype;

  public SettingsNetworkDialog$$InjectAdapter() {
    // NOT_SINGLETON tells the graph not to keep one shared instance, which matches get building a
    // fresh dialog each time.
    super("com.bridato.syncdrive.android.ui.nab.fragments.SettingsNetworkDialog", "members/com.bridato.syncdrive.android.ui.nab.fragments.SettingsNetworkDialog", NOT_SINGLETON, SettingsNetworkDialog.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public final void attach(Linker linker) {
    mBaseActivityUtils = (Binding<BaseActivityUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils", SettingsNetworkDialog.class, getClass().getClassLoader());
    mFontUtil = (Binding<FontUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FontUtil", SettingsNetworkDialog.class, getClass().getClassLoader());
    supertype = (Binding<AbsSettingsDialogFragment>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.nab.fragments.AbsSettingsDialogFragment", SettingsNetworkDialog.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to gather the dependencies of bindings/provider.
   */
  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are member-injection dependencies. Nothing goes into getBindings because the
    // dialog is built with its no-argument constructor.
    injectMembersBindings.add(mBaseActivityUtils);
    injectMembersBindings.add(mFontUtil);
    injectMembersBindings.add(supertype);
  }

  @Override
  public final SettingsNetworkDialog get() {
    SettingsNetworkDialog result = new SettingsNetworkDialog();
    injectMembers(result);
    return result;
  }

  @Override
  public final void injectMembers(SettingsNetworkDialog object) {
    object.mBaseActivityUtils = mBaseActivityUtils.get();
    object.mFontUtil = mFontUtil.get();
    // Runs last, so the dialog is fully injected only once this call returns. A dialog created
    // elsewhere must pass through this method before its injected fields are used.
    supertype.injectMembers(object);
  }

}
