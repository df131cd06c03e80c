/*
 * Wires injected dependencies into BackupActionFragment for the dependency-injection runtime. The
 * linker first calls attach, which looks up one binding per injected field plus a members binding
 * for AbstractBaseFragment. getDependencies then reports all of them as members-injection
 * dependencies. Later, get builds a fragment through its no-argument constructor and passes it to
 * injectMembers. injectMembers copies one value from each binding into the matching fragment
 * field, then runs the superclass injection. Every binding field stays null until attach has run,
 * so get and injectMembers depend on attach having been called first.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.permission.PermissionRequestFactory;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncState;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.FragmentMenuHelper;
import com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper;
import com.minonia.android.analytics.Analytics;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.LooperUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Acts as both the provider for the fragment and its members injector, so the same set of bindings
 * serves both creation and injection of an existing instance.
 */
public final class BackupActionFragment$$InjectAdapter extends Binding<BackupActionFragment> implements MembersInjector<BackupActionFragment>, Provider<BackupActionFragment> {
  /**
   * Each binding field holds the linker's binding for one injected field of the fragment. Each is
   * set once in attach and read in injectMembers.
   */
  private Binding<Analytics> analyticsBinding;
  private Binding<ErrorDisplayerFactory> errorDisplayerFactoryBinding;
  private Binding<NabSyncServiceHandlerFactory> nabSyncServiceHandlerFactoryBinding;
  private Binding<SyncConfigurationPrefHelper> syncConfigurationPrefHelperBinding;
  private Binding<DialogFactory> dialogFactoryBinding;
  private Binding<LocalDescriptionChecker> localDescriptionCheckerBinding;
  private Binding<Converter> converterBinding;
  private Binding<NabUiUtils> nabUiUtilsBinding;
  private Binding<SyncState> syncStateBinding;
  private Binding<SyncAllNowMenuHelper> syncAllNowMenuHelperBinding;
  private Binding<LooperUtils> looperUtilsBinding;
  private Binding<PermissionManager> permissionManagerBinding;
  private Binding<FragmentMenuHelper> fragmentMenuHelperBinding;
  private Binding<PermissionRequestFactory> permissionRequestFactoryBinding;
  private Binding<NabUtil> nabUtilBinding;
  private Binding<IntentFactory> intentFactoryBinding;
  /**
   * Injects the fields declared on AbstractBaseFragment, so the subclass adapter does not have to
   * list them itself.
   */
  private Binding<AbstractBaseFragment> supertypeBinding;

  /**
   * The first key provides the fragment and the "members/" key injects an existing instance. false
   * marks the binding as not a singleton, so each get call returns a new fragment.
   */
  public BackupActionFragment$$InjectAdapter() {
    super("com.bridato.syncdrive.android.ui.gui.fragments.BackupActionFragment", "members/com.bridato.syncdrive.android.ui.gui.fragments.BackupActionFragment", false, BackupActionFragment.class);
  }

  /**
   * Each lookup uses the fragment's fully qualified field type as its key. The fragment class is
   * passed as the requester so that linker errors can name it. Any key with no binding is reported
   * by the linker, not here.
   */
  @Override
  public void attach(Linker linker) {
    analyticsBinding = (Binding<Analytics>) linker.requestBinding("com.minonia.android.analytics.Analytics", BackupActionFragment.class, getClass().getClassLoader());
    errorDisplayerFactoryBinding = (Binding<ErrorDisplayerFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory", BackupActionFragment.class, getClass().getClassLoader());
    nabSyncServiceHandlerFactoryBinding = (Binding<NabSyncServiceHandlerFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory", BackupActionFragment.class, getClass().getClassLoader());
    syncConfigurationPrefHelperBinding = (Binding<SyncConfigurationPrefHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper", BackupActionFragment.class, getClass().getClassLoader());
    dialogFactoryBinding = (Binding<DialogFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", BackupActionFragment.class, getClass().getClassLoader());
    localDescriptionCheckerBinding = (Binding<LocalDescriptionChecker>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker", BackupActionFragment.class, getClass().getClassLoader());
    converterBinding = (Binding<Converter>) linker.requestBinding("com.bridato.syncdrive.android.model.util.Converter", BackupActionFragment.class, getClass().getClassLoader());
    nabUiUtilsBinding = (Binding<NabUiUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.NabUiUtils", BackupActionFragment.class, getClass().getClassLoader());
    syncStateBinding = (Binding<SyncState>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.SyncState", BackupActionFragment.class, getClass().getClassLoader());
    syncAllNowMenuHelperBinding = (Binding<SyncAllNowMenuHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper", BackupActionFragment.class, getClass().getClassLoader());
    looperUtilsBinding = (Binding<LooperUtils>) linker.requestBinding("com.minonia.mockable.android.os.LooperUtils", BackupActionFragment.class, getClass().getClassLoader());
    permissionManagerBinding = (Binding<PermissionManager>) linker.requestBinding("com.bridato.syncdrive.android.model.permission.PermissionManager", BackupActionFragment.class, getClass().getClassLoader());
    fragmentMenuHelperBinding = (Binding<FragmentMenuHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FragmentMenuHelper", BackupActionFragment.class, getClass().getClassLoader());
    permissionRequestFactoryBinding = (Binding<PermissionRequestFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.permission.PermissionRequestFactory", BackupActionFragment.class, getClass().getClassLoader());
    nabUtilBinding = (Binding<NabUtil>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.NabUtil", BackupActionFragment.class, getClass().getClassLoader());
    intentFactoryBinding = (Binding<IntentFactory>) linker.requestBinding("com.minonia.mockable.android.content.IntentFactory", BackupActionFragment.class, getClass().getClassLoader());
    // The supertype is requested by its members key with two extra flags. The false lets
    // AbstractBaseFragment have no injectable members of its own without that being an error.
    supertypeBinding = (Binding<AbstractBaseFragment>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment", BackupActionFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * getBindings is left empty because the fragment is built with a no-argument constructor, so no
   * binding is needed to construct it. Every dependency is needed only for field injection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(analyticsBinding);
    injectMembersBindings.add(errorDisplayerFactoryBinding);
    injectMembersBindings.add(nabSyncServiceHandlerFactoryBinding);
    injectMembersBindings.add(syncConfigurationPrefHelperBinding);
    injectMembersBindings.add(dialogFactoryBinding);
    injectMembersBindings.add(localDescriptionCheckerBinding);
    injectMembersBindings.add(converterBinding);
    injectMembersBindings.add(nabUiUtilsBinding);
    injectMembersBindings.add(syncStateBinding);
    injectMembersBindings.add(syncAllNowMenuHelperBinding);
    injectMembersBindings.add(looperUtilsBinding);
    injectMembersBindings.add(permissionManagerBinding);
    injectMembersBindings.add(fragmentMenuHelperBinding);
    injectMembersBindings.add(permissionRequestFactoryBinding);
    injectMembersBindings.add(nabUtilBinding);
    injectMembersBindings.add(intentFactoryBinding);
    injectMembersBindings.add(supertypeBinding);
  }

  /**
   * Builds a new fragment on each call and fills it before returning it, so callers never see an
   * instance with its fields unset.
   */
  @Override
  public BackupActionFragment get() {
    BackupActionFragment result = new BackupActionFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Each assignment reads the binding's current value at injection time. The fields are written
   * directly, so they must stay non-private in the fragment.
   */
  @Override
  public void injectMembers(BackupActionFragment object) {
    object.mClientAnalytics = analyticsBinding.get();
    object.mErrorDisplayerFactory = errorDisplayerFactoryBinding.get();
    object.mNabSyncServiceHandlerFactory = nabSyncServiceHandlerFactoryBinding.get();
    object.mSyncConfigurationPrefHelper = syncConfigurationPrefHelperBinding.get();
    object.mDialogFactory = dialogFactoryBinding.get();
    object.mLocalDescriptionChecker = localDescriptionCheckerBinding.get();
    object.mConverter = converterBinding.get();
    object.mNabUiUtils = nabUiUtilsBinding.get();
    object.mSyncState = syncStateBinding.get();
    object.mSyncAllNowMenuHelper = syncAllNowMenuHelperBinding.get();
    object.mLooperUtils = looperUtilsBinding.get();
    object.mPermissionManager = permissionManagerBinding.get();
    object.mFragmentMenuHelper = fragmentMenuHelperBinding.get();
    object.mPermissionRequestFactory = permissionRequestFactoryBinding.get();
    object.mNabUtil = nabUtilBinding.get();
    object.intentFactory = intentFactoryBinding.get();
    // The supertype runs after the subclass fields, so the base-class fields are filled last on
    // the same object.
    supertypeBinding.injectMembers(object);
  }
}
