/*
 * Dagger binding that builds TransactionService objects and fills their injected fields. The
 * linker first calls attach to resolve the bindings for Log, MessagingNotification and the
 * InjectedService members injector, so get and injectMembers need attach to have run. get
 * constructs the service with its no-arg constructor and then runs injectMembers, which sets both
 * fields and passes the object to the superclass injector.
 */
package com.bridato.syncdrive.android.ui.messaging;

import com.bridato.syncdrive.android.model.application.InjectedService;
import com.minonia.android.util.Log;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates {@link TransactionService} instances and
 * injects their members.
 */
public final class TransactionService$$InjectAdapter extends Binding<TransactionService> implements Provider<TransactionService>, MembersInjector<TransactionService> {
  /**
   * These hold null until attach sets them from the linker.
   */
  private Binding<Log> mLog;
  private Binding<MessagingNotification> mMessagingNotification;
  private Binding<InjectedService> supertype;

  public TransactionService$$InjectAdapter() {
    // The false flag marks the binding as not singleton, so each get call builds a new
    // TransactionService.
    super("com.bridato.syncdrive.android.ui.messaging.TransactionService", "members/com.bridato.syncdrive.android.ui.messaging.TransactionService", false, TransactionService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    mLog = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", TransactionService.class, getClass().getClassLoader());
    mMessagingNotification = (Binding<MessagingNotification>) linker.requestBinding("com.bridato.syncdrive.android.ui.messaging.MessagingNotification", TransactionService.class, getClass().getClassLoader());
    // The "members/" key requests the binding that injects InjectedService's own fields, not one
    // that constructs it.
    supertype = (Binding<InjectedService>) linker.requestBinding("members/com.bridato.syncdrive.android.model.application.InjectedService", TransactionService.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to obtain dependency information.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into injectMembersBindings and none into getBindings, because the constructor
    // takes no arguments and the bindings are used only for field injection.
    injectMembersBindings.add(mLog);
    injectMembersBindings.add(mMessagingNotification);
    injectMembersBindings.add(supertype);
  }

  @Override
  public TransactionService get() {
    TransactionService result = new TransactionService();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@literal @}{@code Inject} fields in the given instance.
   * */
  @Override
  public void injectMembers(TransactionService object) {
    object.mLog = mLog.get();
    object.mMessagingNotification = mMessagingNotification.get();
    // The superclass fields are injected after this class's two fields.
    supertype.injectMembers(object);
  }

}
