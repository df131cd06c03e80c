/*
 * Lets the injector build ShareSlidesViewAdapterFactoryImpl through its constructor. attach
 * resolves bindings for Context, Log, ApiConfigManager and DescriptionItemHelper from type-name
 * keys. getDependencies reports them for linking, and get passes their values to the constructor
 * in parameter order. attach must run first, since the fields start out null.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.DescriptionItemHelper;
import com.minonia.android.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ShareSlidesViewAdapterFactoryImpl$$InjectAdapter extends Binding<ShareSlidesViewAdapterFactoryImpl> implements Provider<ShareSlidesViewAdapterFactoryImpl> {
  private Binding<Context> context;
  private Binding<Log> log;
  private Binding<ApiConfigManager> apiConfigManager;
  private Binding<DescriptionItemHelper> descriptionItemHelper;

  /**
   * True marks the binding as a singleton, and the members/ key is the name used for member
   * injection.
   */
  public ShareSlidesViewAdapterFactoryImpl$$InjectAdapter() {
    super("com.bridato.syncdrive.android.ui.adapters.ShareSlidesViewAdapterFactoryImpl", "members/com.bridato.syncdrive.android.ui.adapters.ShareSlidesViewAdapterFactoryImpl", true, ShareSlidesViewAdapterFactoryImpl.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", ShareSlidesViewAdapterFactoryImpl.class, getClass().getClassLoader());
    log = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", ShareSlidesViewAdapterFactoryImpl.class, getClass().getClassLoader());
    apiConfigManager = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", ShareSlidesViewAdapterFactoryImpl.class, getClass().getClassLoader());
    descriptionItemHelper = (Binding<DescriptionItemHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.DescriptionItemHelper", ShareSlidesViewAdapterFactoryImpl.class, getClass().getClassLoader());
  }

  /**
   * Only constructor dependencies are listed, because the factory has no injected fields or
   * methods, so injectMembersBindings is left untouched.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
    getBindings.add(log);
    getBindings.add(apiConfigManager);
    getBindings.add(descriptionItemHelper);
  }

  /**
   * Argument order must match the constructor: context, log, apiConfigManager, then
   * descriptionItemHelper.
   */
  @Override
  public ShareSlidesViewAdapterFactoryImpl get() {
    return new ShareSlidesViewAdapterFactoryImpl(context.get(), log.get(), apiConfigManager.get(), descriptionItemHelper.get());
  }

}
