/*
 * Links and injects BackupStatusFragment for the Dagger 1 runtime. The Linker calls attach, which
 * requests one binding for each injected field plus a members-only binding for
 * AbstractBaseFragment. getDependencies reports all of them so the graph can be checked. get
 * builds a fragment with its no-argument constructor and passes it to injectMembers, which fills
 * each field from its binding and then lets the supertype binding fill the parent's fields. attach
 * must run before get or injectMembers, because every binding field stays null until then.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.analytics.AnalyticsBackup;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPointImpl;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker;
import com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.MessageLooperThread;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.content.LocalBroadcastManagerFactory;
import com.minonia.mockable.android.os.LooperUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Acts both as Provider, creating new fragments, and as MembersInjector, filling an instance
 * created elsewhere; both paths end in injectMembers.
 */
public final class BackupStatusFragment$$InjectAdapter extends Binding<BackupStatusFragment>
        implements Provider<BackupStatusFragment>, MembersInjector<BackupStatusFragment> {
    /**
     * Keyed by the concrete PreferencesEndPointImpl class, while mPep is keyed by the
     * PreferencesEndPoint interface. The two are resolved separately, so whether they yield the
     * same object depends on the modules.
     */
    private Binding<PreferencesEndPointImpl> preferencesEndPoint;

    private Binding<SyncUtils> syncUtils;

    private Binding<PreferenceManager> preferenceManager;

    private Binding<Log> mLog;

    private Binding<PreferencesEndPoint> mPep;

    private Binding<Converter> mConverter;

    private Binding<SyncConfigurationPrefHelper> mSyncConfigurationPrefHelper;

    private Binding<ApiConfigManager> mApiConfigManager;

    private Binding<WifiStatusProvider> wifiStatusProvider;

    private Binding<IntentFactory> mIntentFactory;

    private Binding<LooperUtils> mLooperUtils;

    private Binding<LocalMediaScanner> mLocalMediaScanner;

    private Binding<SyncAllNowMenuHelper> mSyncAllNowMenuHelper;

    private Binding<MessageLooperThread> messageLooperThread;

    private Binding<LocalDescriptionChecker> mLocalDescriptionChecker;

    private Binding<NabUtil> mNabUtil;

    private Binding<Appenrich> mAppenrich;

    private Binding<ConnectivityState> connectivityState;

    private Binding<DialogFactory> mDialogFactory;
    
    private Binding<Analytics> mClientAnalytics;

    private Binding<AnalyticsBackup> analyticsBackup;

    private Binding<LocalBroadcastManagerFactory> localBroadcastManager;

    private Binding<AbstractBaseFragment> supertype;

    public BackupStatusFragment$$InjectAdapter() {
        // Passes the provide key, the members key with the members/ prefix, false for not
        // singleton, and the class that needs the binding. Because singleton is false, each get
        // call builds a new fragment.
        super("com.bridato.syncdrive.android.ui.gui.fragments.BackupStatusFragment",
                "members/com.bridato.syncdrive.android.ui.gui.fragments.BackupStatusFragment",
                false, BackupStatusFragment.class);
    }

    /**
     * The Linker calls this before any get or injectMembers call. The unchecked casts rely on each
     * key string naming the same type as the field's generic argument.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {

        // Each key string is the fully qualified name of the field's type, so a renamed or moved
        // type needs its string changed here too. The adapter's own class loader is passed for
        // loading the requested bindings.
        preferencesEndPoint = (Binding<PreferencesEndPointImpl>) linker.requestBinding(
                "com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPointImpl",
                BackupStatusFragment.class, getClass().getClassLoader());
        syncUtils = (Binding<SyncUtils>) linker
                .requestBinding("com.bridato.syncdrive.android.model.util.sync.SyncUtils",
                        BackupStatusFragment.class, getClass().getClassLoader());
        preferenceManager = (Binding<PreferenceManager>) linker.requestBinding("com.bridato.syncdrive.android.model.util.PreferenceManager",
                BackupStatusFragment.class, getClass().getClassLoader());
        mLog = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", BackupStatusFragment.class,
                getClass().getClassLoader());
        mPep = (Binding<PreferencesEndPoint>) linker.requestBinding(
                "com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint",
                BackupStatusFragment.class, getClass().getClassLoader());
        mConverter = (Binding<Converter>) linker
                .requestBinding("com.bridato.syncdrive.android.model.util.Converter",
                        BackupStatusFragment.class, getClass().getClassLoader());
        mSyncConfigurationPrefHelper = (Binding<SyncConfigurationPrefHelper>) linker.requestBinding(
                "com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper",
                BackupStatusFragment.class, getClass().getClassLoader());
        mApiConfigManager = (Binding<ApiConfigManager>) linker.requestBinding(
                "com.bridato.syncdrive.android.model.configuration.ApiConfigManager",
                BackupStatusFragment.class, getClass().getClassLoader());
        wifiStatusProvider = (Binding<WifiStatusProvider>) linker.requestBinding(
                "com.bridato.syncdrive.android.model.util.WifiStatusProvider",
                BackupStatusFragment.class, getClass().getClassLoader());
        mIntentFactory = (Binding<IntentFactory>) linker.requestBinding(
                "com.minonia.mockable.android.content.IntentFactory",
                BackupStatusFragment.class, getClass().getClassLoader());
        mLooperUtils = (Binding<LooperUtils>) linker.requestBinding(
                "com.minonia.mockable.android.os.LooperUtils",
                BackupStatusFragment.class, getClass().getClassLoader());
        mLocalMediaScanner = (Binding<LocalMediaScanner>) linker
                .requestBinding("com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner",
                        BackupStatusFragment.class, getClass().getClassLoader());
        mSyncAllNowMenuHelper = (Binding<SyncAllNowMenuHelper>) linker.requestBinding(
                "com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper",
                BackupStatusFragment.class, getClass().getClassLoader());
        messageLooperThread = (Binding<MessageLooperThread>) linker.requestBinding(
                "com.bridato.syncdrive.android.model.util.MessageLooperThread",
                BackupStatusFragment.class, getClass().getClassLoader());
        mLocalDescriptionChecker = (Binding<LocalDescriptionChecker>) linker
                .requestBinding("com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker",
                        BackupStatusFragment.class, getClass().getClassLoader());
        mNabUtil = (Binding<NabUtil>) linker
                .requestBinding("com.bridato.syncdrive.android.model.nab.utils.NabUtil",
                        BackupStatusFragment.class, getClass().getClassLoader());
        mAppenrich = (Binding<Appenrich>) linker
                .requestBinding("com.bridato.syncdrive.android.model.appenrich.Appenrich",
                        BackupStatusFragment.class, getClass().getClassLoader());
        connectivityState = (Binding<ConnectivityState>) linker
                .requestBinding("com.bridato.syncdrive.android.model.util.listeners.ConnectivityState",
                        BackupStatusFragment.class, getClass().getClassLoader());
        mDialogFactory = (Binding<DialogFactory>) linker.requestBinding(
                "com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory",
                BackupStatusFragment.class, getClass().getClassLoader());
        mClientAnalytics = (Binding<Analytics>) linker.requestBinding("com.minonia.android.analytics.Analytics",
                BackupStatusFragment.class, getClass().getClassLoader());
        analyticsBackup = (Binding<AnalyticsBackup>) linker
                .requestBinding("com.bridato.syncdrive.android.model.analytics.AnalyticsBackup",
                        BackupStatusFragment.class, getClass().getClassLoader());
        localBroadcastManager = (Binding<LocalBroadcastManagerFactory>) linker.requestBinding(
                "com.minonia.mockable.android.content.LocalBroadcastManagerFactory",
                                    BackupStatusFragment.class, getClass().getClassLoader());
        // The members/ prefix asks for members injection only. The trailing flags say it need not
        // have injections and that it is a library binding, so a parent with no @Inject fields
        // still links.
        supertype = (Binding<AbstractBaseFragment>) linker.requestBinding(
                "members/com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment",
                BackupStatusFragment.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Constructor injection is not used, so nothing goes into getBindings. Every binding, the
     * supertype included, is reported as a members dependency.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
                                Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(preferencesEndPoint);
        injectMembersBindings.add(syncUtils);
        injectMembersBindings.add(preferenceManager);
        injectMembersBindings.add(mLog);
        injectMembersBindings.add(mPep);
        injectMembersBindings.add(mConverter);
        injectMembersBindings.add(mSyncConfigurationPrefHelper);
        injectMembersBindings.add(mApiConfigManager);
        injectMembersBindings.add(wifiStatusProvider);
        injectMembersBindings.add(mIntentFactory);
        injectMembersBindings.add(mLooperUtils);
        injectMembersBindings.add(mLocalMediaScanner);
        injectMembersBindings.add(mSyncAllNowMenuHelper);
        injectMembersBindings.add(messageLooperThread);
        injectMembersBindings.add(mLocalDescriptionChecker);
        injectMembersBindings.add(mNabUtil);
        injectMembersBindings.add(mAppenrich);
        injectMembersBindings.add(connectivityState);
        injectMembersBindings.add(mDialogFactory);
        injectMembersBindings.add(mClientAnalytics);
        injectMembersBindings.add(analyticsBackup);
        injectMembersBindings.add(localBroadcastManager);
        injectMembersBindings.add(supertype);
    }

    @Override
    public BackupStatusFragment get() {
        // Plain construction followed by full member injection; no field is set inside the
        // constructor.
        BackupStatusFragment result = new BackupStatusFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(BackupStatusFragment object) {
        // The fragment's fields are package-private so that this adapter, in the same package, can
        // assign them. Each get asks its binding for a value, which may be a new object for each
        // fragment unless the binding is scoped.
        object.preferencesEndPoint = preferencesEndPoint.get();
        object.syncUtils = syncUtils.get();
        object.preferenceManager = preferenceManager.get();
        object.mLog = mLog.get();
        object.mPep = mPep.get();
        object.mConverter = mConverter.get();
        object.mSyncConfigurationPrefHelper = mSyncConfigurationPrefHelper.get();
        object.mApiConfigManager = mApiConfigManager.get();
        object.wifiStatusProvider = wifiStatusProvider.get();
        object.mIntentFactory = mIntentFactory.get();
        object.mLooperUtils = mLooperUtils.get();
        object.mLocalMediaScanner = mLocalMediaScanner.get();
        object.mSyncAllNowMenuHelper = mSyncAllNowMenuHelper.get();
        object.messageLooperThread = messageLooperThread.get();
        object.mLocalDescriptionChecker = mLocalDescriptionChecker.get();
        object.mNabUtil = mNabUtil.get();
        object.mAppenrich = mAppenrich.get();
        object.connectivityState = connectivityState.get();
        object.mDialogFactory = mDialogFactory.get();
        object.mClientAnalytics = mClientAnalytics.get();
        object.analyticsBackup = analyticsBackup.get();
        object.localBroadcastManager = localBroadcastManager.get();
        // The parent's fields are filled last, after all of this class's fields. If any earlier
        // get throws, the fragment is left partly injected.
        supertype.injectMembers(object);
    }

}
