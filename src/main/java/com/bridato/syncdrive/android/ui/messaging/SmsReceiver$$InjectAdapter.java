/*
 * Dagger binding that builds and injects SmsReceiver. attach requests a PowerManager binding and
 * the members binding of InjectedBroadcastReceiver. injectFields then sets mPowerManager and
 * injects the inherited members. get creates a new receiver and injects it, while injectMembers
 * injects an existing one, so attach must run before either call.
 */
package com.bridato.syncdrive.android.ui.messaging;

import android.os.PowerManager;

import com.minonia.android.di.InjectedBroadcastReceiver;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SmsReceiver$$InjectAdapter extends Binding<SmsReceiver> implements MembersInjector<SmsReceiver>, Provider<SmsReceiver> {
  private Binding<PowerManager> powerManagerBinding;
  private Binding<InjectedBroadcastReceiver> injectedReceiverBinding;

  @Override
  public final SmsReceiver get()
  {
     SmsReceiver result = new SmsReceiver();
     injectFields(result);
     return result;
  }

  @Override
  public final void injectMembers(SmsReceiver object)
  {
    injectFields(object);
  }

  /**
   * The first key is used to provide instances and the second to inject members; false marks the
   * binding as not a singleton.
   */
  public SmsReceiver$$InjectAdapter() {
    super("com.bridato.syncdrive.android.ui.messaging.SmsReceiver",
          "members/com.bridato.syncdrive.android.ui.messaging.SmsReceiver", 
          false, 
          SmsReceiver.class);
  }

  @Override
  public final void attach(Linker linker) {
    powerManagerBinding = (Binding<PowerManager>) linker.requestBinding("android.os.PowerManager",
                                                                 SmsReceiver.class,
                                                                 getClass().getClassLoader());
    injectedReceiverBinding = (Binding<InjectedBroadcastReceiver>) linker.requestBinding("members/com.minonia.android.di.InjectedBroadcastReceiver",
                                                                                      SmsReceiver.class,
                                                                                      getClass().getClassLoader(), false, true);
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings,
                                    Set<Binding<?>> injectMembersBindings)
  {
    // Both bindings go only into the members-injection set, because the receiver's constructor
    // takes no injected arguments.
    injectMembersBindings.add(powerManagerBinding);
    injectMembersBindings.add(injectedReceiverBinding);
  }

 private void injectFields(SmsReceiver object)
  {
    // The receiver's own field is set first, then the superclass members are injected through the
    // linked binding.
    object.mPowerManager = powerManagerBinding.get();

    injectedReceiverBinding.injectMembers(object);
  }

}
