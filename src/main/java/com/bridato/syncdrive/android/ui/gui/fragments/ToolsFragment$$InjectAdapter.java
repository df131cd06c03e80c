/*
 * Links ToolsFragment into Dagger's object graph so the framework can both create it and fill its
 * injected fields. attach asks the Linker for one binding per dependency, plus a members-only
 * binding for the AbstractBaseFragment superclass. getDependencies reports every one of them as a
 * members-injection dependency. injectMembers copies each binding's value into the matching
 * fragment field, then lets the superclass binding fill the inherited fields. get builds a new
 * fragment with the no-argument constructor and runs the same injection, so attach must run before
 * either get or injectMembers, since every binding field is null until then.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.view.LayoutInflater;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.PackageSignatureHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.FontUtil;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * One object serves as binding, provider and members injector for the same type, so it handles
 * both a request for a new ToolsFragment and a request to inject an existing one.
 */
public final class ToolsFragment$$InjectAdapter extends Binding<ToolsFragment> implements MembersInjector<ToolsFragment>, Provider<ToolsFragment> {
  private Binding<DialogFactory> dialogFactoryBinding;
  private Binding<ApiConfigManager> apiConfigManagerBinding;
  private Binding<PackageSignatureHelper> packageSignatureHelperBinding;
  private Binding<DownloadDescriptionItemHolder> downloadDescriptionItemHolderBinding;
  private Binding<DownloadQueue> downloadQueueBinding;
  private Binding<WarningFactory> warningFactoryBinding;
  private Binding<AuthenticationStorage> authenticationStorageBinding;
  private Binding<SyncUtils> syncUtilsBinding;
  private Binding<UploadQueue> uploadQueueBinding;
  private Binding<ActivityLauncher> activityLauncherBinding;
  private Binding<NabUiUtils> nabUiUtilsBinding;
  private Binding<NabUtil> nabUtilBinding;
  /**
   * This asks for the same AuthenticationStorage key as authenticationStorageBinding, so the
   * fragment's two AuthenticationStorage fields are filled from bindings for one key.
   */
  private Binding<AuthenticationStorage> mAuthenticationStorageBinding;
  private Binding<LayoutInflater> layoutInflaterBinding;
  private Binding<FontUtil> fontUtilBinding;
  /**
   * This is a members-only binding for the superclass: it fills inherited fields and never
   * constructs an object.
   */
  private Binding<AbstractBaseFragment> abstractBaseFragmentBinding;

  public ToolsFragment$$InjectAdapter() {
    // The first key lets ToolsFragment itself be provided and the second is its members-injection
    // key. The false argument marks the binding as not a singleton, so each get call builds a new
    // fragment.
    super("com.bridato.syncdrive.android.ui.gui.fragments.ToolsFragment", "members/com.bridato.syncdrive.android.ui.gui.fragments.ToolsFragment", false, ToolsFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request names the dependency by its fully qualified key and records ToolsFragment as
    // the class that required it. The returned binding is only stored here, and its value is read
    // later in injectMembers.
    dialogFactoryBinding = (Binding<DialogFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", ToolsFragment.class, getClass().getClassLoader());
    apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", ToolsFragment.class, getClass().getClassLoader());
    packageSignatureHelperBinding = (Binding<PackageSignatureHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.PackageSignatureHelper", ToolsFragment.class, getClass().getClassLoader());
    downloadDescriptionItemHolderBinding = (Binding<DownloadDescriptionItemHolder>) linker.requestBinding("com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder", ToolsFragment.class, getClass().getClassLoader());
    downloadQueueBinding = (Binding<DownloadQueue>) linker.requestBinding("com.bridato.syncdrive.android.model.transport.DownloadQueue", ToolsFragment.class, getClass().getClassLoader());
    warningFactoryBinding = (Binding<WarningFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory", ToolsFragment.class, getClass().getClassLoader());
    authenticationStorageBinding = (Binding<AuthenticationStorage>) linker.requestBinding("com.bridato.syncdrive.android.model.util.AuthenticationStorage", ToolsFragment.class, getClass().getClassLoader());
    syncUtilsBinding = (Binding<SyncUtils>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.SyncUtils", ToolsFragment.class, getClass().getClassLoader());
    uploadQueueBinding = (Binding<UploadQueue>) linker.requestBinding("com.bridato.syncdrive.android.model.transport.UploadQueue", ToolsFragment.class, getClass().getClassLoader());
    activityLauncherBinding = (Binding<ActivityLauncher>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher", ToolsFragment.class, getClass().getClassLoader());
    nabUiUtilsBinding = (Binding<NabUiUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.NabUiUtils", ToolsFragment.class, getClass().getClassLoader());
    nabUtilBinding = (Binding<NabUtil>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.NabUtil", ToolsFragment.class, getClass().getClassLoader());
    mAuthenticationStorageBinding = (Binding<AuthenticationStorage>) linker.requestBinding("com.bridato.syncdrive.android.model.util.AuthenticationStorage", ToolsFragment.class, getClass().getClassLoader());
    layoutInflaterBinding = (Binding<LayoutInflater>) linker.requestBinding("android.view.LayoutInflater", ToolsFragment.class, getClass().getClassLoader());
    fontUtilBinding = (Binding<FontUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FontUtil", ToolsFragment.class, getClass().getClassLoader());
    // The members/ prefix requests the superclass's field injector rather than a provider. The
    // false flag lets linking succeed even if AbstractBaseFragment declares no injectable members
    // of its own.
    abstractBaseFragmentBinding = (Binding<AbstractBaseFragment>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment", ToolsFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into the members-injection set and none into getBindings. That matches
    // construction, which uses only the no-argument constructor and needs nothing from the graph.
    injectMembersBindings.add(dialogFactoryBinding);
    injectMembersBindings.add(apiConfigManagerBinding);
    injectMembersBindings.add(packageSignatureHelperBinding);
    injectMembersBindings.add(downloadDescriptionItemHolderBinding);
    injectMembersBindings.add(downloadQueueBinding);
    injectMembersBindings.add(warningFactoryBinding);
    injectMembersBindings.add(authenticationStorageBinding);
    injectMembersBindings.add(syncUtilsBinding);
    injectMembersBindings.add(uploadQueueBinding);
    injectMembersBindings.add(activityLauncherBinding);
    injectMembersBindings.add(nabUiUtilsBinding);
    injectMembersBindings.add(nabUtilBinding);
    injectMembersBindings.add(mAuthenticationStorageBinding);
    injectMembersBindings.add(layoutInflaterBinding);
    injectMembersBindings.add(fontUtilBinding);
    injectMembersBindings.add(abstractBaseFragmentBinding);
  }

  @Override
  public ToolsFragment get() {
    // The fragment is fully injected before it is returned, so callers of get never see unfilled
    // fields.
    ToolsFragment result = new ToolsFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ToolsFragment object) {
    // Each field is read from its linked binding; if attach had not run, these bindings would
    // still be null.
    object.mDialogFactory = dialogFactoryBinding.get();
    object.mApiConfigManager = apiConfigManagerBinding.get();
    object.mPackageSignatureHelper = packageSignatureHelperBinding.get();
    object.mDownloadDescriptionItemHolder = downloadDescriptionItemHolderBinding.get();
    object.mDownloadQueue = downloadQueueBinding.get();
    object.mWarningFactory = warningFactoryBinding.get();
    object.authenticationStorage = authenticationStorageBinding.get();
    object.mSyncUtils = syncUtilsBinding.get();
    object.mUploadQueue = uploadQueueBinding.get();
    object.mActivityLauncher = activityLauncherBinding.get();
    object.mNabUiUtils = nabUiUtilsBinding.get();
    object.mNabUtil = nabUtilBinding.get();
    object.mAuthenticationStorage = mAuthenticationStorageBinding.get();
    object.mLayoutInflater = layoutInflaterBinding.get();
    object.mFontUtil = fontUtilBinding.get();
    // Inherited fields are filled last, after all of this class's own fields.
    abstractBaseFragmentBinding.injectMembers(object);
  }

}
