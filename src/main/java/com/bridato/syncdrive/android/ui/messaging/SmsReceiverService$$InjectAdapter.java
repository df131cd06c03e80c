/*
 * Dagger binding that builds and injects SmsReceiverService. attach requests bindings for Log,
 * MessagingNotification and the members of InjectedService. injectFields sets mLog and
 * mMessagingNotification from the first two, then injects the inherited members through the third.
 * get creates a new service and injects it, while injectMembers fills an existing instance, so
 * attach must run first.
 */
package com.bridato.syncdrive.android.ui.messaging;

import com.bridato.syncdrive.android.model.application.InjectedService;
import com.minonia.android.util.Log;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SmsReceiverService$$InjectAdapter extends Binding<SmsReceiverService> implements MembersInjector<SmsReceiverService>, Provider<SmsReceiverService> {
  private Binding<Log> logBinding;
  private Binding<MessagingNotification> messagingNotificationBinding;
  private Binding<InjectedService> serviceBinding;

  @Override
  public final SmsReceiverService get()
  {
     SmsReceiverService result = new SmsReceiverService();
     injectFields(result);
     return result;
  }

  @Override
  public final void injectMembers(SmsReceiverService object)
  {
    injectFields(object);
  }

  public SmsReceiverService$$InjectAdapter() {
    // The first key provides instances and the second injects members; false marks the binding as
    // not a singleton.
    super("com.bridato.syncdrive.android.ui.messaging.SmsReceiverService",
          "members/com.bridato.syncdrive.android.ui.messaging.SmsReceiverService", 
          false, 
          SmsReceiverService.class);
  }

  @Override
  public final void attach(Linker linker) {
    logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log",
                                                                 SmsReceiverService.class,
                                                                 getClass().getClassLoader());
    messagingNotificationBinding = (Binding<MessagingNotification>) linker.requestBinding("com.bridato.syncdrive.android.ui.messaging.MessagingNotification",
                                                                 SmsReceiverService.class,
                                                                 getClass().getClassLoader());
    // The superclass members binding is requested by its "members/" key, so it injects fields into
    // the existing object rather than creating a new one.
    serviceBinding = (Binding<InjectedService>) linker.requestBinding("members/com.bridato.syncdrive.android.model.application.InjectedService",
                                                                                      SmsReceiverService.class,
                                                                                      getClass().getClassLoader(), false, true);
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings,
                                    Set<Binding<?>> injectMembersBindings)
  {
    // All three bindings go into the members-injection set, because the service's constructor
    // takes no injected arguments.
    injectMembersBindings.add(logBinding);
    injectMembersBindings.add(messagingNotificationBinding);
    injectMembersBindings.add(serviceBinding);
  }

 private void injectFields(SmsReceiverService object)
  {
    // The service's own fields are filled first; the inherited members come last.
    object.mLog = logBinding.get();
    object.mMessagingNotification = messagingNotificationBinding.get();

    serviceBinding.injectMembers(object);
  }

}
