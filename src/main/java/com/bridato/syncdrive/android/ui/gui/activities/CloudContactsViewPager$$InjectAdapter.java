/*
 * Supplies CloudContactsViewPager instances and fills their @Inject fields through Dagger's
 * Binding API. attach asks the Linker for one binding per injected field, plus a members binding
 * for AbstractLauncherActivity. getDependencies reports all of these bindings as field
 * dependencies. injectMembers copies each binding's value into the activity and then lets the
 * superclass binding inject the inherited fields. attach must run before get or injectMembers,
 * because every binding field stays null until then.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.SearchManager;
import android.view.inputmethod.InputMethodManager;

import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.ui.analytics.AnalyticsConnections;
import com.bridato.syncdrive.android.ui.gui.widget.TabViewUtils;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.BundleFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * One object serves three roles: it is the Binding the graph links, the MembersInjector for an
 * existing activity, and the Provider that builds a new one.
 */
public final class CloudContactsViewPager$$InjectAdapter extends Binding<CloudContactsViewPager> implements MembersInjector<CloudContactsViewPager>, Provider<CloudContactsViewPager> {
  private Binding<NabUtil> mNabUtil;
  private Binding<NabUiUtils> nabUiUtils;
  private Binding<SyncAllNowMenuHelper> mSyncAllNowMenuHelper;
  private Binding<SyncUtils> mSyncUtils;
  private Binding<SearchManager> mSearchManager;
  private Binding<InputMethodManager> mInputMethodManager;
  private Binding<FontUtil> mFontUtil;
  private Binding<TabViewUtils> mTabViewUtils;
  private Binding<SyncConfigurationPrefHelper> mSyncConfigurationPrefHelper;
  private Binding<PermissionManager> mPermissionManager;
  private Binding<BundleFactory> mBundleFactory;
  private Binding<IntentFactory> mIntentFactory;
  private Binding<AnalyticsConnections> mAnalyticsConnections;
  /**
   * Binding for the inherited AbstractLauncherActivity fields; it is never asked for a value, only
   * to inject members.
   */
  private Binding<AbstractLauncherActivity> supertype;

  public CloudContactsViewPager$$InjectAdapter() {
    // The first key is the provide key and the second, with the members/ prefix, is the
    // members-injection key; false marks the binding as not a singleton, so each get builds a new
    // activity.
    super("com.bridato.syncdrive.android.ui.gui.activities.CloudContactsViewPager", "members/com.bridato.syncdrive.android.ui.gui.activities.CloudContactsViewPager", false, CloudContactsViewPager.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Every request passes the activity class as the requiring object and this adapter's class
    // loader; the key is the plain class name of the field's type.
    mNabUtil = (Binding<NabUtil>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.NabUtil", CloudContactsViewPager.class, getClass().getClassLoader());
    nabUiUtils = (Binding<NabUiUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.NabUiUtils", CloudContactsViewPager.class, getClass().getClassLoader());
    mSyncAllNowMenuHelper = (Binding<SyncAllNowMenuHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper", CloudContactsViewPager.class, getClass().getClassLoader());
    mSyncUtils = (Binding<SyncUtils>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.SyncUtils", CloudContactsViewPager.class, getClass().getClassLoader());
    mSearchManager = (Binding<SearchManager>) linker.requestBinding("android.app.SearchManager", CloudContactsViewPager.class, getClass().getClassLoader());
    mInputMethodManager = (Binding<InputMethodManager>) linker.requestBinding("android.view.inputmethod.InputMethodManager", CloudContactsViewPager.class, getClass().getClassLoader());
    mFontUtil = (Binding<FontUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FontUtil", CloudContactsViewPager.class, getClass().getClassLoader());
    mTabViewUtils = (Binding<TabViewUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.widget.TabViewUtils", CloudContactsViewPager.class, getClass().getClassLoader());
    mSyncConfigurationPrefHelper = (Binding<SyncConfigurationPrefHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper", CloudContactsViewPager.class, getClass().getClassLoader());
    mPermissionManager = (Binding<PermissionManager>) linker.requestBinding("com.bridato.syncdrive.android.model.permission.PermissionManager", CloudContactsViewPager.class, getClass().getClassLoader());
    mBundleFactory = (Binding<BundleFactory>) linker.requestBinding("com.minonia.mockable.android.os.BundleFactory", CloudContactsViewPager.class, getClass().getClassLoader());
    mIntentFactory = (Binding<IntentFactory>) linker.requestBinding("com.minonia.mockable.android.content.IntentFactory", CloudContactsViewPager.class, getClass().getClassLoader());
    mAnalyticsConnections = (Binding<AnalyticsConnections>) linker.requestBinding("com.bridato.syncdrive.android.ui.analytics.AnalyticsConnections", CloudContactsViewPager.class, getClass().getClassLoader());
    // The members/ key asks only for injection of the superclass's fields, and the extra false
    // flag allows that class to have no injectable members of its own.
    supertype = (Binding<AbstractLauncherActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.AbstractLauncherActivity", CloudContactsViewPager.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectable, Set<Binding<?>> injectableField) {
    // Each binding goes into injectableField and none into injectable, because this class injects
    // only fields and its no-argument constructor takes no parameters.
    injectableField.add(mNabUtil);
    injectableField.add(nabUiUtils);
    injectableField.add(mSyncAllNowMenuHelper);
    injectableField.add(mSyncUtils);
    injectableField.add(mSearchManager);
    injectableField.add(mInputMethodManager);
    injectableField.add(mFontUtil);
    injectableField.add(mTabViewUtils);
    injectableField.add(mSyncConfigurationPrefHelper);
    injectableField.add(mPermissionManager);
    injectableField.add(mBundleFactory);
    injectableField.add(mIntentFactory);
    injectableField.add(mAnalyticsConnections);
    injectableField.add(supertype);
  }

  @Override
  public CloudContactsViewPager get() {
    // Construction uses the plain no-argument constructor; the activity gets its dependencies only
    // in the following injectMembers call.
    CloudContactsViewPager result = new CloudContactsViewPager();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CloudContactsViewPager object) {
    // Each field receives the current value of its binding; this works only after attach has set
    // the binding, otherwise the call throws NullPointerException.
    object.mNabUtil = mNabUtil.get();
    object.nabUiUtils = nabUiUtils.get();
    object.mSyncAllNowMenuHelper = mSyncAllNowMenuHelper.get();
    object.mSyncUtils = mSyncUtils.get();
    object.mSearchManager = mSearchManager.get();
    object.mInputMethodManager = mInputMethodManager.get();
    object.mFontUtil = mFontUtil.get();
    object.mTabViewUtils = mTabViewUtils.get();
    object.mSyncConfigurationPrefHelper = mSyncConfigurationPrefHelper.get();
    object.mPermissionManager = mPermissionManager.get();
    object.mBundleFactory = mBundleFactory.get();
    object.mIntentFactory = mIntentFactory.get();
    object.mAnalyticsConnections = mAnalyticsConnections.get();
    // The activity's own fields are set first, and the superclass binding then fills the fields
    // declared in AbstractLauncherActivity.
    supertype.injectMembers(object);
  }

}
