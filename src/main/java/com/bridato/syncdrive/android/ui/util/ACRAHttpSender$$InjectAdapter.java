/*
 * Lets a Dagger 1 graph build the singleton ACRAHttpSender. attach looks up bindings for its Log
 * and ACRAUtils dependencies by type name, getDependencies reports them for graph resolution, and
 * get passes their values to the constructor in parameter order, relying on attach having run
 * first.
 */
package com.bridato.syncdrive.android.ui.util;

import com.minonia.android.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ACRAHttpSender$$InjectAdapter extends Binding<ACRAHttpSender> implements Provider<ACRAHttpSender> {
  private Binding<Log> log;
  private Binding<ACRAUtils> acraUtils;

  public ACRAHttpSender$$InjectAdapter() {
    super("com.bridato.syncdrive.android.ui.util.ACRAHttpSender", "members/com.bridato.syncdrive.android.ui.util.ACRAHttpSender", true, ACRAHttpSender.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    log = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", ACRAHttpSender.class, getClass().getClassLoader());
    acraUtils = (Binding<ACRAUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.ACRAUtils", ACRAHttpSender.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(log);
    getBindings.add(acraUtils);
  }

  @Override
  public ACRAHttpSender get() {
    // ACRAUtils is bound as a singleton too, so within one graph the sender sees the same instance
    // that other code configures.
    return new ACRAHttpSender(log.get(), acraUtils.get());
  }

}
