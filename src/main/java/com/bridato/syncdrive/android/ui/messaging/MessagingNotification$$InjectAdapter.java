package com.bridato.syncdrive.android.ui.messaging;

import android.content.Context;

import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.app.NotificationBuilderFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<MessagingNotification>} implementation which contains information
 * about how to create instances of {@code MessagingNotification} which dagger can inject.
 *
 */
public final class MessagingNotification$$InjectAdapter extends Binding<MessagingNotification> implements Provider<MessagingNotification> {
  private Binding<Context> contextBinding;
  private Binding<Log> logBinding;
  private Binding<NotificationUtils> notificationUtilsBinding;
  private Binding<NotificationBuilderFactory> notificationBuilderFactoryBinding;

  public MessagingNotification$$InjectAdapter() {
    // The keys are the fully qualified class name, with a "members/" prefix for member injection.
    // The true flag makes the binding a singleton, matching @Singleton on the class.
    super("com.bridato.syncdrive.android.ui.messaging.MessagingNotification", "members/com.bridato.syncdrive.android.ui.messaging.MessagingNotification", true, com.bridato.syncdrive.android.ui.messaging.MessagingNotification.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // attach must run before get(); until then every binding field is null.
    contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", MessagingNotification.class, getClass().getClassLoader());
    logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", MessagingNotification.class, getClass().getClassLoader());
    notificationUtilsBinding = (Binding<NotificationUtils>) linker.requestBinding("com.bridato.syncdrive.android.model.util.NotificationUtils", MessagingNotification.class, getClass().getClassLoader());
    notificationBuilderFactoryBinding = (Binding<NotificationBuilderFactory>) linker.requestBinding("com.minonia.mockable.android.app.NotificationBuilderFactory", MessagingNotification.class, getClass().getClassLoader());
  }

  /**
   * Used internally retrieve bindings for the injectable
   * fields and constructor known at compile time.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four are constructor dependencies, so they go in getBindings and none go in
    // injectMembersBindings.
    getBindings.add(contextBinding);
    getBindings.add(logBinding);
    getBindings.add(notificationUtilsBinding);
    getBindings.add(notificationBuilderFactoryBinding);
  }

  /**
   * Returns a fully injected instance of the class that this factory supports. 
   */
  @Override
  public MessagingNotification get() {
    // The argument order must match the MessagingNotification constructor.
    return new MessagingNotification(contextBinding.get(), logBinding.get(), notificationUtilsBinding.get(), notificationBuilderFactoryBinding.get());
  }
}
