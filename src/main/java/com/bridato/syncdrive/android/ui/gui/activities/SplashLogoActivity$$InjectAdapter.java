/*
 * Dagger binding that builds a SplashLogoActivity and fills its injected fields. attach() asks the
 * Linker for a binding for each field type and for the MainActivity members binding, so it must
 * run before get() or injectMembers(). Until then, every binding field is null. getDependencies()
 * reports all four bindings as members-injection dependencies and reports none as constructor
 * dependencies. get() calls the no-argument constructor and then injectMembers(), which sets this
 * class's three fields before handing the same object to the superclass injector.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Handler;

import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.util.PreferenceManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SplashLogoActivity$$InjectAdapter extends Binding<SplashLogoActivity> implements Provider<SplashLogoActivity>, MembersInjector<SplashLogoActivity> {
  private Binding<Handler> handlerBinding;
  private Binding<PreferenceManager> preferenceManagerBinding;
  private Binding<Appenrich> appenrichBinding;
  private Binding<MainActivity> supertype;

  public SplashLogoActivity$$InjectAdapter() {
    // The first key is for providing instances and the "members/" key is for injecting members.
    // The false flag makes the binding non-singleton, so each get() builds a new activity.
    super("com.bridato.syncdrive.android.ui.gui.activities.SplashLogoActivity", "members/com.bridato.syncdrive.android.ui.gui.activities.SplashLogoActivity", false, SplashLogoActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    handlerBinding = (Binding<Handler>) linker.requestBinding("android.os.Handler", SplashLogoActivity.class, getClass().getClassLoader());
    preferenceManagerBinding = (Binding<PreferenceManager>) linker.requestBinding("com.bridato.syncdrive.android.model.util.PreferenceManager", SplashLogoActivity.class, getClass().getClassLoader());
    appenrichBinding = (Binding<Appenrich>) linker.requestBinding("com.bridato.syncdrive.android.model.appenrich.Appenrich", SplashLogoActivity.class, getClass().getClassLoader());
    // The "members/" key asks for MainActivity's members injector rather than a provider, so the
    // fields MainActivity declares are filled as well.
    supertype = (Binding<MainActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.MainActivity", SplashLogoActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(handlerBinding);
    injectMembersBindings.add(preferenceManagerBinding);
    injectMembersBindings.add(appenrichBinding);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SplashLogoActivity get() {
    SplashLogoActivity result = new SplashLogoActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SplashLogoActivity object) {
    object.mHandler = handlerBinding.get();
    object.mPreferenceManager = preferenceManagerBinding.get();
    object.mAppenrich = appenrichBinding.get();
    // Runs after this class's own fields are set, so the injected fields of the superclass chain
    // are filled on the same object.
    supertype.injectMembers(object);
  }

}
