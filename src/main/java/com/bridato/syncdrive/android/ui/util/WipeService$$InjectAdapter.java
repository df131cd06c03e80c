/*
 * Lets Dagger's object graph create and fill WipeService instances. attach looks up bindings for
 * the three field types and the members binding of the InjectedService superclass. getDependencies
 * reports all four as field dependencies, and get builds a service with its no-argument
 * constructor and passes it to injectMembers. attach must run before get or injectMembers, because
 * both read binding fields that stay null until attach sets them.
 */
package com.bridato.syncdrive.android.ui.util;

import com.bridato.syncdrive.android.model.application.InjectedService;
import com.bridato.syncdrive.android.model.schedulers.IntentsBuilder;
import com.bridato.syncdrive.android.model.util.alarms.AlarmSchedulerUtil;
import com.minonia.android.util.Log;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * 
 * This class is in charge of injecting the dependencies of the WipeService.
 */
public final class WipeService$$InjectAdapter extends Binding<WipeService> implements MembersInjector<WipeService>, Provider<WipeService> {
  /**
   * Set by attach and read by injectMembers; each resolves one dependency of WipeService.
   */
  private Binding<Log> logBinding;
  private Binding<AlarmSchedulerUtil> alarmSchedulerUtilBinding;
  private Binding<IntentsBuilder> intentsBuilderBinding;
  private Binding<InjectedService> injectedServiceBinding;


  public WipeService$$InjectAdapter() {
    // The plain class name is the provide key and the members/ name is the field-injection key;
    // false marks the binding as not a singleton.
    super("com.bridato.syncdrive.android.ui.util.WipeService",
      "members/com.bridato.syncdrive.android.ui.util.WipeService",
      false, WipeService.class);
  }

  @Override
  public final void attach(Linker linker) {
    logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log",
      WipeService.class, getClass().getClassLoader());
    alarmSchedulerUtilBinding = (Binding<AlarmSchedulerUtil>) linker.requestBinding(
        "com.bridato.syncdrive.android.model.util.alarms.AlarmSchedulerUtil", WipeService.class,
        getClass().getClassLoader());
    intentsBuilderBinding = (Binding<IntentsBuilder>) linker.requestBinding(
        "com.bridato.syncdrive.android.model.schedulers.IntentsBuilder", WipeService.class,
            getClass().getClassLoader());
    // The members/ key asks for the superclass's field injector rather than a provider, so fields
    // declared on InjectedService are filled too.
    injectedServiceBinding = (Binding<InjectedService>)linker.requestBinding("members/com.bridato.syncdrive.android.model.application.InjectedService",
            WipeService.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // getBindings stays empty because the service is built with a no-argument constructor, so
    // every dependency is a field.
    injectMembersBindings.add(logBinding);
    injectMembersBindings.add(alarmSchedulerUtilBinding);
    injectMembersBindings.add(intentsBuilderBinding);
    injectMembersBindings.add(injectedServiceBinding);
  }

  @Override
  public final WipeService get() {
    WipeService result = new WipeService();
    injectMembers(result);
    return result;
  }

  @Override
  public final void injectMembers(WipeService object) {
    object.mLog = logBinding.get();
    object.alarmSchedulerUtil = alarmSchedulerUtilBinding.get();
    object.intentsBuilder = intentsBuilderBinding.get();
    // Superclass fields are filled after the three own fields, through the superclass binding.
    injectedServiceBinding.injectMembers(object);
  }
}
