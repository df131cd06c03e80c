/*
 * Dagger binding that creates and fills a WarningButtonsActivity. attach resolves one binding for
 * each of the five fields declared in that class, plus a members-only binding for WarningActivity.
 * Because that binding chains on to BaseDialogActivity, one injectMembers call here fills the
 * whole class hierarchy. getDependencies reports all six bindings for graph checks. get builds the
 * activity with its no-argument constructor and then injects it. attach must run before get or
 * injectMembers, because the binding fields start out null.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.nab.utils.JsonStore;
import com.bridato.syncdrive.android.model.util.StorageUpgradeNotificationUtil;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.minonia.android.analytics.Analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class WarningButtonsActivity$$InjectAdapter extends Binding<WarningButtonsActivity> implements MembersInjector<WarningButtonsActivity>, Provider<WarningButtonsActivity> {
  private Binding<PreferencesEndPoint> preferencesEndPointBinding;
  private Binding<ActivityLauncher> activityLauncherBinding;
  private Binding<Analytics> analyticsBinding;
  private Binding<StorageUpgradeNotificationUtil> storageUpgradeNotificationUtilBinding;
  private Binding<JsonStore> jsonStoreBinding;
  private Binding<WarningActivity> warningActivityBinding;

  public WarningButtonsActivity$$InjectAdapter() {
    // The first key is used to provide instances, and the "members/" key is used for field-only
    // injection. The false flag means each get call builds a new activity rather than reusing one.
    super("com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningButtonsActivity", "members/com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningButtonsActivity", false, WarningButtonsActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    preferencesEndPointBinding = (Binding<PreferencesEndPoint>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", WarningButtonsActivity.class, getClass().getClassLoader());
    activityLauncherBinding = (Binding<ActivityLauncher>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher", WarningButtonsActivity.class, getClass().getClassLoader());
    analyticsBinding = (Binding<Analytics>) linker.requestBinding("com.minonia.android.analytics.Analytics", WarningButtonsActivity.class, getClass().getClassLoader());
    storageUpgradeNotificationUtilBinding = (Binding<StorageUpgradeNotificationUtil>) linker.requestBinding("com.bridato.syncdrive.android.model.util.StorageUpgradeNotificationUtil", WarningButtonsActivity.class, getClass().getClassLoader());
    jsonStoreBinding = (Binding<JsonStore>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.JsonStore", WarningButtonsActivity.class, getClass().getClassLoader());
    // This asks only for field injection of WarningActivity, whose own adapter injects its four
    // fields and then those of BaseDialogActivity. The false flag lets the request resolve even
    // without injectable members.
    warningActivityBinding = (Binding<WarningActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity", WarningButtonsActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six bindings are members-injection dependencies. None go into getBindings, because the
    // constructor takes no arguments.
    injectMembersBindings.add(preferencesEndPointBinding);
    injectMembersBindings.add(activityLauncherBinding);
    injectMembersBindings.add(analyticsBinding);
    injectMembersBindings.add(storageUpgradeNotificationUtilBinding);
    injectMembersBindings.add(jsonStoreBinding);
    injectMembersBindings.add(warningActivityBinding);
  }

  @Override
  public WarningButtonsActivity get() {
    WarningButtonsActivity result = new WarningButtonsActivity();
    // Without this call the returned activity would have every injected field null.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(WarningButtonsActivity object) {
    // The assignments use the exact field names, prefixed or not. These fields are
    // package-private, so this adapter must stay in the same package as the activity.
    object.mPreferencesEndPoint = preferencesEndPointBinding.get();
    object.mActivityLauncher = activityLauncherBinding.get();
    object.analytics = analyticsBinding.get();
    object.storageUpgradeNotificationUtil = storageUpgradeNotificationUtilBinding.get();
    object.jsonStore = jsonStoreBinding.get();
    // Inherited fields are filled after this class's own fields. Through WarningActivity's adapter
    // this covers every level up to BaseDialogActivity.
    warningActivityBinding.injectMembers(object);
  }
}
