/*
 * Lets Dagger's object graph build BundleHelper through its constructor. attach resolves the three
 * constructor dependencies, and getDependencies lists them as get-time dependencies. get then
 * passes their current values to the constructor, creating a new BundleHelper on each call. attach
 * must run before get.
 */
package com.bridato.syncdrive.android.ui.util.bundlehelper;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.GroupDescriptionItemManager;
import com.minonia.android.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * 
 * This class is an injector for the {@link BundleHelper}.
 * It injects any dependencies into the constructor.
 * 
 *
 */
public final class BundleHelper$$InjectAdapter extends Binding<BundleHelper> implements Provider<BundleHelper> {
  private Binding<ApiConfigManager> apiConfigManagerBinding;
  private Binding<GroupDescriptionItemManager> groupDescriptionItemManagerBinding;
  private Binding<Log> logBinding;

  public BundleHelper$$InjectAdapter() {
    // false marks the binding as not a singleton.
    super("com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper", "members/com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper", false, BundleHelper.class);
  }

  @Override
  public final void attach(Linker linker) {
      apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", BundleHelper.class, getClass().getClassLoader());
      groupDescriptionItemManagerBinding = (Binding<GroupDescriptionItemManager>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.description.GroupDescriptionItemManager", BundleHelper.class, getClass().getClassLoader());
      logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", BundleHelper.class, getClass().getClassLoader());
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // These go into getBindings rather than injectMembersBindings because they are constructor
      // arguments; BundleHelper has no injected fields.
      getBindings.add(apiConfigManagerBinding);
      getBindings.add(groupDescriptionItemManagerBinding);
      getBindings.add(logBinding);
  }

  @Override
  public final BundleHelper get() {
    // The argument order must match the constructor's parameters: ApiConfigManager,
    // GroupDescriptionItemManager, Log.
    BundleHelper result = new BundleHelper(apiConfigManagerBinding.get(), groupDescriptionItemManagerBinding.get(), logBinding.get());
    return result;
  }

}
