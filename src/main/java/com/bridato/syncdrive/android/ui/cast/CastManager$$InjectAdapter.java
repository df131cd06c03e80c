/*
 * Supplies CastManager instances to the Dagger object graph through constructor injection. attach
 * resolves one binding for each constructor argument from the linker. getDependencies reports
 * those bindings so the graph can check and link them. get takes a value from each binding and
 * passes them to the CastManager constructor in its declared parameter order. attach has to run
 * before get, because every binding field stays null until then.
 */
package com.bridato.syncdrive.android.ui.cast;

import android.content.Context;

import com.minonia.mockable.android.content.IntentFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CastManager$$InjectAdapter extends Binding<CastManager> implements Provider<CastManager> {
  private Binding<CastController> castControllerBinding;
  private Binding<com.bridato.syncdrive.android.model.configuration.ApiConfigManager> apiConfigBinding;
  private Binding<IntentFactory> intentFactoryBinding;
  private Binding<com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils> activityUtilsBinding;
  private Binding<Context> contextBinding;

  public CastManager$$InjectAdapter() {
    // The first key is the provision key served by get and the second is the members-injection
    // key. NOT_SINGLETON means the graph builds a new CastManager on each get instead of reusing
    // one.
    super("com.bridato.syncdrive.android.ui.cast.CastManager", "members/com.bridato.syncdrive.android.ui.cast.CastManager", NOT_SINGLETON, CastManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    castControllerBinding = (Binding<CastController>) linker.requestBinding("com.bridato.syncdrive.android.ui.cast.CastController", CastManager.class, getClass().getClassLoader());
    apiConfigBinding = (Binding<com.bridato.syncdrive.android.model.configuration.ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", CastManager.class, getClass().getClassLoader());
    intentFactoryBinding = (Binding<IntentFactory>) linker.requestBinding("com.minonia.mockable.android.content.IntentFactory", CastManager.class, getClass().getClassLoader());
    activityUtilsBinding = (Binding<com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils", CastManager.class, getClass().getClassLoader());
    contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", CastManager.class, getClass().getClassLoader());
  }

  /**
   * Used internally to obtain dependenices for an injectable.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five bindings go into getBindings rather than injectMembersBindings because CastManager
    // receives them through its constructor, not through field injection.
    getBindings.add(castControllerBinding);
    getBindings.add(apiConfigBinding);
    getBindings.add(intentFactoryBinding);
    getBindings.add(activityUtilsBinding);
    getBindings.add(contextBinding);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<CastManager>}.
   */
  @Override
  public CastManager get() {
    // The argument order must match the @Inject constructor: controller, config manager, intent
    // factory, activity utils, then context.
    CastManager result = new CastManager(castControllerBinding.get(), apiConfigBinding.get(), intentFactoryBinding.get(), activityUtilsBinding.get(), contextBinding.get());
    return result;
  }

}
