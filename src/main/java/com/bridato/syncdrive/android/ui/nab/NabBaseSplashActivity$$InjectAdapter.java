/*
 * Injects the dependencies of NabBaseSplashActivity into an activity instance that already exists.
 * attach looks up one binding for each injected field, plus a members binding for the
 * NabBaseActivity superclass. getDependencies reports those bindings to the graph. injectMembers
 * then copies one instance from each binding into the activity's fields and hands the same object
 * to the superclass binding. attach has to run before injectMembers, because every binding field
 * stays null until then.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.accounts.AccountManager;

import com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.utils.DownloadConfigTaskFactory;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory;
import com.bridato.syncdrive.android.ui.nab.util.LocalContentsTaskFactory;
import com.bridato.syncdrive.android.ui.nab.util.NabHelper;
import com.bridato.syncdrive.android.ui.nab.util.NetworkCheck;
import com.bridato.syncdrive.android.ui.util.LogOutTaskFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;
import java.util.concurrent.ThreadFactory;

public final class NabBaseSplashActivity$$InjectAdapter extends Binding<NabBaseSplashActivity>
        implements MembersInjector<NabBaseSplashActivity> {
  private Binding<ErrorDisplayerFactory> mErrorDisplayerFactory;
  private Binding<LocalContentsTaskFactory> mLocalContentsTaskFactory;
  private Binding<LogOutTaskFactory> mLogOutTaskFactory;
  private Binding<LocalMediaScanner> mLocalMediaScanner;
  private Binding<DownloadConfigTaskFactory> mDownloadConfigTaskFactory;
  private Binding<WifiStatusProvider> mWifiStatusProvider;
  private Binding<NabSyncServiceHandlerFactory> mNabSyncServiceHandlerFactory;
  private Binding<SyncConfigurationPrefHelper> mSyncConfigurationPrefHelper;
  private Binding<AccountManager> mAccountManager;
  private Binding<NetworkCheck> mNetworkCheck;
  private Binding<PermissionManager> mPermissionManager;
  private Binding<ThreadFactory> mThreadFactory;
  private Binding<NabHelper> nabHelper;
  /**
   * Members binding of the superclass, so fields declared on NabBaseActivity are injected by its
   * own adapter and not by this one.
   */
  private Binding<NabBaseActivity> supertype;

  public NabBaseSplashActivity$$InjectAdapter() {
    super(null, "members/com.bridato.syncdrive.android.ui.nab.NabBaseSplashActivity", false, NabBaseSplashActivity.class);
  }

  /**
   * Each binding is looked up by the fully qualified type name it provides, with the activity
   * class as the requester. A missing binding is reported against NabBaseSplashActivity.
   */
  @Override public final void attach(Linker linker) {
    mErrorDisplayerFactory = (Binding<ErrorDisplayerFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory", NabBaseSplashActivity.class, getClass().getClassLoader());
    mLocalContentsTaskFactory = (Binding<LocalContentsTaskFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.LocalContentsTaskFactory", NabBaseSplashActivity.class, getClass().getClassLoader());
    mLogOutTaskFactory = (Binding<LogOutTaskFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.LogOutTaskFactory", NabBaseSplashActivity.class, getClass().getClassLoader());
    mLocalMediaScanner = (Binding<LocalMediaScanner>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner", NabBaseSplashActivity.class, getClass().getClassLoader());
    mDownloadConfigTaskFactory = (Binding<DownloadConfigTaskFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.DownloadConfigTaskFactory", NabBaseSplashActivity.class, getClass().getClassLoader());
    mWifiStatusProvider = (Binding<WifiStatusProvider>) linker.requestBinding("com.bridato.syncdrive.android.model.util.WifiStatusProvider", NabBaseSplashActivity.class, getClass().getClassLoader());
    mNabSyncServiceHandlerFactory = (Binding<NabSyncServiceHandlerFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory", NabBaseSplashActivity.class, getClass().getClassLoader());
    mSyncConfigurationPrefHelper = (Binding<SyncConfigurationPrefHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper", NabBaseSplashActivity.class, getClass().getClassLoader());
    mAccountManager = (Binding<AccountManager>) linker.requestBinding("android.accounts.AccountManager", NabBaseSplashActivity.class, getClass().getClassLoader());
    mNetworkCheck = (Binding<NetworkCheck>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.NetworkCheck", NabBaseSplashActivity.class, getClass().getClassLoader());
    mPermissionManager = (Binding<PermissionManager>) linker.requestBinding("com.bridato.syncdrive.android.model.permission.PermissionManager", NabBaseSplashActivity.class, getClass().getClassLoader());
    mThreadFactory = (Binding<ThreadFactory>) linker.requestBinding("java.util.concurrent.ThreadFactory", NabBaseSplashActivity.class, getClass().getClassLoader());
    nabHelper = (Binding<NabHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.NabHelper", NabBaseSplashActivity.class, getClass().getClassLoader());
    // The two extra flags use the longer requestBinding form that only this superclass request
    // needs. It asks for the "members/" key, which names member injection, not construction.
    supertype = (Binding<NabBaseActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.nab.NabBaseActivity", NabBaseSplashActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Every binding, the superclass one included, goes into the dependencies set; the
   * injectedBindings set is left untouched. A field added to the activity needs a matching line
   * here, in attach and in injectMembers.
   */
  @Override public final void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> dependencies) {
    dependencies.add(mErrorDisplayerFactory);
    dependencies.add(mLocalContentsTaskFactory);
    dependencies.add(mLogOutTaskFactory);
    dependencies.add(mLocalMediaScanner);
    dependencies.add(mDownloadConfigTaskFactory);
    dependencies.add(mWifiStatusProvider);
    dependencies.add(mNabSyncServiceHandlerFactory);
    dependencies.add(mSyncConfigurationPrefHelper);
    dependencies.add(mAccountManager);
    dependencies.add(mNetworkCheck);
    dependencies.add(mPermissionManager);
    dependencies.add(mThreadFactory);
    dependencies.add(nabHelper);
    dependencies.add(supertype);
  }

  /**
   * The fields are assigned directly, so the activity's injected fields need package access in
   * this package. This class's own fields are set first, then the superclass binding fills the
   * inherited ones. Each get() call may return a fresh instance, depending on how that type is
   * bound.
   */
  @Override public final void injectMembers(NabBaseSplashActivity object) {
    object.mErrorDisplayerFactory = mErrorDisplayerFactory.get();
    object.mLocalContentsTaskFactory = mLocalContentsTaskFactory.get();
    object.mLogOutTaskFactory = mLogOutTaskFactory.get();
    object.mLocalMediaScanner = mLocalMediaScanner.get();
    object.mDownloadConfigTaskFactory = mDownloadConfigTaskFactory.get();
    object.mWifiStatusProvider = mWifiStatusProvider.get();
    object.mNabSyncServiceHandlerFactory = mNabSyncServiceHandlerFactory.get();
    object.mSyncConfigurationPrefHelper = mSyncConfigurationPrefHelper.get();
    object.mAccountManager = mAccountManager.get();
    object.mNetworkCheck = mNetworkCheck.get();
    object.mPermissionManager = mPermissionManager.get();
    object.mThreadFactory = mThreadFactory.get();
    object.nabHelper = nabHelper.get();
    supertype.injectMembers(object);
  }
}
