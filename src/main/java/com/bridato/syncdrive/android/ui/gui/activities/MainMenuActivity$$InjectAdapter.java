/*
 * Supplies MainMenuActivity instances to the Dagger object graph and fills their @Inject fields.
 * The linker first calls attach, which resolves one Binding per injected field plus a members-only
 * binding for MainActivity and stores each in a field. getDependencies then reports those bindings
 * so the graph can check them. get builds a new activity and passes it to injectMembers, which
 * copies each binding's value into the matching activity field and finally lets the MainActivity
 * binding fill the inherited fields. Every Binding field is null until attach has run, so get and
 * injectMembers depend on attach having completed first.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.appenrich.config.ConfigManager;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.StorageMeterTaskFactory;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.ui.appenrich.RatingManager;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.ACRAUtils;
import com.bridato.syncdrive.android.ui.util.BaInstalledHelper;
import com.bridato.syncdrive.android.ui.util.LogOutTaskFactory;
import com.bridato.syncdrive.android.ui.util.PrintServiceUtil;
import com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper;
import com.minonia.mockable.android.os.BundleFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * One object serves as the Binding, the MembersInjector and the Provider, so the same adapter both
 * creates the activity and injects an existing one.
 */
public final class MainMenuActivity$$InjectAdapter extends Binding<MainMenuActivity> implements MembersInjector<MainMenuActivity>, Provider<MainMenuActivity> {
  private Binding<SyncUtils> syncUtilsBinding;
  private Binding<SyncConfigurationPrefHelper> syncConfigurationPrefHelperBinding;
  private Binding<StorageMeterTaskFactory> storageMeterTaskFactoryBinding;
  private Binding<LogOutTaskFactory> logOutTaskFactoryBinding;
  private Binding<BaInstalledHelper> baInstalledHelperBinding;
  private Binding<NabSyncServiceHandlerFactory> nabSyncServiceHandlerFactoryBinding;
  private Binding<Appenrich> appenrichBinding;
  private Binding<RatingManager> ratingManagerBinding;
  private Binding<SyncAllNowMenuHelper> syncAllNowMenuHelperBinding;
  private Binding<AuthenticationManager> authenticationManagerBinding;
  private Binding<NabUiUtils> nabUiUtilsBinding;
  private Binding<ActivityLauncher> activityLauncherBinding;
  private Binding<BundleFactory> bundleFactoryBinding;
  private Binding<ACRAUtils> acraUtilsBinding;
  private Binding<PrintServiceUtil> printServiceUtilBinding;
  private Binding<ConfigManager> configManagerBinding;
  private Binding<MainActivity> supertype;

  public MainMenuActivity$$InjectAdapter() {
    // The provide key is the plain class name and the members key carries the "members/" prefix.
    // In Dagger 1 the false argument marks the binding as not a singleton, so each get() call
    // builds a new instance.
    super("com.bridato.syncdrive.android.ui.gui.activities.MainMenuActivity", "members/com.bridato.syncdrive.android.ui.gui.activities.MainMenuActivity", false, MainMenuActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each request is keyed by the fully qualified type name, names MainMenuActivity as the class
    // that needs it (used in linker error reports), and loads classes through this adapter's class
    // loader.
    syncUtilsBinding = (Binding<SyncUtils>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.SyncUtils", MainMenuActivity.class, getClass().getClassLoader());
    syncConfigurationPrefHelperBinding = (Binding<SyncConfigurationPrefHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper", MainMenuActivity.class, getClass().getClassLoader());
    storageMeterTaskFactoryBinding = (Binding<StorageMeterTaskFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.StorageMeterTaskFactory", MainMenuActivity.class, getClass().getClassLoader());
    logOutTaskFactoryBinding = (Binding<LogOutTaskFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.LogOutTaskFactory", MainMenuActivity.class, getClass().getClassLoader());
    baInstalledHelperBinding = (Binding<BaInstalledHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.BaInstalledHelper", MainMenuActivity.class, getClass().getClassLoader());
    nabSyncServiceHandlerFactoryBinding = (Binding<NabSyncServiceHandlerFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory", MainMenuActivity.class, getClass().getClassLoader());
    appenrichBinding = (Binding<Appenrich>) linker.requestBinding("com.bridato.syncdrive.android.model.appenrich.Appenrich", MainMenuActivity.class, getClass().getClassLoader());
    ratingManagerBinding = (Binding<RatingManager>) linker.requestBinding("com.bridato.syncdrive.android.ui.appenrich.RatingManager", MainMenuActivity.class, getClass().getClassLoader());
    syncAllNowMenuHelperBinding = (Binding<SyncAllNowMenuHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper", MainMenuActivity.class, getClass().getClassLoader());
    authenticationManagerBinding = (Binding<AuthenticationManager>) linker.requestBinding("com.bridato.syncdrive.android.model.auth.AuthenticationManager", MainMenuActivity.class, getClass().getClassLoader());
    nabUiUtilsBinding = (Binding<NabUiUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.NabUiUtils", MainMenuActivity.class, getClass().getClassLoader());
    activityLauncherBinding = (Binding<ActivityLauncher>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher", MainMenuActivity.class, getClass().getClassLoader());
    bundleFactoryBinding = (Binding<BundleFactory>) linker.requestBinding("com.minonia.mockable.android.os.BundleFactory", MainMenuActivity.class, getClass().getClassLoader());
    acraUtilsBinding = (Binding<ACRAUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.ACRAUtils", MainMenuActivity.class, getClass().getClassLoader());
    printServiceUtilBinding = (Binding<PrintServiceUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.PrintServiceUtil", MainMenuActivity.class, getClass().getClassLoader());
    configManagerBinding = (Binding<ConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.appenrich.config.ConfigManager", MainMenuActivity.class, getClass().getClassLoader());
    // Unlike the field requests, this one asks for the members key of MainActivity and passes two
    // extra flags, so MainActivity is linked for member injection only and is not required to have
    // injectable members of its own.
    supertype = (Binding<MainActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.MainActivity", MainMenuActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to get dependencies of a bindings/providers. These
   * are only calculated after all of the {@link #attach(Linker)}s complete
   * and could be obtained.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into injectMembersBindings and none into getBindings, because
    // construction takes no arguments and each dependency is only used by injectMembers.
    injectMembersBindings.add(syncUtilsBinding);
    injectMembersBindings.add(syncConfigurationPrefHelperBinding);
    injectMembersBindings.add(storageMeterTaskFactoryBinding);
    injectMembersBindings.add(logOutTaskFactoryBinding);
    injectMembersBindings.add(baInstalledHelperBinding);
    injectMembersBindings.add(nabSyncServiceHandlerFactoryBinding);
    injectMembersBindings.add(appenrichBinding);
    injectMembersBindings.add(ratingManagerBinding);
    injectMembersBindings.add(syncAllNowMenuHelperBinding);
    injectMembersBindings.add(authenticationManagerBinding);
    injectMembersBindings.add(nabUiUtilsBinding);
    injectMembersBindings.add(activityLauncherBinding);
    injectMembersBindings.add(bundleFactoryBinding);
    injectMembersBindings.add(acraUtilsBinding);
    injectMembersBindings.add(printServiceUtilBinding);
    injectMembersBindings.add(configManagerBinding);
    // Adding the superclass binding makes the linker validate the inherited fields together with
    // the ones declared here.
    injectMembersBindings.add(supertype);
  }

  @Override
  public MainMenuActivity get() {
    // The no-argument constructor is used, so the returned activity only has its dependencies set
    // because injectMembers runs before it is returned.
    MainMenuActivity result = new MainMenuActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MainMenuActivity object) {
    // Each get() asks the corresponding binding for its value, so whether an instance is shared
    // with other classes depends on that binding's own scope.
    object.mSyncUtils = syncUtilsBinding.get();
    object.mSyncConfigurationPrefHelper = syncConfigurationPrefHelperBinding.get();
    object.mStorageMeterTaskFactory = storageMeterTaskFactoryBinding.get();
    object.mLogOutTaskFactory = logOutTaskFactoryBinding.get();
    object.mBaInstalledHelper = baInstalledHelperBinding.get();
    object.mNabSyncServiceHandlerFactory = nabSyncServiceHandlerFactoryBinding.get();
    object.mAppenrich = appenrichBinding.get();
    object.mRatingManager = ratingManagerBinding.get();
    object.mSyncAllNowMenuHelper = syncAllNowMenuHelperBinding.get();
    object.mAuthenticationManager = authenticationManagerBinding.get();
    object.mNabUiUtils = nabUiUtilsBinding.get();
    object.mActivityLauncher = activityLauncherBinding.get();
    object.mBundleFactory = bundleFactoryBinding.get();
    object.mAcraUtils = acraUtilsBinding.get();
    object.printServiceUtil = printServiceUtilBinding.get();
    object.configManager = configManagerBinding.get();
    // The superclass fields are filled last, after every field declared in MainMenuActivity has
    // been set.
    supertype.injectMembers(object);
  }

}
