/*
 * Supplies MusicViewPager instances and fills their injected fields inside a Dagger object graph.
 * attach must run first, because it asks the Linker for the five bindings that get and
 * injectMembers later dereference. getDependencies reports all five as members-injection
 * dependencies so the graph links them. injectMembers sets four fields directly, then delegates to
 * the superclass's members binding.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.SearchManager;

import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.ui.gui.widget.TabViewUtils;
import com.bridato.syncdrive.android.ui.util.FontUtil;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This code is generated using dagger and helps in dependency injection of dagger components.
 */
public final class MusicViewPager$$InjectAdapter extends Binding<MusicViewPager> implements MembersInjector<MusicViewPager>, Provider<MusicViewPager> {

  private Binding<PreferencesEndPoint> preferencesEndPointBinding;

  private Binding<SearchManager> searchManagerBinding;

  private Binding<FontUtil> fontUtilBinding;

  private Binding<TabViewUtils> tabViewUtilsBinding;

  /**
   * Requested with the members/ key, so it injects the fields declared by AbstractLauncherActivity
   * rather than providing an instance.
   */
  private Binding<AbstractLauncherActivity> activityBinding;

  @Override
  public MusicViewPager get() {
    // Uses the no-arg constructor, so an object from get ends up in the same state as one passed
    // straight to injectMembers.
    MusicViewPager result = new MusicViewPager();
    injectMembers(result);
    return result;
  }

  public MusicViewPager$$InjectAdapter() {
    // The arguments are the provide key, the members key, false for a non-singleton binding, and
    // the class that requires this binding.
    super("com.bridato.syncdrive.android.ui.gui.activities.MusicViewPager", "members/com.bridato.syncdrive.android.ui.gui.activities.MusicViewPager", false, MusicViewPager.class);
  }

  @Override 
  public void attach(Linker linker) {
    preferencesEndPointBinding = (Binding<PreferencesEndPoint>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", MusicViewPager.class, getClass().getClassLoader());
    searchManagerBinding = (Binding<SearchManager>) linker.requestBinding("android.app.SearchManager", MusicViewPager.class, getClass().getClassLoader());
    fontUtilBinding = (Binding<FontUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FontUtil", MusicViewPager.class, getClass().getClassLoader());
    tabViewUtilsBinding = (Binding<TabViewUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.widget.TabViewUtils", MusicViewPager.class, getClass().getClassLoader());
    activityBinding = (Binding<AbstractLauncherActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.AbstractLauncherActivity", MusicViewPager.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(preferencesEndPointBinding);
    injectMembersBindings.add(searchManagerBinding);
    injectMembersBindings.add(fontUtilBinding);
    injectMembersBindings.add(tabViewUtilsBinding);
    injectMembersBindings.add(activityBinding);
  }

  @Override
  public void injectMembers(MusicViewPager object) {
    object.mPreferencesEndPoint = preferencesEndPointBinding.get();
    object.mSearchManager = searchManagerBinding.get();
    object.mFontUtil = fontUtilBinding.get();
    object.mTabViewUtils = tabViewUtilsBinding.get();
    // Runs after the four subclass fields are set, and fills the superclass's own injected fields
    // on the same object.
    activityBinding.injectMembers(object);
  }

}
