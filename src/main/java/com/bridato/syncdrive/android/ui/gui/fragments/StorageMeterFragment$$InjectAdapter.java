/*
 * Wires Dagger injection for StorageMeterFragment. The linker must call attach first, because get
 * and injectMembers read the binding fields it fills. attach looks up one binding per injected
 * field by the type's full class name, plus a members-only binding for AbstractBaseFragment. get
 * builds a fragment with the no-argument constructor and injects it. injectMembers sets seven
 * fields and then lets the superclass binding fill in the inherited ones. getDependencies reports
 * all eight bindings so the graph can be validated.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.nab.utils.JsonStore;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for StorageMeterFragment that both injects its fields and provides new
 * StorageMeterFragment instances.
 */
public final class StorageMeterFragment$$InjectAdapter extends Binding<StorageMeterFragment> implements MembersInjector<StorageMeterFragment>, Provider<StorageMeterFragment> {
  /**
   * Each binding field stays null until attach runs; get and injectMembers use them without
   * checks.
   */
  private Binding<DialogFactory> dialogFactoryBinding;
  private Binding<OfflineModeManager> offlineModeManagerBinding;
  private Binding<SpanTokensHelper> spanTokensHelperBinding;
  private Binding<PreferencesEndPoint> preferencesEndPointBinding;
  private Binding<NabUiUtils> nabUiUtilsBinding;
  private Binding<ActivityLauncher> activityLauncherBinding;
  private Binding<JsonStore> jsonStoreBinding;
  private Binding<AbstractBaseFragment> fragmentBinding;

  public StorageMeterFragment$$InjectAdapter() {
    // The first key is the provider key and the second is the members-injection key with the
    // "members/" prefix. The false means the binding is not a singleton, and the class is recorded
    // as the source that required it.
    super("com.bridato.syncdrive.android.ui.gui.fragments.StorageMeterFragment", "members/com.bridato.syncdrive.android.ui.gui.fragments.StorageMeterFragment", false, StorageMeterFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    dialogFactoryBinding = (Binding<DialogFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", StorageMeterFragment.class, getClass().getClassLoader());
    offlineModeManagerBinding = (Binding<OfflineModeManager>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager", StorageMeterFragment.class, getClass().getClassLoader());
    spanTokensHelperBinding = (Binding<SpanTokensHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.SpanTokensHelper", StorageMeterFragment.class, getClass().getClassLoader());
    preferencesEndPointBinding = (Binding<PreferencesEndPoint>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", StorageMeterFragment.class, getClass().getClassLoader());
    nabUiUtilsBinding = (Binding<NabUiUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.NabUiUtils", StorageMeterFragment.class, getClass().getClassLoader());
    activityLauncherBinding = (Binding<ActivityLauncher>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher", StorageMeterFragment.class, getClass().getClassLoader());
    jsonStoreBinding = (Binding<JsonStore>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.JsonStore", StorageMeterFragment.class, getClass().getClassLoader());
    // The "members/" key asks only for field injection of the superclass, not for constructing
    // one. Unlike the other requests, it passes two extra flags, false then true.
    fragmentBinding = (Binding<AbstractBaseFragment>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment", StorageMeterFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graphs.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eight bindings go into the members-injection set and none into the get set, because the
    // constructor takes no arguments and every dependency arrives through fields.
    injectMembersBindings.add(dialogFactoryBinding);
    injectMembersBindings.add(offlineModeManagerBinding);
    injectMembersBindings.add(spanTokensHelperBinding);
    injectMembersBindings.add(preferencesEndPointBinding);
    injectMembersBindings.add(nabUiUtilsBinding);
    injectMembersBindings.add(activityLauncherBinding);
    injectMembersBindings.add(jsonStoreBinding);
    injectMembersBindings.add(fragmentBinding);
  }

  /**
   * Returns the fully provisioned instance satisfying this binding.
   */
  @Override
  public StorageMeterFragment get() {
    // Construction and injection happen together, so a fragment obtained through get already has
    // its injected fields set.
    StorageMeterFragment result = new StorageMeterFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * including those of its superclass.
   */
  @Override
  public void injectMembers(StorageMeterFragment object) {
    object.dialogFactory = dialogFactoryBinding.get();
    object.offlineModeManager = offlineModeManagerBinding.get();
    object.spanTokensHelper = spanTokensHelperBinding.get();
    object.preferencesEndPoint = preferencesEndPointBinding.get();
    object.nabUiUtils = nabUiUtilsBinding.get();
    object.activityLauncher = activityLauncherBinding.get();
    object.jsonStore = jsonStoreBinding.get();
    // This runs after the subclass fields are set; the superclass binding then injects the fields
    // declared in AbstractBaseFragment on the same object.
    fragmentBinding.injectMembers(object);
  }
}
