package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import com.minonia.mockable.android.app.NotificationBuilderFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link NotificationFactory} instances. Injects may be obtained by
 * either constructor or field injection.
 *
 * @generated
 */
public final class NotificationFactory$$InjectAdapter extends Binding<NotificationFactory> implements MembersInjector<NotificationFactory>, Provider<NotificationFactory> {
  private Binding<NotificationBuilderFactory> notificationBuilderFactoryBinding;

  public NotificationFactory$$InjectAdapter() {
    super("com.bridato.syncdrive.android.ui.gui.dialogs.factory.NotificationFactory", "members/com.bridato.syncdrive.android.ui.gui.dialogs.factory.NotificationFactory", true, NotificationFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    notificationBuilderFactoryBinding = (Binding<NotificationBuilderFactory>) linker.requestBinding("com.minonia.mockable.android.app.NotificationBuilderFactory", NotificationFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(notificationBuilderFactoryBinding);
  }

  @Override
  public NotificationFactory get() {
    NotificationFactory result = new NotificationFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(NotificationFactory object) {
    object.notificationBuilderFactory = notificationBuilderFactoryBinding.get();
  }

}
