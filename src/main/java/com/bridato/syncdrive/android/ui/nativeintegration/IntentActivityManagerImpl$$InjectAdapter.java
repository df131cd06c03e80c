/*
 * Dagger binding that builds the sign-in and routing manager through its injected constructor. The
 * linker first calls attach, which asks for one binding per constructor parameter using that
 * parameter's type name as the key. getDependencies then hands those bindings back so the graph
 * can link and check them before anything is built. get resolves each binding and passes the
 * values, in constructor order, to a new IntentActivityManagerImpl. The field list, the requests
 * in attach, the dependency entries and the arguments in get all follow the same parameter order.
 */
package com.bridato.syncdrive.android.ui.nativeintegration;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.res.Resources;
import android.telephony.TelephonyManager;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.UserEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.StorageMeterTaskFactory;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.PackageNameHelper;
import com.bridato.syncdrive.android.model.util.PlayNowHandler;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.sync.dv.LocalFileCacheInitializer;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;
import com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.ActivityStateHandler;
import com.minonia.android.util.Log;
import com.minonia.mockable.java.io.FileFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Serves as both the graph's binding and a plain Provider, so code that injects
 * Provider<IntentActivityManagerImpl> ends up calling the same get.
 */
public final class IntentActivityManagerImpl$$InjectAdapter extends Binding<IntentActivityManagerImpl> implements Provider<IntentActivityManagerImpl> {
  /**
   * One binding per constructor parameter, 22 in all. Each stays null until attach runs, so
   * getDependencies and get depend on attach having been called first.
   */
  private Binding<Context> contextBinding;
  private Binding<UserEndPoint> userEndPointBinding;
  private Binding<ApiConfigManager> apiConfigManagerBinding;
  private Binding<Log> logBinding;
  private Binding<WifiStatusProvider> wifiStatusProviderBinding;
  private Binding<PreferenceManager> preferenceManagerBinding;
  private Binding<DataStorage> dataStorageBinding;
  private Binding<FileFactory> fileFactoryBinding;
  private Binding<OfflineModeManager> offlineModeManagerBinding;
  private Binding<Resources> resourcesBinding;
  /**
   * The binding is for the Provider itself, not for an ActivityStateHandler instance, so the
   * manager resolves the handler at each call to get rather than at construction.
   */
  private Binding<Provider<ActivityStateHandler>> activityStateHandlerProviderBinding;
  private Binding<StorageMeterTaskFactory> storageMeterTaskFactoryBinding;
  private Binding<BaseActivityUtils> baseActivityUtilsBinding;
  private Binding<WarningFactory> warningFactoryBinding;
  private Binding<PackageNameHelper> packageNameHelperBinding;
  private Binding<VaultSyncManager> vaultSyncManagerBinding;
  private Binding<NabUiUtils> nabUiUtilsBinding;
  private Binding<ActivityRuntimeState> activityRuntimeStateBinding;
  private Binding<LocalFileCacheInitializer> localFileCacheInitializerBinding;
  private Binding<TelephonyManager> telephonyManagerBinding;
  private Binding<AccountManager> accountManagerBinding;
  /**
   * Also a Provider binding; the manager checks this provider for null before routing the play-now
   * action.
   */
  private Binding<Provider<PlayNowHandler>> playNowHandlerProviderBinding;

  public IntentActivityManagerImpl$$InjectAdapter() {
    super("com.bridato.syncdrive.android.ui.nativeintegration.IntentActivityManagerImpl", "members/com.bridato.syncdrive.android.ui.nativeintegration.IntentActivityManagerImpl", true, IntentActivityManagerImpl.class);
  }

  /**
   * Runs once while the graph links this binding. The casts are unchecked because requestBinding
   * returns an untyped binding and only the key string decides what comes back.
   */
  @SuppressWarnings("unchecked")
  @Override
  public final void attach(Linker linker) {
    // Keys are fully qualified type names. IntentActivityManagerImpl.class is recorded as the
    // class requiring the binding, and this adapter's class loader is used to load the requested
    // type.
    contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", IntentActivityManagerImpl.class, getClass().getClassLoader());
    userEndPointBinding = (Binding<UserEndPoint>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.UserEndPoint", IntentActivityManagerImpl.class, getClass().getClassLoader());
    apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", IntentActivityManagerImpl.class, getClass().getClassLoader());
    logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", IntentActivityManagerImpl.class, getClass().getClassLoader());
    wifiStatusProviderBinding = (Binding<WifiStatusProvider>) linker.requestBinding("com.bridato.syncdrive.android.model.util.WifiStatusProvider", IntentActivityManagerImpl.class, getClass().getClassLoader());
    preferenceManagerBinding = (Binding<PreferenceManager>) linker.requestBinding("com.bridato.syncdrive.android.model.util.PreferenceManager", IntentActivityManagerImpl.class, getClass().getClassLoader());
    dataStorageBinding = (Binding<DataStorage>) linker.requestBinding("com.bridato.syncdrive.android.model.util.DataStorage", IntentActivityManagerImpl.class, getClass().getClassLoader());
    fileFactoryBinding = (Binding<FileFactory>) linker.requestBinding("com.minonia.mockable.java.io.FileFactory", IntentActivityManagerImpl.class, getClass().getClassLoader());
    offlineModeManagerBinding = (Binding<OfflineModeManager>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager", IntentActivityManagerImpl.class, getClass().getClassLoader());
    resourcesBinding = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", IntentActivityManagerImpl.class, getClass().getClassLoader());
    // The generic form stays inside the key string, so the request is for
    // Provider<ActivityStateHandler> and not for the handler type alone.
    activityStateHandlerProviderBinding = (Binding<Provider<ActivityStateHandler>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.util.ActivityStateHandler>", IntentActivityManagerImpl.class, getClass().getClassLoader());
    storageMeterTaskFactoryBinding = (Binding<StorageMeterTaskFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.StorageMeterTaskFactory", IntentActivityManagerImpl.class, getClass().getClassLoader());
    baseActivityUtilsBinding = (Binding<BaseActivityUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils", IntentActivityManagerImpl.class, getClass().getClassLoader());
    warningFactoryBinding = (Binding<WarningFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory", IntentActivityManagerImpl.class, getClass().getClassLoader());
    packageNameHelperBinding = (Binding<PackageNameHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.PackageNameHelper", IntentActivityManagerImpl.class, getClass().getClassLoader());
    vaultSyncManagerBinding = (Binding<VaultSyncManager>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager", IntentActivityManagerImpl.class, getClass().getClassLoader());
    nabUiUtilsBinding = (Binding<NabUiUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.NabUiUtils", IntentActivityManagerImpl.class, getClass().getClassLoader());
    activityRuntimeStateBinding = (Binding<ActivityRuntimeState>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState", IntentActivityManagerImpl.class, getClass().getClassLoader());
    localFileCacheInitializerBinding = (Binding<LocalFileCacheInitializer>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.dv.LocalFileCacheInitializer", IntentActivityManagerImpl.class, getClass().getClassLoader());
    telephonyManagerBinding = (Binding<TelephonyManager>) linker.requestBinding("android.telephony.TelephonyManager", IntentActivityManagerImpl.class, getClass().getClassLoader());
    accountManagerBinding = (Binding<AccountManager>) linker.requestBinding("android.accounts.AccountManager", IntentActivityManagerImpl.class, getClass().getClassLoader());
    playNowHandlerProviderBinding = (Binding<Provider<PlayNowHandler>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.util.PlayNowHandler>", IntentActivityManagerImpl.class, getClass().getClassLoader());
  }

  /**
   * All 22 bindings are constructor dependencies, so they go into getBindings.
   * injectMembersBindings gets nothing because the adapter injects no fields.
   */
  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(contextBinding);
    getBindings.add(userEndPointBinding);
    getBindings.add(apiConfigManagerBinding);
    getBindings.add(logBinding);
    getBindings.add(wifiStatusProviderBinding);
    getBindings.add(preferenceManagerBinding);
    getBindings.add(dataStorageBinding);
    getBindings.add(fileFactoryBinding);
    getBindings.add(offlineModeManagerBinding);
    getBindings.add(resourcesBinding);
    getBindings.add(activityStateHandlerProviderBinding);
    getBindings.add(storageMeterTaskFactoryBinding);
    getBindings.add(baseActivityUtilsBinding);
    getBindings.add(warningFactoryBinding);
    getBindings.add(packageNameHelperBinding);
    getBindings.add(vaultSyncManagerBinding);
    getBindings.add(nabUiUtilsBinding);
    getBindings.add(activityRuntimeStateBinding);
    getBindings.add(localFileCacheInitializerBinding);
    getBindings.add(telephonyManagerBinding);
    getBindings.add(accountManagerBinding);
    getBindings.add(playNowHandlerProviderBinding);
  }

  /**
   * Calls get on every binding in constructor parameter order. The class is a singleton, so the
   * graph calls this once, and each call here builds a new manager. When the constructor signature
   * changes, this argument list, attach and the fields must change with it.
   */
  @Override
  public final IntentActivityManagerImpl get() {
    return new IntentActivityManagerImpl(contextBinding.get(), userEndPointBinding.get(), apiConfigManagerBinding.get(), logBinding.get(), wifiStatusProviderBinding.get(), preferenceManagerBinding.get(), dataStorageBinding.get(), fileFactoryBinding.get(), offlineModeManagerBinding.get(), resourcesBinding.get(), activityStateHandlerProviderBinding.get(), storageMeterTaskFactoryBinding.get(), baseActivityUtilsBinding.get(), warningFactoryBinding.get(), packageNameHelperBinding.get(), vaultSyncManagerBinding.get(), nabUiUtilsBinding.get(), activityRuntimeStateBinding.get(), localFileCacheInitializerBinding.get(), telephonyManagerBinding.get(), accountManagerBinding.get(), playNowHandlerProviderBinding.get());
  }

}
