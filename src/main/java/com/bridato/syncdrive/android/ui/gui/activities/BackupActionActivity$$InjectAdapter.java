/*
 * Builds and fills a BackupActionActivity for the Dagger 1 object graph. attach() looks up one
 * binding per injected field by its key, plus the members binding of BaseActivity, and
 * getDependencies() reports them all to the graph. get() and injectMembers() read those bindings,
 * so attach() must run first or every binding field is still null. injectMembers() fills the
 * subclass fields and then hands the same object to the BaseActivity binding, so the inherited
 * fields are filled as well.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncState;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper;
import com.minonia.mockable.android.os.LooperUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * The adapter is a Binding, a MembersInjector and a Provider at once, so the graph can use it
 * either to create an instance or to fill one that already exists.
 */
public final class BackupActionActivity$$InjectAdapter extends Binding<BackupActionActivity> implements MembersInjector<BackupActionActivity>, Provider<BackupActionActivity> {
  private Binding<SyncConfigurationPrefHelper> syncConfigPrefHelperBinding;

  private Binding<DialogFactory> dialogFactoryBinding;

  private Binding<LocalDescriptionChecker> localDescriptionCheckerBinding;

  private Binding<Converter> converterBinding;

  private Binding<NabUiUtils> nabUiUtilsBinding;

  private Binding<SyncState> syncStateBinding;

  private Binding<SyncAllNowMenuHelper> syncAllNowMenuHelperBinding;

  private Binding<LooperUtils> looperUtilsBinding;

  private Binding<PermissionManager> permissionManagerBinding;

  private Binding<BaseActivity> baseActivityBinding;

  public BackupActionActivity$$InjectAdapter() {
    // The first key provides the type and the "members/" key injects its fields. The false flag
    // marks the binding as not a singleton, and the class is the one that requires the binding.
    super("com.bridato.syncdrive.android.ui.gui.activities.BackupActionActivity", "members/com.bridato.syncdrive.android.ui.gui.activities.BackupActionActivity", false, BackupActionActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    syncConfigPrefHelperBinding = (Binding<SyncConfigurationPrefHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper", BackupActionActivity.class, getClass().getClassLoader());
    dialogFactoryBinding = (Binding<DialogFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", BackupActionActivity.class, getClass().getClassLoader());
    localDescriptionCheckerBinding = (Binding<LocalDescriptionChecker>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker", BackupActionActivity.class, getClass().getClassLoader());
    converterBinding = (Binding<Converter>) linker.requestBinding("com.bridato.syncdrive.android.model.util.Converter", BackupActionActivity.class, getClass().getClassLoader());
    nabUiUtilsBinding = (Binding<NabUiUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.NabUiUtils", BackupActionActivity.class, getClass().getClassLoader());
    syncStateBinding = (Binding<SyncState>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.SyncState", BackupActionActivity.class, getClass().getClassLoader());
    syncAllNowMenuHelperBinding = (Binding<SyncAllNowMenuHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper", BackupActionActivity.class, getClass().getClassLoader());
    looperUtilsBinding = (Binding<LooperUtils>) linker.requestBinding("com.minonia.mockable.android.os.LooperUtils", BackupActionActivity.class, getClass().getClassLoader());
    permissionManagerBinding = (Binding<PermissionManager>) linker.requestBinding("com.bridato.syncdrive.android.model.permission.PermissionManager", BackupActionActivity.class, getClass().getClassLoader());
    // The "members/" key asks for the field-injection binding of the superclass rather than a
    // provider of it, so this binding never constructs a BaseActivity. It only fills the fields
    // that BaseActivity declares.
    baseActivityBinding = (Binding<BaseActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.BaseActivity", BackupActionActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into injectMembersBindings and none into getBindings, because get() uses
    // the no-argument constructor and needs these bindings only while filling fields.
    injectMembersBindings.add(syncConfigPrefHelperBinding);
    injectMembersBindings.add(dialogFactoryBinding);
    injectMembersBindings.add(localDescriptionCheckerBinding);
    injectMembersBindings.add(converterBinding);
    injectMembersBindings.add(nabUiUtilsBinding);
    injectMembersBindings.add(syncStateBinding);
    injectMembersBindings.add(syncAllNowMenuHelperBinding);
    injectMembersBindings.add(looperUtilsBinding);
    injectMembersBindings.add(permissionManagerBinding);
    injectMembersBindings.add(baseActivityBinding);
  }

  @Override
  public BackupActionActivity get() {
    // The instance is built with no arguments, and every dependency is set afterwards through
    // injectMembers().
    BackupActionActivity result = new BackupActionActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BackupActionActivity object) {
    // Each field is assigned straight from its binding's get(), so each field depends only on how
    // that binding is scoped.
    object.mSyncConfigurationPrefHelper = syncConfigPrefHelperBinding.get();
    object.mDialogFactory = dialogFactoryBinding.get();
    object.mLocalDescriptionChecker = localDescriptionCheckerBinding.get();
    object.mConverter = converterBinding.get();
    object.mNabUiUtils = nabUiUtilsBinding.get();
    object.mSyncState = syncStateBinding.get();
    object.mSyncAllNowMenuHelper = syncAllNowMenuHelperBinding.get();
    object.mLooperUtils = looperUtilsBinding.get();
    object.mPermissionManager = permissionManagerBinding.get();
    // The superclass fields are filled last, after all of the subclass fields have been set.
    baseActivityBinding.injectMembers(object);
  }
}
