/*
 * Wires Dagger's member injection into SplashConnectingActivity, and can also construct one.
 * attach resolves one binding per injected field, plus a members-only binding for the superclass
 * MainActivity. getDependencies reports all of them to the graph. injectMembers copies each
 * resolved value into the activity's package-visible fields and then lets the superclass binding
 * fill the inherited fields. get builds a fresh instance with the no-argument constructor and runs
 * the same injection. attach must have run before get or injectMembers, because every field below
 * stays null until then.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.UserEndPoint;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binding that creates {@link SplashConnectingActivity} and injects its members.
 */
public final class SplashConnectingActivity$$InjectAdapter extends Binding<SplashConnectingActivity> implements MembersInjector<SplashConnectingActivity>, Provider<SplashConnectingActivity> {
  /**
   * One binding per injected field of the activity; injectMembers reads them in the same order
   * they are declared.
   */
  private Binding<UserEndPoint> userEndPointBinding;
  private Binding<TelephonyManager> telephonyManagerBinding;
  private Binding<IntentActivityManager> intentActivityManagerBinding;
  private Binding<Storage> storageBinding;
  private Binding<AuthenticationStorage> authenticationStorageBinding;
  private Binding<Resources> resourcesBinding;
  private Binding<ConnectivityManager> connectivityManagerBinding;
  private Binding<MainActivity> mainActivityBinding;

  public SplashConnectingActivity$$InjectAdapter() {
    // The first key identifies the activity for provision and the "members/" key identifies it for
    // field injection. Passing false means it is not a singleton, so every get() call constructs a
    // new activity.
    super("com.bridato.syncdrive.android.ui.gui.activities.SplashConnectingActivity", "members/com.bridato.syncdrive.android.ui.gui.activities.SplashConnectingActivity", false, SplashConnectingActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each dependency is looked up by its fully qualified type name. The activity class is passed
    // as the requester so that a missing binding can be reported against it.
    userEndPointBinding = (Binding<UserEndPoint>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.UserEndPoint", SplashConnectingActivity.class, getClass().getClassLoader());
    telephonyManagerBinding = (Binding<TelephonyManager>) linker.requestBinding("android.telephony.TelephonyManager", SplashConnectingActivity.class, getClass().getClassLoader());
    intentActivityManagerBinding = (Binding<IntentActivityManager>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager", SplashConnectingActivity.class, getClass().getClassLoader());
    storageBinding = (Binding<Storage>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.Storage", SplashConnectingActivity.class, getClass().getClassLoader());
    authenticationStorageBinding = (Binding<AuthenticationStorage>) linker.requestBinding("com.bridato.syncdrive.android.model.util.AuthenticationStorage", SplashConnectingActivity.class, getClass().getClassLoader());
    resourcesBinding = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", SplashConnectingActivity.class, getClass().getClassLoader());
    connectivityManagerBinding = (Binding<ConnectivityManager>) linker.requestBinding("android.net.ConnectivityManager", SplashConnectingActivity.class, getClass().getClassLoader());
    // Uses a "members/" key, so it asks only for field injection into the MainActivity superclass
    // rather than a way to construct MainActivity.
    mainActivityBinding = (Binding<MainActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.MainActivity", SplashConnectingActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into injectMembersBindings and getBindings stays empty, because
    // construction needs no arguments and only field injection has dependencies.
    injectMembersBindings.add(userEndPointBinding);
    injectMembersBindings.add(telephonyManagerBinding);
    injectMembersBindings.add(intentActivityManagerBinding);
    injectMembersBindings.add(storageBinding);
    injectMembersBindings.add(authenticationStorageBinding);
    injectMembersBindings.add(resourcesBinding);
    injectMembersBindings.add(connectivityManagerBinding);
    injectMembersBindings.add(mainActivityBinding);
  }

  @Override
  public SplashConnectingActivity get() {
    // Built with the plain constructor, so every injected field is still null until injectMembers
    // below fills it.
    SplashConnectingActivity result = new SplashConnectingActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SplashConnectingActivity object) {
    object.mUserEndPoint = userEndPointBinding.get();
    object.mTelephonyManager = telephonyManagerBinding.get();
    object.mIntentActivityManager = intentActivityManagerBinding.get();
    object.mStorage = storageBinding.get();
    object.mAuthenticationStorage = authenticationStorageBinding.get();
    object.mResources = resourcesBinding.get();
    object.mConnectivityManager = connectivityManagerBinding.get();
    // The superclass fields are injected last, after this class's own fields, and into the same
    // object.
    mainActivityBinding.injectMembers(object);
  }

}
