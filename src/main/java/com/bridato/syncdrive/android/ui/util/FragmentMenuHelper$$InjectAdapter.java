/*
 * Dagger 1 binding that builds FragmentMenuHelper. attach asks the Linker for four constructor
 * dependencies and one field dependency, and getDependencies reports them to the graph. get calls
 * the constructor with the resolved values and then fills the field through injectMembers. attach
 * must run before get or injectMembers, because until then every binding field is null.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.Context;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.TypeRecognized;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.stories.utils.DescriptionItemHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FragmentMenuHelper$$InjectAdapter extends Binding<FragmentMenuHelper> implements Provider<FragmentMenuHelper>, MembersInjector<FragmentMenuHelper> {
  private Binding<QueryLogicHelper> queryLogicHelper;
  private Binding<TypeRecognized> typeRecognized;
  private Binding<Context> context;
  private Binding<ApiConfigManager> apiConfigManager;
  private Binding<DescriptionItemHelper> mDescriptionItemHelper;

  public FragmentMenuHelper$$InjectAdapter() {
    super("com.bridato.syncdrive.android.ui.util.FragmentMenuHelper", "members/com.bridato.syncdrive.android.ui.util.FragmentMenuHelper", true, FragmentMenuHelper.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each lookup is keyed by fully qualified type name, with FragmentMenuHelper.class passed as
    // the requiring class.
    queryLogicHelper = (Binding<QueryLogicHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper", FragmentMenuHelper.class, getClass().getClassLoader());
    typeRecognized = (Binding<TypeRecognized>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.description.TypeRecognized", FragmentMenuHelper.class, getClass().getClassLoader());
    context = (Binding<Context>) linker.requestBinding("android.content.Context", FragmentMenuHelper.class, getClass().getClassLoader());
    apiConfigManager = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", FragmentMenuHelper.class, getClass().getClassLoader());
    mDescriptionItemHelper = (Binding<DescriptionItemHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.stories.utils.DescriptionItemHelper", FragmentMenuHelper.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor arguments go into getBindings and the field-injected helper goes into
    // injectMembersBindings, matching how get and injectMembers use them.
    getBindings.add(queryLogicHelper);
    getBindings.add(typeRecognized);
    getBindings.add(context);
    getBindings.add(apiConfigManager);
    injectMembersBindings.add(mDescriptionItemHelper);
  }

  @Override
  public FragmentMenuHelper get() {
    // The object is constructed first and the field is set afterwards, so mDescriptionItemHelper
    // is still null while the constructor runs.
    FragmentMenuHelper result = new FragmentMenuHelper(queryLogicHelper.get(), typeRecognized.get(), context.get(), apiConfigManager.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FragmentMenuHelper object) {
    // Only this one field is injected; calling this on an existing instance replaces its value
    // with what the binding returns now.
    object.mDescriptionItemHelper = mDescriptionItemHelper.get();
  }

}
