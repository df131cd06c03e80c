/*
 * Dagger members-injection binding for AbstractZoomableImageView. attach looks up the bindings for
 * Log and ApiConfigManager by their type keys, injectMembers copies their current values into the
 * view's fields, and getDependencies reports both bindings as members dependencies. attach has to
 * run before injectMembers, because the bindings are null until then.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.minonia.android.util.Log;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AbstractZoomableImageView$$InjectAdapter extends Binding<AbstractZoomableImageView> implements MembersInjector<AbstractZoomableImageView> {
  private Binding<ApiConfigManager> mApiConfigManager;
  private Binding<Log> mLog;

  public AbstractZoomableImageView$$InjectAdapter() {
    // The "members/" key with no provider key marks this as a members-only, non-singleton binding.
    super(null, "members/com.bridato.syncdrive.android.ui.gui.widget.AbstractZoomableImageView", NOT_SINGLETON, AbstractZoomableImageView.class);
  }

  @Override
  public void attach(Linker linker) {
    mLog = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", AbstractZoomableImageView.class, getClass().getClassLoader());
    mApiConfigManager = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", AbstractZoomableImageView.class, getClass().getClassLoader());
  }

  @Override
  public void injectMembers(AbstractZoomableImageView object) {
    // Each get() asks the linked binding for an instance at the time of injection.
    object.mLog = mLog.get();
    object.mApiConfigManager = mApiConfigManager.get();
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mLog);
    injectMembersBindings.add(mApiConfigManager);
  }
}
