/*
 * Dagger members-injection binding that builds and fills a SettingsFragment. The linker first
 * calls attach, which looks up one Binding per injected field by its fully qualified type name,
 * plus a members binding for AbstractBaseFragment. getDependencies then reports all of these to
 * the object graph. get creates a fragment with its no-argument constructor and passes it to
 * injectMembers, which assigns each field from its binding and then lets the supertype binding
 * fill the inherited fields. attach must run before get or injectMembers, because every Binding
 * field stays null until then.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.StorageMeterTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.utils.JsonStore;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.FileProviderHandler;
import com.bridato.syncdrive.android.model.util.MemoriesUtils;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.bridato.syncdrive.android.ui.nab.model.DataClassUtils;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.nab.util.TermsOfServicesManager;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.content.LocalBroadcastManagerFactory;
import com.minonia.mockable.android.widget.ToastFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Binding representing members injection for class {@link com.bridato.syncdrive.android.ui.nab.fragments.SettingsFragment SettingsFragment}
 */
public final class SettingsFragment$$InjectAdapter extends Binding<SettingsFragment>
		implements Provider<SettingsFragment>, MembersInjector<SettingsFragment> {
	private Binding<ActivityLauncher> mActivityLauncher;
	private Binding<NabUtil> mNabUtil;
	private Binding<ErrorDisplayerFactory> mErrorDisplayerFactory;
	private Binding<ToastFactory> mToastFactory;
	private Binding<StorageMeterTaskFactory> mStorageMeterTaskFactory;
	private Binding<NabUiUtils> mNabUiUtils;
	private Binding<SpanTokensHelper> mSpanTokensHelper;
	private Binding<NabSyncServiceHandlerFactory> mNabSyncServiceHandlerFactory;
	private Binding<MemoriesUtils> mMemoriesUtils;
	private Binding<DialogFactory> mDialogFactory;
	private Binding<AuthenticationStorage> mAuthenticationStorage;
	private Binding<Log> mLog;
	private Binding<Appenrich> mAppenrich;
	private Binding<PreferencesEndPoint> mPep;
	private Binding<DataClassUtils> mDataClassUtils;
	private Binding<JsonStore> jsonStore;
	private Binding<PermissionManager> mPermissionManager;
	private Binding<TermsOfServicesManager> termsOfServicesManager;
	/**
	 * Requested under the same AuthenticationStorage key as mAuthenticationStorage, so both
	 * fragment fields are filled from bindings for one key; the adapter keeps two fields because
	 * the fragment declares two.
	 */
	private Binding<AuthenticationStorage> authenticationStorage;
	private Binding<LocalBroadcastManagerFactory> localBroadcastManager;
	private Binding<IntentFactory> intentFactory;
	private Binding<ApiConfigManager> mApiConfigManager;
	private Binding<FileProviderHandler> fileProviderHandler;
	private Binding<SyncConfigurationPrefHelper> syncConfigurationPrefHelper;
	/**
	 * Members binding for AbstractBaseFragment, used to inject the fields the fragment inherits
	 * once its own fields are set.
	 */
	private Binding<AbstractBaseFragment> supertype;

	/**
	 * Passes the provide key (the class name), the members key (the same name with a "members/"
	 * prefix), false for singleton so every get returns a new fragment, and SettingsFragment.class
	 * as the object that requires the binding.
	 */
	public SettingsFragment$$InjectAdapter() {
		super("com.bridato.syncdrive.android.ui.nab.fragments.SettingsFragment", "members/com.bridato.syncdrive.android.ui.nab.fragments.SettingsFragment", false, SettingsFragment.class);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>This method acquires {@link Binding} objects for each of the injected
	 * fields and constructor parameters of {@link SettingsFragment}.
	 */
	@SuppressWarnings("unchecked")
	@Override public void attach(Linker linker) {
		// Each request names the dependency by its fully qualified class name, with
		// SettingsFragment.class as the requester and this adapter's class loader for loading it;
		// the returned Binding may only be fully linked later, so values are read in injectMembers
		// and not here.
		mActivityLauncher = (Binding<ActivityLauncher>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher", SettingsFragment.class, getClass().getClassLoader());
		mNabUtil = (Binding<NabUtil>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.NabUtil", SettingsFragment.class, getClass().getClassLoader());
		mErrorDisplayerFactory = (Binding<ErrorDisplayerFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory", SettingsFragment.class, getClass().getClassLoader());
		mToastFactory = (Binding<ToastFactory>) linker.requestBinding("com.minonia.mockable.android.widget.ToastFactory", SettingsFragment.class, getClass().getClassLoader());
		mStorageMeterTaskFactory = (Binding<StorageMeterTaskFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.StorageMeterTaskFactory", SettingsFragment.class, getClass().getClassLoader());
		mNabUiUtils = (Binding<NabUiUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.NabUiUtils", SettingsFragment.class, getClass().getClassLoader());
		mSpanTokensHelper = (Binding<SpanTokensHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.SpanTokensHelper", SettingsFragment.class, getClass().getClassLoader());
		mNabSyncServiceHandlerFactory = (Binding<NabSyncServiceHandlerFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory", SettingsFragment.class, getClass().getClassLoader());
		mMemoriesUtils = (Binding<MemoriesUtils>) linker.requestBinding("com.bridato.syncdrive.android.model.util.MemoriesUtils", SettingsFragment.class, getClass().getClassLoader());
		mDialogFactory = (Binding<DialogFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", SettingsFragment.class, getClass().getClassLoader());
		mAuthenticationStorage = (Binding<AuthenticationStorage>) linker.requestBinding("com.bridato.syncdrive.android.model.util.AuthenticationStorage", SettingsFragment.class, getClass().getClassLoader());
		mLog = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", SettingsFragment.class, getClass().getClassLoader());
		mAppenrich = (Binding<Appenrich>) linker.requestBinding("com.bridato.syncdrive.android.model.appenrich.Appenrich", SettingsFragment.class, getClass().getClassLoader());
		mPep = (Binding<PreferencesEndPoint>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", SettingsFragment.class, getClass().getClassLoader());
		mDataClassUtils = (Binding<DataClassUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.model.DataClassUtils", SettingsFragment.class, getClass().getClassLoader());
		jsonStore = (Binding<JsonStore>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.JsonStore", SettingsFragment.class, getClass().getClassLoader());
		mPermissionManager = (Binding<PermissionManager>) linker.requestBinding("com.bridato.syncdrive.android.model.permission.PermissionManager", SettingsFragment.class, getClass().getClassLoader());
		termsOfServicesManager = (Binding<TermsOfServicesManager>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.TermsOfServicesManager", SettingsFragment.class, getClass().getClassLoader());
		// Second request for the AuthenticationStorage key; it feeds the fragment's
		// authenticationStorage field, which clearTokens uses, while mAuthenticationStorage serves
		// the login checks.
		authenticationStorage = (Binding<AuthenticationStorage>) linker.requestBinding("com.bridato.syncdrive.android.model.util.AuthenticationStorage", SettingsFragment.class, getClass().getClassLoader());
		localBroadcastManager = (Binding<LocalBroadcastManagerFactory>) linker.requestBinding("com.minonia.mockable.android.content.LocalBroadcastManagerFactory", SettingsFragment.class, getClass().getClassLoader());
		intentFactory = (Binding<IntentFactory>) linker.requestBinding("com.minonia.mockable.android.content.IntentFactory", SettingsFragment.class, getClass().getClassLoader());
		mApiConfigManager = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", SettingsFragment.class, getClass().getClassLoader());
		fileProviderHandler = (Binding<FileProviderHandler>) linker.requestBinding("com.bridato.syncdrive.android.model.util.FileProviderHandler", SettingsFragment.class, getClass().getClassLoader());
		syncConfigurationPrefHelper = (Binding<SyncConfigurationPrefHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper", SettingsFragment.class, getClass().getClassLoader());
		// The "members/" prefix asks the linker for a members injector rather than a provider;
		// mustHaveInjections is false so a supertype without @Inject fields still links, and
		// library is true.
		supertype = (Binding<AbstractBaseFragment>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment", SettingsFragment.class, getClass().getClassLoader(), false, true);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>This method collects {@link Binding} objects for each of the
	 * injected fields and constructor parameters of {@link SettingsFragment}.
	 */
	@Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Every binding goes into injectMembersBindings and none into getBindings, since the
		// fragment is built with a no-argument constructor and all of its dependencies are field
		// injections; the graph uses this set to link and check them.
		injectMembersBindings.add(mActivityLauncher);
		injectMembersBindings.add(mNabUtil);
		injectMembersBindings.add(mErrorDisplayerFactory);
		injectMembersBindings.add(mToastFactory);
		injectMembersBindings.add(mStorageMeterTaskFactory);
		injectMembersBindings.add(mNabUiUtils);
		injectMembersBindings.add(mSpanTokensHelper);
		injectMembersBindings.add(mNabSyncServiceHandlerFactory);
		injectMembersBindings.add(mMemoriesUtils);
		injectMembersBindings.add(mDialogFactory);
		injectMembersBindings.add(mAuthenticationStorage);
		injectMembersBindings.add(mLog);
		injectMembersBindings.add(mAppenrich);
		injectMembersBindings.add(mPep);
		injectMembersBindings.add(mDataClassUtils);
		injectMembersBindings.add(jsonStore);
		injectMembersBindings.add(mPermissionManager);
		injectMembersBindings.add(termsOfServicesManager);
		injectMembersBindings.add(authenticationStorage);
		injectMembersBindings.add(localBroadcastManager);
		injectMembersBindings.add(intentFactory);
		injectMembersBindings.add(mApiConfigManager);
		injectMembersBindings.add(fileProviderHandler);
		injectMembersBindings.add(syncConfigurationPrefHelper);
		// The supertype binding is included too, so the inherited AbstractBaseFragment fields are
		// linked along with the fragment's own fields.
		injectMembersBindings.add(supertype);
	}

	/**
	 * Creates a new fragment on each call and fills it in place. Field initializers run inside the
	 * constructor, before any injected field is set, so an initializer must not read injected
	 * fields directly; the fragment's runnables only read them when run.
	 */
	@Override public SettingsFragment get() {
		SettingsFragment result = new SettingsFragment();
		injectMembers(result);
		return result;
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>This method copies all of the injected fields
	 * of {@code object} into {@code object}
	 */
	@Override public void injectMembers(SettingsFragment object) {
		// Each field is set from its binding's get in the same order as the requests; whether get
		// returns a shared or a fresh instance depends on how that dependency is bound elsewhere.
		// The fields are assigned directly, so they must stay non-private in SettingsFragment.
		object.mActivityLauncher = mActivityLauncher.get();
		object.mNabUtil = mNabUtil.get();
		object.mErrorDisplayerFactory = mErrorDisplayerFactory.get();
		object.mToastFactory = mToastFactory.get();
		object.mStorageMeterTaskFactory = mStorageMeterTaskFactory.get();
		object.mNabUiUtils = mNabUiUtils.get();
		object.mSpanTokensHelper = mSpanTokensHelper.get();
		object.mNabSyncServiceHandlerFactory = mNabSyncServiceHandlerFactory.get();
		object.mMemoriesUtils = mMemoriesUtils.get();
		object.mDialogFactory = mDialogFactory.get();
		object.mAuthenticationStorage = mAuthenticationStorage.get();
		object.mLog = mLog.get();
		object.mAppenrich = mAppenrich.get();
		object.mPep = mPep.get();
		object.mDataClassUtils = mDataClassUtils.get();
		object.jsonStore = jsonStore.get();
		object.mPermissionManager = mPermissionManager.get();
		object.termsOfServicesManager = termsOfServicesManager.get();
		object.authenticationStorage = authenticationStorage.get();
		object.localBroadcastManager = localBroadcastManager.get();
		object.intentFactory = intentFactory.get();
		object.mApiConfigManager = mApiConfigManager.get();
		object.fileProviderHandler = fileProviderHandler.get();
		object.syncConfigurationPrefHelper = syncConfigurationPrefHelper.get();
		// The fragment's own fields are set first, then the supertype binding injects the
		// inherited AbstractBaseFragment fields into the same object.
		supertype.injectMembers(object);
	}

}
