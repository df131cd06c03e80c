/*
 * Creates ArtistViewPager instances and fills their injected fields through Dagger's runtime
 * Linker. attach must run first: it looks up one binding per injected field, plus a members-only
 * binding for AbstractLauncherActivity. getDependencies reports all six as members-injection
 * dependencies. get builds an instance and passes it to injectMembers, which assigns the five
 * fields and then lets the superclass binding inject its own fields.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.SearchManager;

import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.manager.ListCacheManager;
import com.bridato.syncdrive.android.ui.gui.widget.TabViewUtils;
import com.bridato.syncdrive.android.ui.util.FontUtil;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ArtistViewPager$$InjectAdapter extends Binding<ArtistViewPager> implements MembersInjector<ArtistViewPager>, Provider<ArtistViewPager> {
  private Binding<PreferencesEndPoint> preferencesBinding;
  private Binding<ListCacheManager> listCacheBinding;
  private Binding<SearchManager> searchManagerBinding;
  private Binding<TabViewUtils> tabViewUtilsBinding;
  private Binding<FontUtil> fontUtilBinding;
  private Binding<AbstractLauncherActivity> superBinding;

  public ArtistViewPager$$InjectAdapter() {
    // Registers the class name as the provide key and the members/-prefixed name as the members
    // key; the false argument marks the binding as not a singleton, so each get call builds a new
    // instance.
    super("com.bridato.syncdrive.android.ui.gui.activities.ArtistViewPager", "members/com.bridato.syncdrive.android.ui.gui.activities.ArtistViewPager", false, ArtistViewPager.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // ArtistViewPager.class is passed as the requester, so the linker can report a missing binding
    // against this class.
    preferencesBinding = (Binding<PreferencesEndPoint>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", ArtistViewPager.class, getClass().getClassLoader());
    listCacheBinding = (Binding<ListCacheManager>) linker.requestBinding("com.bridato.syncdrive.android.model.manager.ListCacheManager", ArtistViewPager.class, getClass().getClassLoader());
    searchManagerBinding = (Binding<SearchManager>) linker.requestBinding("android.app.SearchManager", ArtistViewPager.class, getClass().getClassLoader());
    tabViewUtilsBinding = (Binding<TabViewUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.widget.TabViewUtils", ArtistViewPager.class, getClass().getClassLoader());
    fontUtilBinding = (Binding<FontUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FontUtil", ArtistViewPager.class, getClass().getClassLoader());
    // The superclass is requested by its members key only, so just its field injection is linked;
    // the two flags are mustHaveInjections false and library true.
    superBinding = (Binding<AbstractLauncherActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.AbstractLauncherActivity", ArtistViewPager.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the members-injection set and none into the get set, because
    // instances come from a no-argument constructor and take no constructor arguments.
    injectMembersBindings.add(preferencesBinding);
    injectMembersBindings.add(listCacheBinding);
    injectMembersBindings.add(searchManagerBinding);
    injectMembersBindings.add(tabViewUtilsBinding);
    injectMembersBindings.add(fontUtilBinding);
    injectMembersBindings.add(superBinding);
  }

  @Override
  public ArtistViewPager get() {
    // Construction needs no dependencies; all of them arrive through injectMembers.
    ArtistViewPager result = new ArtistViewPager();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ArtistViewPager object) {
    object.mPreferencesEndPoint = preferencesBinding.get();
    object.mListCacheManager = listCacheBinding.get();
    object.mSearchManager = searchManagerBinding.get();
    object.mTabViewUtils = tabViewUtilsBinding.get();
    object.mFontUtil = fontUtilBinding.get();
    // Superclass fields are injected after this class's fields, through the members binding
    // requested in attach.
    superBinding.injectMembers(object);
  }
}
