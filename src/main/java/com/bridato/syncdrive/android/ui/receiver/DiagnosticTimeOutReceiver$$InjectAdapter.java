/*
 * Dagger binding that can both construct DiagnosticTimeOutReceiver and inject an existing one. get
 * calls the no-argument constructor and then injectMembers. injectMembers sets the receiver's own
 * ClientLoggingUtils field, then passes the same object to the superclass's members binding so
 * inherited fields are injected too. attach must run before get or injectMembers.
 */
package com.bridato.syncdrive.android.ui.receiver;

import com.bridato.syncdrive.android.ui.clientlogging.ClientLoggingUtils;
import com.minonia.android.di.InjectedBroadcastReceiver;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DiagnosticTimeOutReceiver$$InjectAdapter extends Binding<DiagnosticTimeOutReceiver> implements MembersInjector<DiagnosticTimeOutReceiver>, Provider<DiagnosticTimeOutReceiver> {
  private Binding<ClientLoggingUtils> clientLoggingUtilsBinding;
  private Binding<InjectedBroadcastReceiver> injectedBroadcastReceiverBinding;

  public DiagnosticTimeOutReceiver$$InjectAdapter() {
    // Unlike a members-only binding, the first key here is a provide key, which lets the graph
    // create receivers through get.
    super("com.bridato.syncdrive.android.ui.receiver.DiagnosticTimeOutReceiver", "members/com.bridato.syncdrive.android.ui.receiver.DiagnosticTimeOutReceiver", false, DiagnosticTimeOutReceiver.class);
  }

  @Override
  public void attach(Linker linker) {
    clientLoggingUtilsBinding = (Binding<ClientLoggingUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.clientlogging.ClientLoggingUtils", DiagnosticTimeOutReceiver.class, getClass().getClassLoader());
    // The members/ prefix requests the injector for InjectedBroadcastReceiver's fields, not an
    // instance of that class.
    injectedBroadcastReceiverBinding = (Binding<InjectedBroadcastReceiver>) linker.requestBinding("members/com.minonia.android.di.InjectedBroadcastReceiver", DiagnosticTimeOutReceiver.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    // Both bindings are injection-time dependencies; the no-argument constructor needs none, so
    // getBindings stays empty.
    injectBindings.add(clientLoggingUtilsBinding);
    injectBindings.add(injectedBroadcastReceiverBinding);
  }

  @Override
  public DiagnosticTimeOutReceiver get() {
    DiagnosticTimeOutReceiver result = new DiagnosticTimeOutReceiver();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DiagnosticTimeOutReceiver object) {
    object.mClientLoggingUtils = clientLoggingUtilsBinding.get();
    injectedBroadcastReceiverBinding.injectMembers(object);
  }
}
