/*
 * Dagger binding that builds a StandAloneMainMenuActivity and fills its seven injected fields.
 * attach() resolves a binding for each field type by its fully qualified class-name key, plus the
 * BaseActivity members binding. attach() must run before get() or injectMembers(), because the
 * binding fields are null until then. getDependencies() adds all eight bindings to the
 * members-injection set and adds nothing to the get-bindings set, since construction needs no
 * arguments. get() uses the no-argument constructor and then injectMembers(), which assigns the
 * fields in declaration order and finally delegates to the BaseActivity injector.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class StandAloneMainMenuActivity$$InjectAdapter extends Binding<StandAloneMainMenuActivity> implements Provider<StandAloneMainMenuActivity>, MembersInjector<StandAloneMainMenuActivity> {
  private Binding<PreferencesEndPoint> preferencesEndPointBinding;
  private Binding<SyncUtils> syncUtilsBinding;
  private Binding<SyncConfigurationPrefHelper> syncConfigurationPrefHelperBinding;
  private Binding<NabSyncServiceHandlerFactory> nabSyncServiceHandlerFactoryBinding;
  private Binding<SyncAllNowMenuHelper> syncAllNowMenuHelperBinding;
  private Binding<NabUiUtils> nabUiUtilsBinding;
  private Binding<PreferenceManager> preferenceManagerBinding;
  private Binding<BaseActivity> supertype;

  public StandAloneMainMenuActivity$$InjectAdapter() {
    // The provide key and the "members/" key identify this class. false makes it non-singleton, so
    // each get() returns a new instance.
    super("com.bridato.syncdrive.android.ui.gui.activities.StandAloneMainMenuActivity", "members/com.bridato.syncdrive.android.ui.gui.activities.StandAloneMainMenuActivity", false, StandAloneMainMenuActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    preferencesEndPointBinding = (Binding<PreferencesEndPoint>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", StandAloneMainMenuActivity.class, getClass().getClassLoader());
    syncUtilsBinding = (Binding<SyncUtils>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.SyncUtils", StandAloneMainMenuActivity.class, getClass().getClassLoader());
    syncConfigurationPrefHelperBinding = (Binding<SyncConfigurationPrefHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper", StandAloneMainMenuActivity.class, getClass().getClassLoader());
    nabSyncServiceHandlerFactoryBinding = (Binding<NabSyncServiceHandlerFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory", StandAloneMainMenuActivity.class, getClass().getClassLoader());
    syncAllNowMenuHelperBinding = (Binding<SyncAllNowMenuHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper", StandAloneMainMenuActivity.class, getClass().getClassLoader());
    nabUiUtilsBinding = (Binding<NabUiUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.NabUiUtils", StandAloneMainMenuActivity.class, getClass().getClassLoader());
    preferenceManagerBinding = (Binding<PreferenceManager>) linker.requestBinding("com.bridato.syncdrive.android.model.util.PreferenceManager", StandAloneMainMenuActivity.class, getClass().getClassLoader());
    // The trailing false and true flags mark this request as optional and from a library, unlike
    // the plain requests above. The "members/" prefix selects BaseActivity's members injector, not
    // a provider.
    supertype = (Binding<BaseActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.BaseActivity", StandAloneMainMenuActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All entries go into the members set because these bindings are used only in injectMembers,
    // not in constructing the object.
    injectMembersBindings.add(preferencesEndPointBinding);
    injectMembersBindings.add(syncUtilsBinding);
    injectMembersBindings.add(syncConfigurationPrefHelperBinding);
    injectMembersBindings.add(nabSyncServiceHandlerFactoryBinding);
    injectMembersBindings.add(syncAllNowMenuHelperBinding);
    injectMembersBindings.add(nabUiUtilsBinding);
    injectMembersBindings.add(preferenceManagerBinding);
    injectMembersBindings.add(supertype);
  }

  @Override
  public StandAloneMainMenuActivity get() {
    StandAloneMainMenuActivity result = new StandAloneMainMenuActivity();
    // Construction and injection are kept separate, so instances created by Android rather than by
    // get() can still be filled through injectMembers alone.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(StandAloneMainMenuActivity object) {
    object.mPreferencesEndPoint = preferencesEndPointBinding.get();
    object.mSyncUtils = syncUtilsBinding.get();
    object.mSyncConfigurationPrefHelper = syncConfigurationPrefHelperBinding.get();
    object.mNabSyncServiceHandlerFactory = nabSyncServiceHandlerFactoryBinding.get();
    object.mSyncAllNowMenuHelper = syncAllNowMenuHelperBinding.get();
    // Two of the fields lack the m prefix, so assignments here must use the names exactly as they
    // are declared in the activity.
    object.nabUiUtils = nabUiUtilsBinding.get();
    object.preferenceManager = preferenceManagerBinding.get();
    // The superclass fields are filled after this class's own fields, on the same object.
    supertype.injectMembers(object);
  }

}
