/*
 * Wires the login screen's injected fields at run time through Dagger 1's linker. attach looks up
 * one binding per field by its type's key string, plus a members-only binding for the
 * NabBaseActivity base class. getDependencies hands all of these to the graph as members-injection
 * dependencies. injectMembers fills the screen's fields from those bindings and then lets the
 * base-class binding fill the inherited ones. get builds a new instance with the no-argument
 * constructor and injects it. attach must run before get or injectMembers, because every binding
 * field is null until then.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.app.NotificationManager;

import com.bridato.syncdrive.android.model.atp.AtpHelper;
import com.bridato.syncdrive.android.model.auth.AuthenticationListener;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker;
import com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.utils.DownloadConfigTaskFactory;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.MemoriesUtils;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory;
import com.bridato.syncdrive.android.ui.nab.util.LocalContentsTaskFactory;
import com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.bridato.syncdrive.android.ui.util.LogOutTaskFactory;
import com.bridato.syncdrive.android.ui.util.PrintServiceUtil;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.widget.ToastFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This code is generated using dagger-compiler.  Do not modify by hand.
 */
public final class WifiLogin$$InjectAdapter extends Binding<WifiLogin> implements MembersInjector<WifiLogin>, Provider<WifiLogin> {
  /**
   * One binding per injected field of the screen. Each is assigned in attach and dereferenced in
   * injectMembers, so calling injectMembers before attach throws a NullPointerException.
   */
  private Binding<AtpHelper> mAtpHelper;
  private Binding<IntentActivityManager> mIntentActivityManager;
  private Binding<ErrorDisplayerFactory> mErrorDisplayerFactory;
  private Binding<ToastFactory> mToastFactory;
  private Binding<AuthenticationListener> mAuthenticationListener;
  private Binding<SpanTokensHelper> mSpanTokensHelper;
  /**
   * The binding yields a javax.inject.Provider rather than a checker, so the screen receives a
   * factory and can ask it for checker instances later instead of getting one fixed instance at
   * injection time.
   */
  private Binding<Provider<LocalDescriptionChecker>> mLocalDescriptionCheckerProvider;
  private Binding<LogOutTaskFactory> mLogOutTaskFactory;
  private Binding<LocalMediaScanner> mLocalMediaScanner;
  private Binding<DialogFactory> mDialogFactory;
  private Binding<NabSyncServiceHandlerFactory> mNabSyncServiceHandlerFactory;
  private Binding<MemoriesUtils> mMemoriesUtils;
  private Binding<SyncConfigurationPrefHelper> mSyncConfigurationPrefHelper;
  private Binding<AuthenticationStorage> mAuthenticationStorage;
  private Binding<DownloadConfigTaskFactory> mDownloadConfigTaskFactory;
  private Binding<CustomTypefaceSpan> mCustomTypefaceSpan;
  private Binding<PreferencesEndPoint> mPreferencesEndPoint;
  private Binding<LooperUtils> mLooperUtils;
  private Binding<NotificationManager> mNotificationManager;
  private Binding<LocalContentsTaskFactory> mLocalContentsTaskFactory;
  private Binding<FontUtil> mFontUtil;
  private Binding<PrintServiceUtil> printServiceUtil;
  /**
   * Members-only binding of the base activity; it injects the fields NabBaseActivity declares
   * itself, which this adapter does not touch.
   */
  private Binding<NabBaseActivity> supertype;

  public WifiLogin$$InjectAdapter() {
    // The provide key is the class name and the members key carries the "members/" prefix. The
    // third argument false marks the binding as unscoped, so each get() builds a fresh screen.
    // WifiLogin.class is recorded as the type that needs the binding.
    super("com.bridato.syncdrive.android.ui.nab.WifiLogin", "members/com.bridato.syncdrive.android.ui.nab.WifiLogin", false, WifiLogin.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified type name. WifiLogin.class names the requester, and the
    // adapter's own class loader is used to resolve the key.
    mAtpHelper = (Binding<AtpHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.atp.AtpHelper", WifiLogin.class, getClass().getClassLoader());
    mIntentActivityManager = (Binding<IntentActivityManager>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager", WifiLogin.class, getClass().getClassLoader());
    mErrorDisplayerFactory = (Binding<ErrorDisplayerFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory", WifiLogin.class, getClass().getClassLoader());
    mToastFactory = (Binding<ToastFactory>) linker.requestBinding("com.minonia.mockable.android.widget.ToastFactory", WifiLogin.class, getClass().getClassLoader());
    mAuthenticationListener = (Binding<AuthenticationListener>) linker.requestBinding("com.bridato.syncdrive.android.model.auth.AuthenticationListener", WifiLogin.class, getClass().getClassLoader());
    mSpanTokensHelper = (Binding<SpanTokensHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.SpanTokensHelper", WifiLogin.class, getClass().getClassLoader());
    // A Provider dependency is keyed by its generic form written out as text, so the key string
    // must match the declared field type exactly, including the type argument.
    mLocalDescriptionCheckerProvider = (Binding<Provider<LocalDescriptionChecker>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker>", WifiLogin.class, getClass().getClassLoader());
    mLogOutTaskFactory = (Binding<LogOutTaskFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.LogOutTaskFactory", WifiLogin.class, getClass().getClassLoader());
    mLocalMediaScanner = (Binding<LocalMediaScanner>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner", WifiLogin.class, getClass().getClassLoader());
    mDialogFactory = (Binding<DialogFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", WifiLogin.class, getClass().getClassLoader());
    mNabSyncServiceHandlerFactory = (Binding<NabSyncServiceHandlerFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory", WifiLogin.class, getClass().getClassLoader());
    mMemoriesUtils = (Binding<MemoriesUtils>) linker.requestBinding("com.bridato.syncdrive.android.model.util.MemoriesUtils", WifiLogin.class, getClass().getClassLoader());
    mSyncConfigurationPrefHelper = (Binding<SyncConfigurationPrefHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper", WifiLogin.class, getClass().getClassLoader());
    mAuthenticationStorage = (Binding<AuthenticationStorage>) linker.requestBinding("com.bridato.syncdrive.android.model.util.AuthenticationStorage", WifiLogin.class, getClass().getClassLoader());
    mDownloadConfigTaskFactory = (Binding<DownloadConfigTaskFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.DownloadConfigTaskFactory", WifiLogin.class, getClass().getClassLoader());
    mCustomTypefaceSpan = (Binding<CustomTypefaceSpan>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.CustomTypefaceSpan", WifiLogin.class, getClass().getClassLoader());
    mPreferencesEndPoint = (Binding<PreferencesEndPoint>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", WifiLogin.class, getClass().getClassLoader());
    mLooperUtils = (Binding<LooperUtils>) linker.requestBinding("com.minonia.mockable.android.os.LooperUtils", WifiLogin.class, getClass().getClassLoader());
    mNotificationManager = (Binding<NotificationManager>) linker.requestBinding("android.app.NotificationManager", WifiLogin.class, getClass().getClassLoader());
    mLocalContentsTaskFactory = (Binding<LocalContentsTaskFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.LocalContentsTaskFactory", WifiLogin.class, getClass().getClassLoader());
    mFontUtil = (Binding<FontUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FontUtil", WifiLogin.class, getClass().getClassLoader());
    printServiceUtil = (Binding<PrintServiceUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.PrintServiceUtil", WifiLogin.class, getClass().getClassLoader());
    // This uses the longer overload: false means NabBaseActivity may declare no injectable members
    // without failing, and true marks the binding as a library binding.
    supertype = (Binding<NabBaseActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.nab.NabBaseActivity", WifiLogin.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mAtpHelper);
    injectMembersBindings.add(mIntentActivityManager);
    injectMembersBindings.add(mErrorDisplayerFactory);
    injectMembersBindings.add(mToastFactory);
    injectMembersBindings.add(mAuthenticationListener);
    injectMembersBindings.add(mSpanTokensHelper);
    injectMembersBindings.add(mLocalDescriptionCheckerProvider);
    injectMembersBindings.add(mLogOutTaskFactory);
    injectMembersBindings.add(mLocalMediaScanner);
    injectMembersBindings.add(mDialogFactory);
    injectMembersBindings.add(mNabSyncServiceHandlerFactory);
    injectMembersBindings.add(mMemoriesUtils);
    injectMembersBindings.add(mSyncConfigurationPrefHelper);
    injectMembersBindings.add(mAuthenticationStorage);
    injectMembersBindings.add(mDownloadConfigTaskFactory);
    injectMembersBindings.add(mCustomTypefaceSpan);
    injectMembersBindings.add(mPreferencesEndPoint);
    injectMembersBindings.add(mLooperUtils);
    injectMembersBindings.add(mNotificationManager);
    injectMembersBindings.add(mLocalContentsTaskFactory);
    injectMembersBindings.add(mFontUtil);
    injectMembersBindings.add(printServiceUtil);
    injectMembersBindings.add(supertype);
  }

  @Override
  public WifiLogin get() {
    WifiLogin result = new WifiLogin();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(WifiLogin object) {
    object.mAtpHelper = mAtpHelper.get();
    object.mIntentActivityManager = mIntentActivityManager.get();
    object.mErrorDisplayerFactory = mErrorDisplayerFactory.get();
    object.mToastFactory = mToastFactory.get();
    object.mAuthenticationListener = mAuthenticationListener.get();
    object.mSpanTokensHelper = mSpanTokensHelper.get();
    // The Provider itself is stored, not an instance taken from it.
    object.mLocalDescriptionCheckerProvider = mLocalDescriptionCheckerProvider.get();
    object.mLogOutTaskFactory = mLogOutTaskFactory.get();
    object.mLocalMediaScanner = mLocalMediaScanner.get();
    object.mDialogFactory = mDialogFactory.get();
    object.mNabSyncServiceHandlerFactory = mNabSyncServiceHandlerFactory.get();
    object.mMemoriesUtils = mMemoriesUtils.get();
    object.mSyncConfigurationPrefHelper = mSyncConfigurationPrefHelper.get();
    object.mAuthenticationStorage = mAuthenticationStorage.get();
    object.mDownloadConfigTaskFactory = mDownloadConfigTaskFactory.get();
    object.mCustomTypefaceSpan = mCustomTypefaceSpan.get();
    object.mPreferencesEndPoint = mPreferencesEndPoint.get();
    object.mLooperUtils = mLooperUtils.get();
    object.mNotificationManager = mNotificationManager.get();
    object.mLocalContentsTaskFactory = mLocalContentsTaskFactory.get();
    object.mFontUtil = mFontUtil.get();
    object.printServiceUtil = printServiceUtil.get();
    // The base-class fields are filled last, after all of this class's own fields are set.
    supertype.injectMembers(object);
  }
}
