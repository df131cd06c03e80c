/*
 * Builds ShareErrorDialogHelper instances for the dependency graph and fills in their injected
 * fields. attach looks up one binding per dependency from the Linker by its fully qualified type
 * key. getDependencies reports the DialogFactory binding as needed for construction and the other
 * five as needed for member injection. get creates the object through its constructor with the
 * DialogFactory and then calls injectMembers to set the remaining fields. attach must therefore
 * run before get or injectMembers, or the binding fields are still null.
 */
package com.bridato.syncdrive.android.ui.util;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This code is generated using dagger-compiler.  Do not modify by hand.
 */
public final class ShareErrorDialogHelper$$InjectAdapter extends Binding<ShareErrorDialogHelper> implements MembersInjector<ShareErrorDialogHelper>, Provider<ShareErrorDialogHelper> {
  private Binding<PreferencesEndPoint> preferencesEndPoint;
  private Binding<PreferenceManager> preferenceManager;
  private Binding<Utils> utils;
  private Binding<ApiConfigManager> apiConfigManager;
  private Binding<NabUtil> nabUtil;
  private Binding<DialogFactory> dialogFactory;

  public ShareErrorDialogHelper$$InjectAdapter() {
    // The first key is used to provide the type and the second, prefixed with members/, to inject
    // its members. true marks the binding as a singleton, and the class is recorded as the
    // requester.
    super("com.bridato.syncdrive.android.ui.util.ShareErrorDialogHelper", "members/com.bridato.syncdrive.android.ui.util.ShareErrorDialogHelper", true, ShareErrorDialogHelper.class);
  }

  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified class names. The DialogFactory binding feeds the constructor, and
    // the other five feed the package-visible fields set in injectMembers.
    dialogFactory = (Binding<DialogFactory>)linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", ShareErrorDialogHelper.class, getClass().getClassLoader());
    preferencesEndPoint = (Binding<PreferencesEndPoint>)linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", ShareErrorDialogHelper.class, getClass().getClassLoader());
    preferenceManager = (Binding<PreferenceManager>)linker.requestBinding("com.bridato.syncdrive.android.model.util.PreferenceManager", ShareErrorDialogHelper.class, getClass().getClassLoader());
    utils = (Binding<Utils>)linker.requestBinding("com.bridato.syncdrive.android.ui.util.Utils", ShareErrorDialogHelper.class, getClass().getClassLoader());
    apiConfigManager = (Binding<ApiConfigManager>)linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", ShareErrorDialogHelper.class, getClass().getClassLoader());
    nabUtil = (Binding<NabUtil>)linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.NabUtil", ShareErrorDialogHelper.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(dialogFactory);
    injectMembersBindings.add(preferencesEndPoint);
    injectMembersBindings.add(preferenceManager);
    injectMembersBindings.add(utils);
    injectMembersBindings.add(apiConfigManager);
    injectMembersBindings.add(nabUtil);
  }

  @Override
  public ShareErrorDialogHelper get() {
    // Constructor injection happens before field injection, so the five injected fields are still
    // null while the constructor runs.
    ShareErrorDialogHelper result = new ShareErrorDialogHelper(dialogFactory.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ShareErrorDialogHelper object) {
    object.preferencesEndPoint = preferencesEndPoint.get();
    object.preferenceManager = preferenceManager.get();
    object.utils = utils.get();
    object.apiConfigManager = apiConfigManager.get();
    object.nabUtil = nabUtil.get();
  }
}
