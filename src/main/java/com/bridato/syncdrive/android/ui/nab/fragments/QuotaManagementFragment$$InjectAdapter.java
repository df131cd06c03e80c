/*
 * Dagger 1 binding that builds QuotaManagementFragment and fills its injected fields. The linker
 * first calls attach to resolve one binding per dependency plus the AbstractBaseFragment members
 * binding. getDependencies then reports those bindings, and only after that can get or
 * injectMembers run. get builds the fragment with its no-argument constructor and hands it to
 * injectMembers, which copies a value from each binding into the matching field and then lets the
 * supertype binding fill the inherited fields. The binding fields are state that attach sets once
 * and every later injection reads.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import android.app.NotificationManager;

import com.bridato.syncdrive.android.model.analytics.AnalyticsProfileExtras;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.utils.JsonStore;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory;
import com.bridato.syncdrive.android.ui.nab.util.TermsOfServicesManager;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.minonia.android.analytics.Analytics;
import com.minonia.mockable.android.widget.ToastFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class QuotaManagementFragment$$InjectAdapter extends Binding<QuotaManagementFragment> implements MembersInjector<QuotaManagementFragment>, Provider<QuotaManagementFragment> {
  /**
   * Each field holds the resolved binding for one injected member of the fragment. All are null
   * until attach runs, so calling get or injectMembers before linking throws NullPointerException.
   */
  private  Binding<PreferencesEndPoint> mPreferencesEndPoint;
  private  Binding<NabSyncServiceHandlerFactory> mNabSyncServiceHandlerFactory;
  private  Binding<ErrorDisplayerFactory> mErrorDisplayerFactory;
  private  Binding<Appenrich> mAppenrich;
  private  Binding<SpanTokensHelper> mSpanTokensHelper;
  private  Binding<DialogFactory> mDialogFactory;
  private  Binding<ToastFactory> mToastFactory;
  private  Binding<Analytics> mClientAnalytics;
  private  Binding<FontUtil> mFontUtil;
  private  Binding<JsonStore> jsonStore;
  private  Binding<NotificationManager> mNotificationManager;
  private  Binding<TermsOfServicesManager> termsOfServicesManager;
  private  Binding<ActivityLauncher> mActivityLauncher;
  private  Binding<AnalyticsProfileExtras> analyticsProfileExtras;
  private  Binding<AuthenticationStorage> authenticationStorage;
  private  Binding<NabUtil> nabUtil;
  private  Binding<PreferenceManager> preferenceManager;
  private  Binding<AbstractBaseFragment> supertype;

  public QuotaManagementFragment$$InjectAdapter() {
    // The arguments are the provide key (the class name) and the members key with its "members/"
    // prefix. false means the fragment is not kept as a singleton. The fragment class is recorded
    // as the object that requires this binding.
    super("com.bridato.syncdrive.android.ui.nab.fragments.QuotaManagementFragment", "members/com.bridato.syncdrive.android.ui.nab.fragments.QuotaManagementFragment", false, QuotaManagementFragment.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each request uses the fully qualified type name as its key and names the fragment as the
    // requester. This adapter's class loader is passed so the linker can load classes for that
    // type. The returned raw Binding is cast to its typed form, which is why the method suppresses
    // unchecked warnings.
    mPreferencesEndPoint = (Binding<PreferencesEndPoint>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", QuotaManagementFragment.class, getClass().getClassLoader());
    mNabSyncServiceHandlerFactory = (Binding<NabSyncServiceHandlerFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory", QuotaManagementFragment.class, getClass().getClassLoader());
    mErrorDisplayerFactory = (Binding<ErrorDisplayerFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory", QuotaManagementFragment.class, getClass().getClassLoader());
    mAppenrich = (Binding<Appenrich>) linker.requestBinding("com.bridato.syncdrive.android.model.appenrich.Appenrich", QuotaManagementFragment.class, getClass().getClassLoader());
    mSpanTokensHelper = (Binding<SpanTokensHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.SpanTokensHelper", QuotaManagementFragment.class, getClass().getClassLoader());
    mDialogFactory = (Binding<DialogFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", QuotaManagementFragment.class, getClass().getClassLoader());
    mToastFactory = (Binding<ToastFactory>) linker.requestBinding("com.minonia.mockable.android.widget.ToastFactory", QuotaManagementFragment.class, getClass().getClassLoader());
    mClientAnalytics = (Binding<Analytics>) linker.requestBinding("com.minonia.android.analytics.Analytics", QuotaManagementFragment.class, getClass().getClassLoader());
    mFontUtil = (Binding<FontUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FontUtil", QuotaManagementFragment.class, getClass().getClassLoader());
    jsonStore = (Binding<JsonStore>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.JsonStore", QuotaManagementFragment.class, getClass().getClassLoader());
    mNotificationManager = (Binding<NotificationManager>) linker.requestBinding("android.app.NotificationManager", QuotaManagementFragment.class, getClass().getClassLoader());
    termsOfServicesManager = (Binding<TermsOfServicesManager>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.TermsOfServicesManager", QuotaManagementFragment.class, getClass().getClassLoader());
    mActivityLauncher = (Binding<ActivityLauncher>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher", QuotaManagementFragment.class, getClass().getClassLoader());
    analyticsProfileExtras = (Binding<AnalyticsProfileExtras>) linker.requestBinding("com.bridato.syncdrive.android.model.analytics.AnalyticsProfileExtras", QuotaManagementFragment.class, getClass().getClassLoader());
    authenticationStorage = (Binding<AuthenticationStorage>) linker.requestBinding("com.bridato.syncdrive.android.model.util.AuthenticationStorage", QuotaManagementFragment.class, getClass().getClassLoader());
    nabUtil = (Binding<NabUtil>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.NabUtil", QuotaManagementFragment.class, getClass().getClassLoader());
    preferenceManager = (Binding<PreferenceManager>) linker.requestBinding("com.bridato.syncdrive.android.model.util.PreferenceManager", QuotaManagementFragment.class, getClass().getClassLoader());
    // The "members/" key asks only for field injection of the superclass, not for a way to
    // construct it. The trailing false and true tell the linker not to require injectable members
    // there and to treat the binding as a library binding.
    supertype = (Binding<AbstractBaseFragment>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment", QuotaManagementFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eighteen bindings go into the members-injection set and none into the get set, because
    // the fragment's constructor takes no injected arguments. The linker uses these two sets when
    // it validates and links the graph.
    injectMembersBindings.add(mPreferencesEndPoint);
    injectMembersBindings.add(mNabSyncServiceHandlerFactory);
    injectMembersBindings.add(mErrorDisplayerFactory);
    injectMembersBindings.add(mAppenrich);
    injectMembersBindings.add(mSpanTokensHelper);
    injectMembersBindings.add(mDialogFactory);
    injectMembersBindings.add(mToastFactory);
    injectMembersBindings.add(mClientAnalytics);
    injectMembersBindings.add(mFontUtil);
    injectMembersBindings.add(jsonStore);
    injectMembersBindings.add(mNotificationManager);
    injectMembersBindings.add(termsOfServicesManager);
    injectMembersBindings.add(mActivityLauncher);
    injectMembersBindings.add(analyticsProfileExtras);
    injectMembersBindings.add(authenticationStorage);
    injectMembersBindings.add(nabUtil);
    injectMembersBindings.add(preferenceManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public QuotaManagementFragment get() {
    // Construction and injection are separate steps. A new instance comes from the plain
    // constructor and receives all its dependencies through injectMembers before it is returned.
    QuotaManagementFragment result = new QuotaManagementFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(QuotaManagementFragment object) {
    // get() is called on each binding for every injected fragment. Whether two fragments share one
    // dependency instance therefore depends on that dependency's own binding, not on this adapter.
    object.mPreferencesEndPoint = mPreferencesEndPoint.get();
    object.mNabSyncServiceHandlerFactory = mNabSyncServiceHandlerFactory.get();
    object.mErrorDisplayerFactory = mErrorDisplayerFactory.get();
    object.mAppenrich = mAppenrich.get();
    object.mSpanTokensHelper = mSpanTokensHelper.get();
    object.mDialogFactory = mDialogFactory.get();
    object.mToastFactory = mToastFactory.get();
    object.mClientAnalytics = mClientAnalytics.get();
    object.mFontUtil = mFontUtil.get();
    object.jsonStore = jsonStore.get();
    object.mNotificationManager = mNotificationManager.get();
    object.termsOfServicesManager = termsOfServicesManager.get();
    object.mActivityLauncher = mActivityLauncher.get();
    object.analyticsProfileExtras = analyticsProfileExtras.get();
    object.authenticationStorage = authenticationStorage.get();
    object.nabUtil = nabUtil.get();
    object.preferenceManager = preferenceManager.get();
    // Superclass fields are filled last, through the AbstractBaseFragment members binding; this
    // adapter never assigns the inherited fields itself.
    supertype.injectMembers(object);
  }

}
