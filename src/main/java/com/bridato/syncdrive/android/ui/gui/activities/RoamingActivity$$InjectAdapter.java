/*
 * Dagger binding that creates RoamingActivity instances and injects their fields. attach has to
 * run before get or injectMembers, since it supplies the ConnectivityState binding and
 * MainActivity's members binding. injectMembers sets the activity's ConnectivityState field and
 * then passes the object to MainActivity's binding so inherited fields are filled as well.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class RoamingActivity$$InjectAdapter extends Binding<RoamingActivity> implements MembersInjector<RoamingActivity>, Provider<RoamingActivity>
{
  private Binding<ConnectivityState> connectivityStateBinding;
  private Binding<MainActivity> mainActivityBinding;

  public RoamingActivity$$InjectAdapter()
  {
    // The false flag marks the binding as not a singleton, so each get returns a new activity.
    super("com.bridato.syncdrive.android.ui.gui.activities.RoamingActivity", "members/com.bridato.syncdrive.android.ui.gui.activities.RoamingActivity", false, RoamingActivity.class);
  }

  @Override
  public final void attach(Linker linker)
  {
    this.connectivityStateBinding = ((Binding)linker.requestBinding("com.bridato.syncdrive.android.model.util.listeners.ConnectivityState", RoamingActivity.class, getClass().getClassLoader()));
    this.mainActivityBinding = ((Binding)linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.MainActivity", RoamingActivity.class, getClass().getClassLoader(), false, true));
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    // Both are member-injection dependencies only, because the instance comes from the no-argument
    // constructor.
    injectMembersBindings.add(this.connectivityStateBinding);
    injectMembersBindings.add(this.mainActivityBinding);
  }

  @Override
  public final RoamingActivity get()
  {
    RoamingActivity activity = new RoamingActivity();
    injectMembers(activity);
    return activity;
  }

  @Override
  public final void injectMembers(RoamingActivity activity)
  {
    activity.mConnectivityState = this.connectivityStateBinding.get();
    // Own field first, then the fields MainActivity declares.
    this.mainActivityBinding.injectMembers(activity);
  }
}
