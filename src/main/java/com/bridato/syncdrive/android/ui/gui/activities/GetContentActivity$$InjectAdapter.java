/*
 * Builds and field-injects GetContentActivity objects for a Dagger 1 object graph. attach resolves
 * one binding for each injected field, plus the members binding of RootActivity. getDependencies
 * reports every one of those bindings as a field-injection dependency. injectMembers reads a value
 * from each binding into the matching field and then hands the object to RootActivity's members
 * injector. get combines a no-argument construction with injectMembers, so attach must run before
 * either get or injectMembers is called.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.minonia.android.tos.TermsOfServicesManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class GetContentActivity$$InjectAdapter extends Binding<GetContentActivity> implements MembersInjector<GetContentActivity>, Provider<GetContentActivity> {
  /**
   * Each binding field stays null until attach assigns it, and injectMembers dereferences every
   * one of them, so calling it before attach fails with a NullPointerException.
   */
  private Binding<ActivityLauncher> activityLauncherBinding;
  private Binding<PreferenceManager> preferenceManagerBinding;
  private Binding<AuthenticationStorage> authenticationStorageBinding;
  private Binding<BaseActivityUtils> baseActivityUtilsBinding;
  private Binding<NabUtil> nabUtilBinding;
  private Binding<NabSyncServiceHandlerFactory> nabSyncServiceHandlerFactoryBinding;
  private Binding<TermsOfServicesManager> termsOfServicesManagerBinding;
  private Binding<Appenrich> appenrichBinding;
  private Binding<RootActivity> rootActivityBinding;

  public GetContentActivity$$InjectAdapter() {
    // Registers both the provider key and the members key for GetContentActivity. NOT_SINGLETON
    // means no instance is cached, so each get call builds a new activity.
    super("com.bridato.syncdrive.android.ui.gui.activities.GetContentActivity", "members/com.bridato.syncdrive.android.ui.gui.activities.GetContentActivity", NOT_SINGLETON, GetContentActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each lookup uses this adapter's own class loader and names GetContentActivity as the class
    // that requires the binding.
    activityLauncherBinding = (Binding<ActivityLauncher>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher", GetContentActivity.class, getClass().getClassLoader());
    preferenceManagerBinding = (Binding<PreferenceManager>) linker.requestBinding("com.bridato.syncdrive.android.model.util.PreferenceManager", GetContentActivity.class, getClass().getClassLoader());
    authenticationStorageBinding = (Binding<AuthenticationStorage>) linker.requestBinding("com.bridato.syncdrive.android.model.util.AuthenticationStorage", GetContentActivity.class, getClass().getClassLoader());
    baseActivityUtilsBinding = (Binding<BaseActivityUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils", GetContentActivity.class, getClass().getClassLoader());
    nabUtilBinding = (Binding<NabUtil>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.NabUtil", GetContentActivity.class, getClass().getClassLoader());
    nabSyncServiceHandlerFactoryBinding = (Binding<NabSyncServiceHandlerFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory", GetContentActivity.class, getClass().getClassLoader());
    termsOfServicesManagerBinding = (Binding<TermsOfServicesManager>) linker.requestBinding("com.minonia.android.tos.TermsOfServicesManager", GetContentActivity.class, getClass().getClassLoader());
    appenrichBinding = (Binding<Appenrich>) linker.requestBinding("com.bridato.syncdrive.android.model.appenrich.Appenrich", GetContentActivity.class, getClass().getClassLoader());
    // The key has the members/ prefix, so this resolves RootActivity's field injector rather than
    // a provider of RootActivity instances. That injector is what fills the inherited fields at
    // the end of injectMembers.
    rootActivityBinding = (Binding<RootActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.RootActivity", GetContentActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to obtain dependencies for known methods.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getters, Set<Binding<?>> injectables) {
    // All nine bindings go into injectables and none into getters. The activity is created with a
    // no-argument constructor, so every dependency arrives through fields.
    injectables.add(activityLauncherBinding);
    injectables.add(preferenceManagerBinding);
    injectables.add(authenticationStorageBinding);
    injectables.add(baseActivityUtilsBinding);
    injectables.add(nabUtilBinding);
    injectables.add(nabSyncServiceHandlerFactoryBinding);
    injectables.add(termsOfServicesManagerBinding);
    injectables.add(appenrichBinding);
    injectables.add(rootActivityBinding);
  }

  @Override
  public GetContentActivity get() {
    // Creates a new activity on each call, as NOT_SINGLETON requires, and fills its fields before
    // returning it.
    GetContentActivity result = new GetContentActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(GetContentActivity object) {
    // Fields declared on GetContentActivity are assigned first, one value per binding. The
    // superclass members are injected only after these assignments.
    object.mActivityLauncher = activityLauncherBinding.get();
    object.mPreferenceManager = preferenceManagerBinding.get();
    object.mAuthenticationStorage = authenticationStorageBinding.get();
    object.mBaseActivityUtils = baseActivityUtilsBinding.get();
    object.mNabUtil = nabUtilBinding.get();
    object.mNabSyncServiceHandlerFactory = nabSyncServiceHandlerFactoryBinding.get();
    object.termsOfServicesManager = termsOfServicesManagerBinding.get();
    object.appenrich = appenrichBinding.get();
    // Delegates to RootActivity's members injector so the inherited injected fields receive values
    // on this same object.
    rootActivityBinding.injectMembers(object);
  }

}
