/*
 * Supplies ListActivity instances, injects their SearchManager field, then hands the same object
 * to AbstractLauncherActivity's field injector so inherited fields are filled too. attach must run
 * first, as both get and injectMembers read the bindings it sets.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.SearchManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates {@link ListActivity} and injects its fields.
 */
public final class ListActivity$$InjectAdapter
    extends Binding<ListActivity> implements MembersInjector<ListActivity>, Provider<ListActivity> {
  private Binding<SearchManager> searchManagerBinding;
  private Binding<AbstractLauncherActivity> abstractLauncherActivityBinding;

  public ListActivity$$InjectAdapter() {
    super("com.bridato.syncdrive.android.ui.gui.activities.ListActivity", "members/com.bridato.syncdrive.android.ui.gui.activities.ListActivity", false, ListActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    searchManagerBinding = (Binding<SearchManager>) linker.requestBinding("android.app.SearchManager", ListActivity.class, getClass().getClassLoader());
    // The "members/" key requests the superclass's field injector, not an instance of it.
    abstractLauncherActivityBinding = (Binding<AbstractLauncherActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.AbstractLauncherActivity", ListActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are members-injection dependencies; get needs nothing beyond the no-argument
    // constructor.
    injectMembersBindings.add(searchManagerBinding);
    injectMembersBindings.add(abstractLauncherActivityBinding);
  }

  @Override
  public ListActivity get() {
    ListActivity result = new ListActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ListActivity object) {
    object.mSearchManager = searchManagerBinding.get();
    // Superclass fields are filled after mSearchManager, so injection is complete before get
    // returns the instance.
    abstractLauncherActivityBinding.injectMembers(object);
  }

}
