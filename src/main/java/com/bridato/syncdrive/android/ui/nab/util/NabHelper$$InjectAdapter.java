/*
 * Dagger binding for NabHelper, which uses field injection. attach looks up the ten field
 * dependencies by key, and getDependencies lists them all as members-injection bindings. get()
 * calls the empty constructor and then injectMembers, which assigns each field from its binding.
 * attach must run before either get() or injectMembers.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import com.bridato.syncdrive.android.model.atp.AtpHelper;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class NabHelper$$InjectAdapter extends Binding<NabHelper> implements Provider<NabHelper>, MembersInjector<NabHelper> {
  private Binding<Log> log;
  private Binding<ApiConfigManager> apiConfigManager;
  private Binding<SpanTokensHelper> spanTokensHelper;
  private Binding<ActivityLauncher> activityLauncher;
  private Binding<NabUtil> nabUtil;
  private Binding<NabUiUtils> nabUiUtils;
  private Binding<AtpHelper> atpHelper;
  private Binding<LooperUtils> looperUtils;
  private Binding<IntentActivityManager> injectIntentActivityManager;
  private Binding<ErrorDisplayerFactory> errorDisplayerFactory;

  public NabHelper$$InjectAdapter() {
    // singleton=true matches NabHelper's @Singleton, so the linker keeps one shared instance.
    super("com.bridato.syncdrive.android.ui.nab.util.NabHelper", "members/com.bridato.syncdrive.android.ui.nab.util.NabHelper", true, NabHelper.class);
  }

  @Override
  public final void attach(Linker linker) {
    spanTokensHelper = (Binding<SpanTokensHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.SpanTokensHelper", NabHelper.class, getClass().getClassLoader());
    activityLauncher = (Binding<ActivityLauncher>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher", NabHelper.class, getClass().getClassLoader());
    nabUtil = (Binding<NabUtil>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.NabUtil", NabHelper.class, getClass().getClassLoader());
    nabUiUtils = (Binding<NabUiUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.NabUiUtils", NabHelper.class, getClass().getClassLoader());
    atpHelper = (Binding<AtpHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.atp.AtpHelper", NabHelper.class, getClass().getClassLoader());
    looperUtils = (Binding<LooperUtils>) linker.requestBinding("com.minonia.mockable.android.os.LooperUtils", NabHelper.class, getClass().getClassLoader());
    log = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", NabHelper.class, getClass().getClassLoader());
    apiConfigManager = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", NabHelper.class, getClass().getClassLoader());
    injectIntentActivityManager = (Binding<IntentActivityManager>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager", NabHelper.class, getClass().getClassLoader());
    errorDisplayerFactory = (Binding<ErrorDisplayerFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory", NabHelper.class, getClass().getClassLoader());
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All ten go to injectMembersBindings because they are set as fields after construction, not
    // passed to the constructor.
    injectMembersBindings.add(spanTokensHelper);
    injectMembersBindings.add(activityLauncher);
    injectMembersBindings.add(nabUtil);
    injectMembersBindings.add(nabUiUtils);
    injectMembersBindings.add(atpHelper);
    injectMembersBindings.add(looperUtils);
    injectMembersBindings.add(log);
    injectMembersBindings.add(apiConfigManager);
    injectMembersBindings.add(injectIntentActivityManager);
    injectMembersBindings.add(errorDisplayerFactory);
  }

  @Override
  public final NabHelper get() {
    // The no-arg constructor is package-private, so this adapter must stay in the same package.
    NabHelper result = new NabHelper();
    injectMembers(result);
    return result;
  }

  @Override
  public final void injectMembers(NabHelper object) {
    // Writes fields directly, so none of NabHelper's injected fields can be made private.
    object.spanTokensHelper = spanTokensHelper.get();
    object.activityLauncher = activityLauncher.get();
    object.nabUtil = nabUtil.get();
    object.nabUiUtils = nabUiUtils.get();
    object.atpHelper = atpHelper.get();
    object.looperUtils = looperUtils.get();
    object.log = log.get();
    object.apiConfigManager = apiConfigManager.get();
    object.injectIntentActivityManager = injectIntentActivityManager.get();
    object.errorDisplayerFactory = errorDisplayerFactory.get();
  }

}
