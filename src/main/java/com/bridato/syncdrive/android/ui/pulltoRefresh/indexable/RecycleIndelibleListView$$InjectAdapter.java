/*
 * Dagger members injector for RecycleIndelibleListView. attach looks up three bindings by key
 * through the Linker, and getDependencies reports them as injection-time dependencies.
 * injectMembers then copies each binding's instance into the view's package-private fields. attach
 * must run before injectMembers, because the binding fields stay null until then.
 */
package com.bridato.syncdrive.android.ui.pulltoRefresh.indexable;

import com.minonia.android.util.Log;
import com.minonia.mockable.android.view.GestureDetectorFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class RecycleIndelibleListView$$InjectAdapter extends Binding<RecycleIndelibleListView> implements MembersInjector<RecycleIndelibleListView> {
  private Binding<GestureDetectorFactory> gestureDetectorFactoryBinding;
  private Binding<IndexScrollerFactory> indexScrollerFactoryBinding;
  private Binding<Log> logBinding;

  public RecycleIndelibleListView$$InjectAdapter() {
    // The null provide key means this binding can only inject members into an existing view and
    // cannot construct one; the false flag marks it as not a singleton.
    super(null, "members/com.bridato.syncdrive.android.ui.pulltoRefresh.indexable.RecycleIndelibleListView", false, RecycleIndelibleListView.class);
  }

  @Override
  public void attach(Linker linker) {
    gestureDetectorFactoryBinding = (Binding<GestureDetectorFactory>) linker.requestBinding("com.minonia.mockable.android.view.GestureDetectorFactory", RecycleIndelibleListView.class, getClass().getClassLoader());
    indexScrollerFactoryBinding = (Binding<IndexScrollerFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.pulltoRefresh.indexable.IndexScrollerFactory", RecycleIndelibleListView.class, getClass().getClassLoader());
    logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", RecycleIndelibleListView.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    injectBindings.add(gestureDetectorFactoryBinding);
    injectBindings.add(indexScrollerFactoryBinding);
    injectBindings.add(logBinding);
  }

  @Override
  public void injectMembers(RecycleIndelibleListView object) {
    object.mGestureDetectorFactory = gestureDetectorFactoryBinding.get();
    object.mIndexScrollerFactory = indexScrollerFactoryBinding.get();
    object.mLog = logBinding.get();
  }
}
