/*
 * Dagger 1 binding that creates IntentBuilder through its constructor. The linker calls attach to
 * resolve the four dependency bindings by key. getDependencies then reports those bindings so the
 * graph can link and validate them. get reads each binding's current value and passes the values
 * to the constructor in its parameter order.
 */
package com.bridato.syncdrive.android.ui.description.visitor.util;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.BundleFactory;
import com.minonia.mockable.android.text.TextUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class IntentBuilder$$InjectAdapter extends Binding<IntentBuilder> implements Provider<IntentBuilder> {
  private Binding<IntentFactory> intentFactory;
  private Binding<ApiConfigManager> apiConfigManager;
  private Binding<BundleFactory> bundleFactory;
  private Binding<TextUtils> textUtils;

  public IntentBuilder$$InjectAdapter() {
    // The first key is the provide key and the second the members-injection key; true marks the
    // binding as a singleton, matching the @Singleton annotation on IntentBuilder.
    super("com.bridato.syncdrive.android.ui.description.visitor.util.IntentBuilder", "members/com.bridato.syncdrive.android.ui.description.visitor.util.IntentBuilder", true, IntentBuilder.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    intentFactory = (Binding<IntentFactory>) linker.requestBinding("com.minonia.mockable.android.content.IntentFactory", IntentBuilder.class, getClass().getClassLoader());
    apiConfigManager = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", IntentBuilder.class, getClass().getClassLoader());
    bundleFactory = (Binding<BundleFactory>) linker.requestBinding("com.minonia.mockable.android.os.BundleFactory", IntentBuilder.class, getClass().getClassLoader());
    textUtils = (Binding<TextUtils>) linker.requestBinding("com.minonia.mockable.android.text.TextUtils", IntentBuilder.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(intentFactory);
    getBindings.add(apiConfigManager);
    getBindings.add(bundleFactory);
    getBindings.add(textUtils);
  }

  @Override
  public IntentBuilder get() {
    // The four fields are only set by attach, so get must not run before it; the argument order
    // matches the IntentBuilder constructor.
    return new IntentBuilder(intentFactory.get(), apiConfigManager.get(), bundleFactory.get(), textUtils.get());
  }

}
