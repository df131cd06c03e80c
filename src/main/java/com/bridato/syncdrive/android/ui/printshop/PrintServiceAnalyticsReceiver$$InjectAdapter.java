/*
 * Dagger binding that creates PrintServiceAnalyticsReceiver instances and fills their injected
 * fields. attach resolves bindings for Analytics, Log, PrintServiceEventUtil and the members of
 * the InjectedBroadcastReceiver supertype. get constructs a new receiver and injectMembers fills
 * an existing one, and both go through injectFields. attach must run before either of them, since
 * the binding fields stay null until then.
 */
package com.bridato.syncdrive.android.ui.printshop;

import com.minonia.android.analytics.Analytics;
import com.minonia.android.di.InjectedBroadcastReceiver;
import com.minonia.android.util.Log;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PrintServiceAnalyticsReceiver$$InjectAdapter
  extends Binding
  implements MembersInjector, Provider
{
  private Binding<Analytics> analyticsBinding;
  private Binding<Log> logBinding;
  private Binding<PrintServiceEventUtil> eventUtilBinding;
  private Binding<InjectedBroadcastReceiver> receiverBinding;
  
  @Override
  public final Object get()
  {
    PrintServiceAnalyticsReceiver receiver = new PrintServiceAnalyticsReceiver();
    injectFields(receiver);
    return receiver;
  }
  
  @Override
  public final void injectMembers(Object object)
  {
    injectFields((PrintServiceAnalyticsReceiver)object);
  }
  
  public PrintServiceAnalyticsReceiver$$InjectAdapter()
  {
    // The false flag marks the binding as not singleton, so each get call makes a new receiver;
    // the members/ key names the field-injection binding for the same class.
    super("com.bridato.syncdrive.android.ui.printshop.PrintServiceAnalyticsReceiver", "members/com.bridato.syncdrive.android.ui.printshop.PrintServiceAnalyticsReceiver", false, PrintServiceAnalyticsReceiver.class);
  }
  
  @Override
  public final void attach(Linker linker)
  {
    this.analyticsBinding = ((Binding)linker.requestBinding("com.minonia.android.analytics.Analytics", PrintServiceAnalyticsReceiver.class, getClass().getClassLoader()));
    this.logBinding = ((Binding)linker.requestBinding("com.minonia.android.util.Log", PrintServiceAnalyticsReceiver.class, getClass().getClassLoader()));
    this.eventUtilBinding = ((Binding)linker.requestBinding("com.bridato.syncdrive.android.ui.printshop.PrintServiceEventUtil", PrintServiceAnalyticsReceiver.class, getClass().getClassLoader()));
    // The members/ key asks for the supertype's field-injection binding rather than for an
    // instance of it, so fields declared in InjectedBroadcastReceiver are filled as well.
    this.receiverBinding = ((Binding)linker.requestBinding("members/com.minonia.android.di.InjectedBroadcastReceiver", PrintServiceAnalyticsReceiver.class, getClass().getClassLoader(), false, true));
  }
  
  @Override
  public final void getDependencies(Set getBindings, Set injectMembersBindings)
  {
    // All four go into injectMembersBindings because the receiver gets them through fields, not
    // through constructor arguments.
    injectMembersBindings.add(this.analyticsBinding);
    injectMembersBindings.add(this.logBinding);
    injectMembersBindings.add(this.eventUtilBinding);
    injectMembersBindings.add(this.receiverBinding);
  }
  
  private void injectFields(PrintServiceAnalyticsReceiver receiver)
  {
    receiver.clientAnalytics = this.analyticsBinding.get();
    receiver.log = this.logBinding.get();
    receiver.printServiceEventUtil = this.eventUtilBinding.get();
    // The supertype's members are injected only after this class's own three fields are set.
    this.receiverBinding.injectMembers(receiver);
  }
}
