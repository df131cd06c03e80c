/*
 * Dagger binding that creates NabSettingsActivity with its no-argument constructor and then fills
 * its injected fields. attach resolves one binding per field by key, plus the members binding of
 * AbstractLauncherActivity. getDependencies lists all of them as members-injection needs, because
 * nothing is passed to a constructor. injectMembers sets this class's fields first and then
 * delegates to the superclass binding, so the inherited fields are injected as well. attach has to
 * run before get or injectMembers.
 */
package com.bridato.syncdrive.android.ui.nab;

import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractLauncherActivity;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class NabSettingsActivity$$InjectAdapter extends Binding<NabSettingsActivity> implements MembersInjector<NabSettingsActivity>, Provider<NabSettingsActivity> {
  private Binding<PreferencesEndPoint> mPreferencesEndPoint;
  private Binding<PermissionManager> mPermissionManager;
  private Binding<Analytics> mClientAnalytics;
  private Binding<Log> mLog;
  private Binding<PreferenceManager> mPreferenceManager;
  private Binding<AbstractLauncherActivity> supertype;

  public NabSettingsActivity$$InjectAdapter() {
    // Unscoped binding (false) under both the provide key and the members/ key, required by
    // NabSettingsActivity itself.
    super("com.bridato.syncdrive.android.ui.nab.NabSettingsActivity", "members/com.bridato.syncdrive.android.ui.nab.NabSettingsActivity", false, NabSettingsActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    mPreferencesEndPoint = (Binding<PreferencesEndPoint>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", NabSettingsActivity.class, getClass().getClassLoader());
    mPermissionManager = (Binding<PermissionManager>) linker.requestBinding("com.bridato.syncdrive.android.model.permission.PermissionManager", NabSettingsActivity.class, getClass().getClassLoader());
    mClientAnalytics = (Binding<Analytics>) linker.requestBinding("com.minonia.android.analytics.Analytics", NabSettingsActivity.class, getClass().getClassLoader());
    mLog = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", NabSettingsActivity.class, getClass().getClassLoader());
    mPreferenceManager = (Binding<PreferenceManager>) linker.requestBinding("com.bridato.syncdrive.android.model.util.PreferenceManager", NabSettingsActivity.class, getClass().getClassLoader());
    // The members/ key asks only for field injection of the superclass, not for a way to construct
    // it; the two extra flags are passed as false and true.
    supertype = (Binding<AbstractLauncherActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.AbstractLauncherActivity", NabSettingsActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six go into the members set because the activity receives its values through fields, so
    // the get set stays empty.
    injectMembersBindings.add(mPreferencesEndPoint);
    injectMembersBindings.add(mPermissionManager);
    injectMembersBindings.add(mClientAnalytics);
    injectMembersBindings.add(mLog);
    injectMembersBindings.add(mPreferenceManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public NabSettingsActivity get() {
    // get and injectMembers share the same field assignments, so an instance created elsewhere can
    // be filled with injectMembers alone.
    NabSettingsActivity result = new NabSettingsActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(NabSettingsActivity object) {
    object.mPreferencesEndPoint = mPreferencesEndPoint.get();
    object.mPermissionManager = mPermissionManager.get();
    object.mClientAnalytics = mClientAnalytics.get();
    object.mLog = mLog.get();
    object.mPreferenceManager = mPreferenceManager.get();
    // Runs last, so the superclass fields are filled after this class's own; each value is
    // resolved through get() at injection time.
    supertype.injectMembers(object);
  }
}
