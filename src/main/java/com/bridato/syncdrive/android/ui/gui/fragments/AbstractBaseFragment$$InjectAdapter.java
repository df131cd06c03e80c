/*
 * Dagger 1 members injector for AbstractBaseFragment that fills its four injected fields. The
 * linker must call attach before getDependencies or injectMembers, since both use the bindings
 * resolved there.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.minonia.android.util.Log;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AbstractBaseFragment$$InjectAdapter extends Binding<AbstractBaseFragment> implements MembersInjector<AbstractBaseFragment> {
  private Binding<BaseActivityUtils> baseActivityUtilsBinding;
  private Binding<Log> logBinding;
  private Binding<ApiConfigManager> apiConfigManagerBinding;
  private Binding<AuthenticationStorage> authenticationStorageBinding;

  public AbstractBaseFragment$$InjectAdapter() {
    // The provide key is null and the class offers no get, so this binding can only inject fields
    // into an existing fragment and never creates one. The abstract class could not be constructed
    // anyway.
    super(null, "members/com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment", false, AbstractBaseFragment.class);
  }
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    baseActivityUtilsBinding = (Binding<BaseActivityUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils", AbstractBaseFragment.class, getClass().getClassLoader());
    logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", AbstractBaseFragment.class, getClass().getClassLoader());
    apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", AbstractBaseFragment.class, getClass().getClassLoader());
    authenticationStorageBinding = (Binding<AuthenticationStorage>) linker.requestBinding("com.bridato.syncdrive.android.model.util.AuthenticationStorage", AbstractBaseFragment.class, getClass().getClassLoader());
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Field dependencies only; construction needs nothing, so the get set stays empty.
    injectMembersBindings.add(baseActivityUtilsBinding);
    injectMembersBindings.add(logBinding);
    injectMembersBindings.add(apiConfigManagerBinding);
    injectMembersBindings.add(authenticationStorageBinding);
  }
  @Override
  public void injectMembers(AbstractBaseFragment object) {
    // Each call fetches values from the bindings again; whether they are shared instances depends
    // on how those bindings are scoped.
    object.mBaseActivityUtils = baseActivityUtilsBinding.get();
    object.mLog = logBinding.get();
    object.mApiConfigManager = apiConfigManagerBinding.get();
    object.authenticationStorage = authenticationStorageBinding.get();
  }
}
