/*
 * Registers ActivityStateHandler with a Dagger object graph by name. The constructor sets the
 * provide key and members key for the class and marks the binding as a singleton. attach asks the
 * Linker for the five constructor dependencies by their fully qualified type names, and
 * getDependencies reports those same five bindings to the graph. get then builds the handler from
 * their current values, so attach has to run before get, because the binding fields stay null
 * until then.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.Context;

import com.bridato.syncdrive.android.model.util.ObjectInputStreamFactory;
import com.bridato.syncdrive.android.model.util.ObjectOutputStreamFactory;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ActivityStateHandler$$InjectAdapter extends Binding<ActivityStateHandler>
  implements Provider<ActivityStateHandler>
{
  /**
   * Each field holds one constructor argument resolved by attach, in the order get passes them.
   */
  private Binding<Context> contextBinding;
  private Binding<Log> logBinding;
  private Binding<LooperUtils> looperUtilsBinding;
  private Binding<ObjectOutputStreamFactory> objectOutputStreamFactoryBinding;
  private Binding<ObjectInputStreamFactory> objectInputStreamFactoryBinding;

  public ActivityStateHandler$$InjectAdapter()
  {
    super("com.bridato.syncdrive.android.ui.util.ActivityStateHandler", "members/com.bridato.syncdrive.android.ui.util.ActivityStateHandler", true, ActivityStateHandler.class);
  }

  public void attach(Linker linker)
  {
    // The class argument names the type that requests the dependency, and the adapter's own class
    // loader is used to find the dependency classes.
    this.contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", ActivityStateHandler.class, getClass().getClassLoader());
    this.logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", ActivityStateHandler.class, getClass().getClassLoader());
    this.looperUtilsBinding = (Binding<LooperUtils>) linker.requestBinding("com.minonia.mockable.android.os.LooperUtils", ActivityStateHandler.class, getClass().getClassLoader());
    this.objectOutputStreamFactoryBinding = (Binding<ObjectOutputStreamFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.util.ObjectOutputStreamFactory", ActivityStateHandler.class, getClass().getClassLoader());
    this.objectInputStreamFactoryBinding = (Binding<ObjectInputStreamFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.util.ObjectInputStreamFactory", ActivityStateHandler.class, getClass().getClassLoader());
  }

  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    getBindings.add(this.contextBinding);
    getBindings.add(this.logBinding);
    getBindings.add(this.looperUtilsBinding);
    getBindings.add(this.objectOutputStreamFactoryBinding);
    getBindings.add(this.objectInputStreamFactoryBinding);
  }

  public ActivityStateHandler get()
  {
    return new ActivityStateHandler(this.contextBinding.get(), this.logBinding.get(), this.looperUtilsBinding.get(), this.objectOutputStreamFactoryBinding.get(), this.objectInputStreamFactoryBinding.get());
  }
}
