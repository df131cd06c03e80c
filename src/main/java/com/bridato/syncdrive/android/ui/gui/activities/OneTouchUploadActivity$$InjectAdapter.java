/*
 * Fills the injected fields of OneTouchUploadActivity from a Dagger 1 object graph. attach asks
 * the Linker for one binding per dependency, keyed by its fully qualified type name.
 * getDependencies reports all of these bindings as members-injection dependencies. injectMembers
 * copies each binding's value into the matching activity field and then passes the same object to
 * the RootActivity members binding, so inherited fields are filled as well. get builds a new
 * activity with the no-arg constructor and injects it. attach must run before get or
 * injectMembers, because every binding field stays null until then.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDetailDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadFileActionFactory;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.minonia.android.tos.TermsOfServicesManager;
import com.minonia.mockable.android.widget.ToastFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Serves as the binding, the members injector and the provider for the activity, so the graph can
 * both create an activity and inject one that Android has already created.
 */
public final class OneTouchUploadActivity$$InjectAdapter extends Binding<OneTouchUploadActivity> implements MembersInjector<OneTouchUploadActivity>, Provider<OneTouchUploadActivity> {
  private Binding<DataStorage> dataStorageBinding;
  private Binding<PreferenceManager> preferenceManagerBinding;
  private Binding<AuthenticationStorage> authenticationStorageBinding;
  private Binding<PreferencesEndPoint> preferencesEndPointBinding;
  private Binding<NabUiUtils> nabUiUtilsBinding;
  private Binding<IntentActivityManager> intentActivityManagerBinding;
  private Binding<LocalDescriptionHelper> localDescriptionHelperBinding;
  private Binding<LocalDetailDescriptionFactory> localDetailDescriptionFactoryBinding;
  private Binding<ToastFactory> toastFactoryBinding;
  private Binding<UploadFileActionFactory> uploadFileActionFactoryBinding;
  private Binding<Appenrich> appenrichBinding;
  private Binding<BaseActivityUtils> baseActivityUtilsBinding;
  private Binding<NabSyncServiceHandlerFactory> nabSyncServiceHandlerFactoryBinding;
  private Binding<TermsOfServicesManager> termsOfServicesManagerBinding;
  /**
   * The requested key is the Provider type itself. The activity therefore receives a provider and
   * calls get() on it whenever it needs the helper.
   */
  private Binding<Provider<SyncConfigurationPrefHelper>> syncConfigurationPrefHelperProviderBinding;
  private Binding<WifiStatusProvider> wifiStatusProviderBinding;
  /**
   * Unlike the other bindings, this one is keyed with the "members/" prefix. It is used only to
   * inject the superclass's fields and never to provide a RootActivity.
   */
  private Binding<RootActivity> rootActivityBinding;

  public OneTouchUploadActivity$$InjectAdapter() {
    // The provide key is the plain class name and the members key is the "members/"-prefixed name.
    // The false argument marks the binding as not a singleton, so each get() yields a new
    // activity.
    super("com.bridato.syncdrive.android.ui.gui.activities.OneTouchUploadActivity", "members/com.bridato.syncdrive.android.ui.gui.activities.OneTouchUploadActivity", false, OneTouchUploadActivity.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each request names the activity class as the element that requires the binding. It also
    // passes this adapter's class loader, which is used to find the target's adapter.
    dataStorageBinding = (Binding<DataStorage>) linker.requestBinding(
        "com.bridato.syncdrive.android.model.util.DataStorage",
        OneTouchUploadActivity.class,
        getClass().getClassLoader());
    preferenceManagerBinding = (Binding<PreferenceManager>) linker.requestBinding(
        "com.bridato.syncdrive.android.model.util.PreferenceManager",
        OneTouchUploadActivity.class,
        getClass().getClassLoader());
    authenticationStorageBinding = (Binding<AuthenticationStorage>) linker.requestBinding(
        "com.bridato.syncdrive.android.model.util.AuthenticationStorage",
        OneTouchUploadActivity.class,
        getClass().getClassLoader());
    preferencesEndPointBinding = (Binding<PreferencesEndPoint>) linker.requestBinding(
        "com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint",
        OneTouchUploadActivity.class,
        getClass().getClassLoader());
    nabUiUtilsBinding = (Binding<NabUiUtils>) linker.requestBinding(
        "com.bridato.syncdrive.android.ui.nab.util.NabUiUtils",
        OneTouchUploadActivity.class,
        getClass().getClassLoader());
    intentActivityManagerBinding = (Binding<IntentActivityManager>) linker.requestBinding(
        "com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager",
        OneTouchUploadActivity.class,
        getClass().getClassLoader());
    localDescriptionHelperBinding = (Binding<LocalDescriptionHelper>) linker.requestBinding(
        "com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper",
        OneTouchUploadActivity.class,
        getClass().getClassLoader());
    localDetailDescriptionFactoryBinding = (Binding<LocalDetailDescriptionFactory>) linker.requestBinding(
        "com.bridato.syncdrive.android.model.gui.description.local.LocalDetailDescriptionFactory",
        OneTouchUploadActivity.class,
        getClass().getClassLoader());
    toastFactoryBinding = (Binding<ToastFactory>) linker.requestBinding(
        "com.minonia.mockable.android.widget.ToastFactory",
        OneTouchUploadActivity.class,
        getClass().getClassLoader());
    uploadFileActionFactoryBinding = (Binding<UploadFileActionFactory>) linker.requestBinding(
        "com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadFileActionFactory",
        OneTouchUploadActivity.class,
        getClass().getClassLoader());
    appenrichBinding = (Binding<Appenrich>) linker.requestBinding(
        "com.bridato.syncdrive.android.model.appenrich.Appenrich",
        OneTouchUploadActivity.class,
        getClass().getClassLoader());
    baseActivityUtilsBinding = (Binding<BaseActivityUtils>) linker.requestBinding(
        "com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils",
        OneTouchUploadActivity.class,
        getClass().getClassLoader());
    nabSyncServiceHandlerFactoryBinding = (Binding<NabSyncServiceHandlerFactory>) linker.requestBinding(
        "com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory",
        OneTouchUploadActivity.class,
        getClass().getClassLoader());
    termsOfServicesManagerBinding = (Binding<TermsOfServicesManager>) linker.requestBinding(
        "com.minonia.android.tos.TermsOfServicesManager",
        OneTouchUploadActivity.class,
        getClass().getClassLoader());
    syncConfigurationPrefHelperProviderBinding = (Binding<Provider<SyncConfigurationPrefHelper>>) linker.requestBinding(
        "javax.inject.Provider<com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper>",
        OneTouchUploadActivity.class,
        getClass().getClassLoader());
    wifiStatusProviderBinding = (Binding<WifiStatusProvider>) linker.requestBinding(
        "com.bridato.syncdrive.android.model.util.WifiStatusProvider",
        OneTouchUploadActivity.class,
        getClass().getClassLoader());
    // The extra flags are mustHaveInjections = false and library = true. The first lets
    // RootActivity have no injectable fields of its own without causing an error; the second keeps
    // the binding from being reported as unused.
    rootActivityBinding = (Binding<RootActivity>) linker.requestBinding(
        "members/com.bridato.syncdrive.android.ui.gui.activities.RootActivity",
        OneTouchUploadActivity.class,
        getClass().getClassLoader(),
        false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seventeen bindings go into the members set and none into getBindings. The activity is
    // built with its no-arg constructor, so nothing is needed at construction time.
    injectMembersBindings.add(dataStorageBinding);
    injectMembersBindings.add(preferenceManagerBinding);
    injectMembersBindings.add(authenticationStorageBinding);
    injectMembersBindings.add(preferencesEndPointBinding);
    injectMembersBindings.add(nabUiUtilsBinding);
    injectMembersBindings.add(intentActivityManagerBinding);
    injectMembersBindings.add(localDescriptionHelperBinding);
    injectMembersBindings.add(localDetailDescriptionFactoryBinding);
    injectMembersBindings.add(toastFactoryBinding);
    injectMembersBindings.add(uploadFileActionFactoryBinding);
    injectMembersBindings.add(appenrichBinding);
    injectMembersBindings.add(baseActivityUtilsBinding);
    injectMembersBindings.add(nabSyncServiceHandlerFactoryBinding);
    injectMembersBindings.add(termsOfServicesManagerBinding);
    injectMembersBindings.add(syncConfigurationPrefHelperProviderBinding);
    injectMembersBindings.add(wifiStatusProviderBinding);
    injectMembersBindings.add(rootActivityBinding);
  }

  @Override
  public OneTouchUploadActivity get() {
    // No constructor arguments are needed, so creation and injection happen as two separate steps.
    OneTouchUploadActivity result = new OneTouchUploadActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(OneTouchUploadActivity object) {
    // Fields are assigned directly, so they must be at least package-visible in the activity. Each
    // value is fetched from its binding at the moment of injection.
    object.mDataStorage = dataStorageBinding.get();
    object.mPreferenceManager = preferenceManagerBinding.get();
    object.mAuthenticationStorage = authenticationStorageBinding.get();
    object.mPreferencesEndPoint = preferencesEndPointBinding.get();
    object.mNabUiUtils = nabUiUtilsBinding.get();
    object.mIntentActivityManager = intentActivityManagerBinding.get();
    object.mLocalDescriptionHelper = localDescriptionHelperBinding.get();
    object.mLocalDetailDescriptionFactory = localDetailDescriptionFactoryBinding.get();
    object.mToastFactory = toastFactoryBinding.get();
    object.mUploadFileActionFactory = uploadFileActionFactoryBinding.get();
    object.mAppenrich = appenrichBinding.get();
    object.mBaseActivityUtils = baseActivityUtilsBinding.get();
    object.mNabSyncServiceHandlerFactory = nabSyncServiceHandlerFactoryBinding.get();
    object.termsOfServicesManager = termsOfServicesManagerBinding.get();
    object.syncConfigurationPrefHelperProvider = syncConfigurationPrefHelperProviderBinding.get();
    object.wifiStatusProvider = wifiStatusProviderBinding.get();
    // Superclass fields are filled last, after all of the subclass's own fields.
    rootActivityBinding.injectMembers(object);
  }

}
