/*
 * Connects StandAloneSlidesHomeScreenFragment to the Dagger object graph through a Binding
 * subclass that both provides and members-injects the fragment. attach must run first: it asks the
 * Linker for one binding per injected field, plus the members binding of AbstractBaseFragment.
 * getDependencies then reports every one of them so the graph can link them. get and injectMembers
 * only read those bindings, so calling either before attach fails with a NullPointerException.
 * Injection fills the fragment's own fields first and then passes the same instance to the parent
 * binding.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.atp.AtpHelper;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.deviceEligibility.EligibilityUtils;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.PackageNameHelper;
import com.bridato.syncdrive.android.model.util.PackageSignatureHelper;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.BundleFactory;
import com.minonia.mockable.android.os.LooperUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding for StandAloneSlidesHomeScreenFragment.
 * Injects all @Inject fields and delegates to the AbstractBaseFragment binding.
 */
public final class StandAloneSlidesHomeScreenFragment$$InjectAdapter
        extends Binding<StandAloneSlidesHomeScreenFragment>
        implements MembersInjector<StandAloneSlidesHomeScreenFragment>, Provider<StandAloneSlidesHomeScreenFragment> {

    /**
     * Each field holds the linked binding for one injected member of the fragment; all stay null
     * until attach runs.
     */
    private Binding<NabUiUtils> nabUiUtilsBinding;
    private Binding<PackageNameHelper> packageNameHelperBinding;
    /**
     * Bound to a Provider rather than to the helper itself, so the fragment receives a Provider
     * and calls get() only where it needs a PackageSignatureHelper.
     */
    private Binding<Provider<PackageSignatureHelper>> packageSignatureProviderBinding;
    private Binding<NabSyncServiceHandlerFactory> syncServiceHandlerFactoryBinding;
    /**
     * Same key as secondPreferencesEndPointBinding; the two are requested separately and fill mPep
     * and mPreferencesEndPoint respectively.
     */
    private Binding<PreferencesEndPoint> preferencesEndPointBinding;
    private Binding<NabUtil> nabUtilBinding;
    private Binding<Converter> converterBinding;
    private Binding<SyncConfigurationPrefHelper> syncConfigPrefHelperBinding;
    private Binding<AtpHelper> atpHelperBinding;
    private Binding<ErrorDisplayerFactory> errorDisplayerFactoryBinding;
    private Binding<SyncUtils> syncUtilsBinding;
    private Binding<SyncAllNowMenuHelper> syncAllNowMenuHelperBinding;
    private Binding<PreferenceManager> preferenceManagerBinding;
    private Binding<LooperUtils> looperUtilsBinding;
    private Binding<BundleFactory> bundleFactoryBinding;
    private Binding<IntentFactory> intentFactoryBinding;
    private Binding<PermissionManager> permissionManagerBinding;
    /** Note: second injection of PreferencesEndPoint (mPreferencesEndPoint field). */
    private Binding<PreferencesEndPoint> secondPreferencesEndPointBinding;
    private Binding<WifiStatusProvider> wifiStatusProviderBinding;
    private Binding<EligibilityUtils> eligibilityUtilsBinding;

    /** Parent injector must be linked so AbstractBaseFragment fields are also injected. */
    private Binding<AbstractBaseFragment> superFragmentBinding;

    /**
     * The first key names the type for provision, the members/ key names it for field injection,
     * and false marks the binding as not a singleton, so each get() call builds a fresh fragment.
     */
    public StandAloneSlidesHomeScreenFragment$$InjectAdapter() {
        super("com.bridato.syncdrive.android.ui.gui.fragments.StandAloneSlidesHomeScreenFragment",
              "members/com.bridato.syncdrive.android.ui.gui.fragments.StandAloneSlidesHomeScreenFragment",
              false,
              StandAloneSlidesHomeScreenFragment.class);
    }

    @Override
    public void attach(Linker linker) {
        // Every request names the fragment class as the requester and passes this adapter's class
        // loader for loading the bound type.
        nabUiUtilsBinding = (Binding) linker.requestBinding(
                "com.bridato.syncdrive.android.ui.nab.util.NabUiUtils",
                StandAloneSlidesHomeScreenFragment.class, getClass().getClassLoader());
        packageNameHelperBinding = (Binding) linker.requestBinding(
                "com.bridato.syncdrive.android.model.util.PackageNameHelper",
                StandAloneSlidesHomeScreenFragment.class, getClass().getClassLoader());
        // The key is the generic Provider type written out as a string; the linker resolves it to
        // a binding whose get() yields a Provider, not a helper.
        packageSignatureProviderBinding = (Binding) linker.requestBinding(
                "javax.inject.Provider<com.bridato.syncdrive.android.model.util.PackageSignatureHelper>",
                StandAloneSlidesHomeScreenFragment.class, getClass().getClassLoader());
        syncServiceHandlerFactoryBinding = (Binding) linker.requestBinding(
                "com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory",
                StandAloneSlidesHomeScreenFragment.class, getClass().getClassLoader());
        preferencesEndPointBinding = (Binding) linker.requestBinding(
                "com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint",
                StandAloneSlidesHomeScreenFragment.class, getClass().getClassLoader());
        nabUtilBinding = (Binding) linker.requestBinding(
                "com.bridato.syncdrive.android.model.nab.utils.NabUtil",
                StandAloneSlidesHomeScreenFragment.class, getClass().getClassLoader());
        converterBinding = (Binding) linker.requestBinding(
                "com.bridato.syncdrive.android.model.util.Converter",
                StandAloneSlidesHomeScreenFragment.class, getClass().getClassLoader());
        syncConfigPrefHelperBinding = (Binding) linker.requestBinding(
                "com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper",
                StandAloneSlidesHomeScreenFragment.class, getClass().getClassLoader());
        atpHelperBinding = (Binding) linker.requestBinding(
                "com.bridato.syncdrive.android.model.atp.AtpHelper",
                StandAloneSlidesHomeScreenFragment.class, getClass().getClassLoader());
        errorDisplayerFactoryBinding = (Binding) linker.requestBinding(
                "com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory",
                StandAloneSlidesHomeScreenFragment.class, getClass().getClassLoader());
        syncUtilsBinding = (Binding) linker.requestBinding(
                "com.bridato.syncdrive.android.model.util.sync.SyncUtils",
                StandAloneSlidesHomeScreenFragment.class, getClass().getClassLoader());
        syncAllNowMenuHelperBinding = (Binding) linker.requestBinding(
                "com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper",
                StandAloneSlidesHomeScreenFragment.class, getClass().getClassLoader());
        preferenceManagerBinding = (Binding) linker.requestBinding(
                "com.bridato.syncdrive.android.model.util.PreferenceManager",
                StandAloneSlidesHomeScreenFragment.class, getClass().getClassLoader());
        looperUtilsBinding = (Binding) linker.requestBinding(
                "com.minonia.mockable.android.os.LooperUtils",
                StandAloneSlidesHomeScreenFragment.class, getClass().getClassLoader());
        bundleFactoryBinding = (Binding) linker.requestBinding(
                "com.minonia.mockable.android.os.BundleFactory",
                StandAloneSlidesHomeScreenFragment.class, getClass().getClassLoader());
        intentFactoryBinding = (Binding) linker.requestBinding(
                "com.minonia.mockable.android.content.IntentFactory",
                StandAloneSlidesHomeScreenFragment.class, getClass().getClassLoader());
        permissionManagerBinding = (Binding) linker.requestBinding(
                "com.bridato.syncdrive.android.model.permission.PermissionManager",
                StandAloneSlidesHomeScreenFragment.class, getClass().getClassLoader());
        secondPreferencesEndPointBinding = (Binding) linker.requestBinding(
                "com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint",
                StandAloneSlidesHomeScreenFragment.class, getClass().getClassLoader());
        wifiStatusProviderBinding = (Binding) linker.requestBinding(
                "com.bridato.syncdrive.android.model.util.WifiStatusProvider",
                StandAloneSlidesHomeScreenFragment.class, getClass().getClassLoader());
        eligibilityUtilsBinding = (Binding) linker.requestBinding(
                "com.bridato.syncdrive.android.model.nab.deviceEligibility.EligibilityUtils",
                StandAloneSlidesHomeScreenFragment.class, getClass().getClassLoader());
        // Link parent injector to also inject AbstractBaseFragment fields
        superFragmentBinding = (Binding) linker.requestBinding(
                "members/com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment",
                StandAloneSlidesHomeScreenFragment.class, getClass().getClassLoader(),
                false, true);
    }

    /**
     * Every binding is reported as a members-injection dependency, and getBindings is left
     * untouched; because the parent members binding is in the set, linking this adapter also links
     * AbstractBaseFragment's injector.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(nabUiUtilsBinding);
        injectMembersBindings.add(packageNameHelperBinding);
        injectMembersBindings.add(packageSignatureProviderBinding);
        injectMembersBindings.add(syncServiceHandlerFactoryBinding);
        injectMembersBindings.add(preferencesEndPointBinding);
        injectMembersBindings.add(nabUtilBinding);
        injectMembersBindings.add(converterBinding);
        injectMembersBindings.add(syncConfigPrefHelperBinding);
        injectMembersBindings.add(atpHelperBinding);
        injectMembersBindings.add(errorDisplayerFactoryBinding);
        injectMembersBindings.add(syncUtilsBinding);
        injectMembersBindings.add(syncAllNowMenuHelperBinding);
        injectMembersBindings.add(preferenceManagerBinding);
        injectMembersBindings.add(looperUtilsBinding);
        injectMembersBindings.add(bundleFactoryBinding);
        injectMembersBindings.add(intentFactoryBinding);
        injectMembersBindings.add(permissionManagerBinding);
        injectMembersBindings.add(secondPreferencesEndPointBinding);
        injectMembersBindings.add(wifiStatusProviderBinding);
        injectMembersBindings.add(eligibilityUtilsBinding);
        injectMembersBindings.add(superFragmentBinding);
    }

    /**
     * Builds the fragment through its no-argument constructor and injects it before returning, so
     * a caller of get() never receives an instance whose injected fields are still null.
     */
    @Override
    public StandAloneSlidesHomeScreenFragment get() {
        StandAloneSlidesHomeScreenFragment fragment = new StandAloneSlidesHomeScreenFragment();
        injectMembers(fragment);
        return fragment;
    }

    /**
     * Assigns the fragment's fields directly, which is why those fields are not private and why
     * this adapter sits in the fragment's package.
     */
    @Override
    public void injectMembers(StandAloneSlidesHomeScreenFragment instance) {
        instance.mNabUiUtils = nabUiUtilsBinding.get();
        instance.mPackageNameHelper = packageNameHelperBinding.get();
        // Stores the Provider itself; no PackageSignatureHelper is created at injection time.
        instance.mPackageSignatureHelperProvider = packageSignatureProviderBinding.get();
        instance.mNabSyncServiceHandlerFactory = syncServiceHandlerFactoryBinding.get();
        instance.mPep = preferencesEndPointBinding.get();
        instance.mNabUtil = nabUtilBinding.get();
        instance.mConverter = converterBinding.get();
        instance.mSyncConfigurationPrefHelper = syncConfigPrefHelperBinding.get();
        instance.mAtpHelper = atpHelperBinding.get();
        instance.mErrorDisplayerFactory = errorDisplayerFactoryBinding.get();
        instance.mSyncUtils = syncUtilsBinding.get();
        instance.mSyncAllNowMenuHelper = syncAllNowMenuHelperBinding.get();
        instance.mPreferenceManager = preferenceManagerBinding.get();
        instance.mLooperUtils = looperUtilsBinding.get();
        instance.mBundleFactory = bundleFactoryBinding.get();
        instance.mIntentFactory = intentFactoryBinding.get();
        instance.mPermissionManager = permissionManagerBinding.get();
        // Second PreferencesEndPoint binding: mPep above and this field are filled from separate
        // bindings of the same key.
        instance.mPreferencesEndPoint = secondPreferencesEndPointBinding.get();
        instance.wifiStatusProvider = wifiStatusProviderBinding.get();
        instance.mEligibilityUtils = eligibilityUtilsBinding.get();
        // Runs after all of the fragment's own fields are set, and injects AbstractBaseFragment's
        // fields into this same instance rather than creating a new one.
        superFragmentBinding.injectMembers(instance);
    }
}
