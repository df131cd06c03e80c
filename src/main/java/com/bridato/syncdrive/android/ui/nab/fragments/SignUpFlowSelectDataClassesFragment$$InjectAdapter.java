/*
 * Builds and fills SignUpFlowSelectDataClassesFragment through Dagger's runtime binding API, so
 * the fragment's @Inject fields are set without reflection. The linker first calls attach, which
 * looks up one Binding per injected field plus one members binding for the AbstractBaseFragment
 * superclass. getDependencies then reports all of these as members-injection dependencies for
 * graph validation. After linking, get builds a fragment with its no-arg constructor and hands it
 * to injectMembers, which copies each binding's current value into the matching fragment field and
 * ends with the superclass. attach must run before get or injectMembers, because every Binding
 * field starts out null.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import android.view.LayoutInflater;

import com.bridato.syncdrive.android.model.atp.AtpHelper;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.nab.utils.DBMappingXmlParser;
import com.bridato.syncdrive.android.model.nab.utils.JsonStore;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.bridato.syncdrive.android.ui.nab.model.DataClassUtils;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.minonia.mockable.android.os.LooperUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection Binding for {@link SignUpFlowSelectDataClassesFragment}.
 *
 * @see SignUpFlowSelectDataClassesFragment
 */
public final class SignUpFlowSelectDataClassesFragment$$InjectAdapter extends Binding<SignUpFlowSelectDataClassesFragment> implements MembersInjector<SignUpFlowSelectDataClassesFragment>, Provider<SignUpFlowSelectDataClassesFragment> {
  private Binding<NabUiUtils> mNabUiUtils;
  private Binding<WifiStatusProvider> mWifiStatusProvider;
  private Binding<NabUtil> mNabUtil;
  private Binding<AtpHelper> mAtpHelper;
  private Binding<ErrorDisplayerFactory> mErrorDisplayerFactory;
  private Binding<SpanTokensHelper> mSpanTokensHelper;
  private Binding<DBMappingXmlParser> dbMappingXmlParser;
  private Binding<AuthenticationStorage> mAuthenticationStorage;
  private Binding<ActivityLauncher> mActivityLauncher;
  private Binding<LooperUtils> mLooperUtils;
  private Binding<LayoutInflater> mLayoutInflater;
  private Binding<FontUtil> mFontUtil;
  private Binding<DataClassUtils> mDataClassUtils;
  private Binding<JsonStore> jsonStore;
  private Binding<PermissionManager> mPermissionManager;
  private Binding<SyncConfigurationPrefHelper> mSyncConfigurationPrefHelper;
  private Binding<PreferencesEndPoint> preferencesEndPoint;
  /**
   * Members-injection binding for the superclass, used last in injectMembers so
   * AbstractBaseFragment's own injected fields are filled too.
   */
  private Binding<AbstractBaseFragment> supertype;

  /**
   * The first key is the fragment's class name and is used for providing instances; the second,
   * with the "members/" prefix, is used for members injection. The false makes the binding
   * non-singleton, so every get() returns a fresh fragment.
   */
  public SignUpFlowSelectDataClassesFragment$$InjectAdapter() {
    super("com.bridato.syncdrive.android.ui.nab.fragments.SignUpFlowSelectDataClassesFragment", "members/com.bridato.syncdrive.android.ui.nab.fragments.SignUpFlowSelectDataClassesFragment", false, SignUpFlowSelectDataClassesFragment.class);
  }

  /**
   * Each lookup uses the dependency's fully qualified type name as its key and names the fragment
   * as the class requiring it. The adapter's own class loader is used to resolve the key.
   */
  @SuppressWarnings("unchecked")
  @Override
  public final void attach(Linker linker) {
    mNabUiUtils = (Binding<NabUiUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.NabUiUtils", SignUpFlowSelectDataClassesFragment.class, getClass().getClassLoader());
    mWifiStatusProvider = (Binding<WifiStatusProvider>) linker.requestBinding("com.bridato.syncdrive.android.model.util.WifiStatusProvider", SignUpFlowSelectDataClassesFragment.class, getClass().getClassLoader());
    mNabUtil = (Binding<NabUtil>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.NabUtil", SignUpFlowSelectDataClassesFragment.class, getClass().getClassLoader());
    mAtpHelper = (Binding<AtpHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.atp.AtpHelper", SignUpFlowSelectDataClassesFragment.class, getClass().getClassLoader());
    mErrorDisplayerFactory = (Binding<ErrorDisplayerFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory", SignUpFlowSelectDataClassesFragment.class, getClass().getClassLoader());
    mSpanTokensHelper = (Binding<SpanTokensHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.SpanTokensHelper", SignUpFlowSelectDataClassesFragment.class, getClass().getClassLoader());
    dbMappingXmlParser = (Binding<DBMappingXmlParser>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.DBMappingXmlParser", SignUpFlowSelectDataClassesFragment.class, getClass().getClassLoader());
    mAuthenticationStorage = (Binding<AuthenticationStorage>) linker.requestBinding("com.bridato.syncdrive.android.model.util.AuthenticationStorage", SignUpFlowSelectDataClassesFragment.class, getClass().getClassLoader());
    mActivityLauncher = (Binding<ActivityLauncher>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher", SignUpFlowSelectDataClassesFragment.class, getClass().getClassLoader());
    mLooperUtils = (Binding<LooperUtils>) linker.requestBinding("com.minonia.mockable.android.os.LooperUtils", SignUpFlowSelectDataClassesFragment.class, getClass().getClassLoader());
    mLayoutInflater = (Binding<LayoutInflater>) linker.requestBinding("android.view.LayoutInflater", SignUpFlowSelectDataClassesFragment.class, getClass().getClassLoader());
    mFontUtil = (Binding<FontUtil>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.FontUtil", SignUpFlowSelectDataClassesFragment.class, getClass().getClassLoader());
    mDataClassUtils = (Binding<DataClassUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.model.DataClassUtils", SignUpFlowSelectDataClassesFragment.class, getClass().getClassLoader());
    jsonStore = (Binding<JsonStore>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.JsonStore", SignUpFlowSelectDataClassesFragment.class, getClass().getClassLoader());
    mPermissionManager = (Binding<PermissionManager>) linker.requestBinding("com.bridato.syncdrive.android.model.permission.PermissionManager", SignUpFlowSelectDataClassesFragment.class, getClass().getClassLoader());
    mSyncConfigurationPrefHelper = (Binding<SyncConfigurationPrefHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper", SignUpFlowSelectDataClassesFragment.class, getClass().getClassLoader());
    preferencesEndPoint = (Binding<PreferencesEndPoint>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", SignUpFlowSelectDataClassesFragment.class, getClass().getClassLoader());
    // The "members/" key asks for the superclass's field injector rather than a provider. The
    // extra false and true arguments are Dagger 1's mustHaveInjections and library flags, so the
    // superclass is not required to declare any injectable members of its own.
    supertype = (Binding<AbstractBaseFragment>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment", SignUpFlowSelectDataClassesFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Every binding goes into injectMembersBindings and none into getBindings, because constructing
   * the fragment needs no injected constructor arguments.
   */
  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mNabUiUtils);
    injectMembersBindings.add(mWifiStatusProvider);
    injectMembersBindings.add(mNabUtil);
    injectMembersBindings.add(mAtpHelper);
    injectMembersBindings.add(mErrorDisplayerFactory);
    injectMembersBindings.add(mSpanTokensHelper);
    injectMembersBindings.add(dbMappingXmlParser);
    injectMembersBindings.add(mAuthenticationStorage);
    injectMembersBindings.add(mActivityLauncher);
    injectMembersBindings.add(mLooperUtils);
    injectMembersBindings.add(mLayoutInflater);
    injectMembersBindings.add(mFontUtil);
    injectMembersBindings.add(mDataClassUtils);
    injectMembersBindings.add(jsonStore);
    injectMembersBindings.add(mPermissionManager);
    injectMembersBindings.add(mSyncConfigurationPrefHelper);
    injectMembersBindings.add(preferencesEndPoint);
    injectMembersBindings.add(supertype);
  }

  /**
   * A new instance is created on every call, so two callers never share one fragment.
   */
  @Override
  public final SignUpFlowSelectDataClassesFragment get() {
    SignUpFlowSelectDataClassesFragment result = new SignUpFlowSelectDataClassesFragment();
    injectMembers(result);
    return result;
  }

  /**
   * The fields are assigned directly, which requires them to stay non-private in the fragment and
   * for the two classes to share a package. Each get() on a non-singleton binding may return a new
   * dependency instance.
   */
  @Override
  public final void injectMembers(SignUpFlowSelectDataClassesFragment object) {
    object.mNabUiUtils = mNabUiUtils.get();
    object.mWifiStatusProvider = mWifiStatusProvider.get();
    object.mNabUtil = mNabUtil.get();
    object.mAtpHelper = mAtpHelper.get();
    object.mErrorDisplayerFactory = mErrorDisplayerFactory.get();
    object.mSpanTokensHelper = mSpanTokensHelper.get();
    object.dbMappingXmlParser = dbMappingXmlParser.get();
    object.mAuthenticationStorage = mAuthenticationStorage.get();
    object.mActivityLauncher = mActivityLauncher.get();
    object.mLooperUtils = mLooperUtils.get();
    object.mLayoutInflater = mLayoutInflater.get();
    object.mFontUtil = mFontUtil.get();
    object.mDataClassUtils = mDataClassUtils.get();
    object.jsonStore = jsonStore.get();
    object.mPermissionManager = mPermissionManager.get();
    object.mSyncConfigurationPrefHelper = mSyncConfigurationPrefHelper.get();
    object.preferencesEndPoint = preferencesEndPoint.get();
    // The superclass runs after the subclass fields are set, and its injector fills only
    // AbstractBaseFragment's declared fields.
    supertype.injectMembers(object);
  }

}
