/*
 * Dagger binding that creates and fills a WarningActivity. attach resolves one binding per
 * injected field by its key string, and also resolves a members-only binding for
 * BaseDialogActivity so the superclass fields get injected too. getDependencies reports all five
 * bindings so the graph can be checked. get builds the activity with its no-argument constructor,
 * then calls injectMembers, which reads each binding and assigns the matching package-private
 * field. attach must run before get or injectMembers, because until then every binding field is
 * null.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.ui.gui.activities.BaseDialogActivity;
import com.bridato.syncdrive.android.ui.util.LogOutTaskFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class WarningActivity$$InjectAdapter extends Binding<WarningActivity> implements MembersInjector<WarningActivity>, Provider<WarningActivity> {
  private Binding<IntentActivityManager> intentActivityManagerBinding;
  private Binding<PreferenceManager> preferenceManagerBinding;
  private Binding<ApiConfigManager> apiConfigManagerBinding;
  private Binding<LogOutTaskFactory> logOutTaskFactoryBinding;
  private Binding<BaseDialogActivity> baseDialogActivityBinding;

  /**
   * The plain class name is the key used to provide instances, and the "members/" name is the key
   * used for field-only injection. The false flag marks the binding as not a singleton, so each
   * get call returns a new activity.
   */
  public WarningActivity$$InjectAdapter() {
    super("com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity", "members/com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity", false, WarningActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    intentActivityManagerBinding = (Binding<IntentActivityManager>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager", WarningActivity.class, getClass().getClassLoader());
    preferenceManagerBinding = (Binding<PreferenceManager>) linker.requestBinding("com.bridato.syncdrive.android.model.util.PreferenceManager", WarningActivity.class, getClass().getClassLoader());
    apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", WarningActivity.class, getClass().getClassLoader());
    logOutTaskFactoryBinding = (Binding<LogOutTaskFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.LogOutTaskFactory", WarningActivity.class, getClass().getClassLoader());
    // The "members/" key asks only for field injection of the superclass, not for an instance of
    // it. The extra false flag lets the request resolve even if the superclass has no injectable
    // members of its own.
    baseDialogActivityBinding = (Binding<BaseDialogActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.BaseDialogActivity", WarningActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into injectMembersBindings and none into getBindings, because the
    // activity is built with a no-argument constructor and needs nothing passed to it.
    injectMembersBindings.add(intentActivityManagerBinding);
    injectMembersBindings.add(preferenceManagerBinding);
    injectMembersBindings.add(apiConfigManagerBinding);
    injectMembersBindings.add(logOutTaskFactoryBinding);
    injectMembersBindings.add(baseDialogActivityBinding);
  }

  @Override
  public WarningActivity get() {
    WarningActivity result = new WarningActivity();
    // Without this call the returned activity would keep all four injected fields null.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(WarningActivity object) {
    object.mIntentActivityManager = intentActivityManagerBinding.get();
    object.mPreferenceManager = preferenceManagerBinding.get();
    object.mApiConfigManager = apiConfigManagerBinding.get();
    object.mLogOutTaskFactory = logOutTaskFactoryBinding.get();
    // The superclass fields are filled last, after this class's own four fields.
    baseDialogActivityBinding.injectMembers(object);
  }
}
