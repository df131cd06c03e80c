package com.bridato.syncdrive.android.ui.messaging;

import android.os.PowerManager;

import com.minonia.android.di.InjectedBroadcastReceiver;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<PushReceiver>} implementation which contains information
 * about how to create instances of {@code PushReceiver} which dagger can inject.
 *
 */
public final class PushReceiver$$InjectAdapter extends Binding<PushReceiver> implements MembersInjector<PushReceiver>, Provider<PushReceiver> {
  private Binding<PowerManager> powerManagerBinding;
  private Binding<InjectedBroadcastReceiver> injectedBroadcastReceiverBinding;

  public PushReceiver$$InjectAdapter() {
    // The false flag makes each get() build a new receiver instead of sharing one.
    super("com.bridato.syncdrive.android.ui.messaging.PushReceiver", "members/com.bridato.syncdrive.android.ui.messaging.PushReceiver", false, com.bridato.syncdrive.android.ui.messaging.PushReceiver.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    powerManagerBinding = (Binding<PowerManager>) linker.requestBinding("android.os.PowerManager", PushReceiver.class, getClass().getClassLoader());
    // Requests the base class's members binding so that the fields it injects are filled as well.
    injectedBroadcastReceiverBinding = (Binding<InjectedBroadcastReceiver>) linker.requestBinding("members/com.minonia.android.di.InjectedBroadcastReceiver", PushReceiver.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally retrieve bindings for the injectable
   * fields and constructor known at compile time.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // This is field injection only, so both bindings go in injectMembersBindings and there are no
    // constructor dependencies.
    injectMembersBindings.add(powerManagerBinding);
    injectMembersBindings.add(injectedBroadcastReceiverBinding);
  }

  /**
   * Injects any {@literal @}Inject annotated fields in the given instance,
   * as well as any inherited fields, in the manner described in
   * {@link Binding <PushReceiver>},
   */
  @Override
  public void injectMembers(PushReceiver object) {
    object.mPowerManager = powerManagerBinding.get();
    // The superclass members are injected after this class's own field.
    injectedBroadcastReceiverBinding.injectMembers(object);
  }

  /**
   * Returns a fully injected instance of the class that this factory supports. 
   */
  @Override
  public PushReceiver get() {
    // Built with the no-argument constructor, then filled in by injectMembers.
    PushReceiver result = new PushReceiver();
    injectMembers(result);
    return result;
  }
}
