/*
 * Connects the SyncDrive application object to a Dagger 1 object graph by describing the
 * dependencies of its fields and then filling them in. attach resolves one Binding per injected
 * SyncDrive field, plus one members binding for the superclass InjectedApplicationImpl.
 * getDependencies reports all of those bindings to the graph as members-injection dependencies, so
 * the graph can link and check them. injectMembers copies a value from each binding into the
 * SyncDrive field of the same name and then passes the object to the superclass binding, and get
 * builds a new SyncDrive and runs that same injection. attach must run first, because every
 * binding field stays null until it does.
 */
package com.bridato.syncdrive.android.ui.application;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.WindowManager;

import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.application.TimeChange;
import com.bridato.syncdrive.android.model.application.WifiConnectionStateListener;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.configuration.DeviceProperties;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RepositoryManager;
import com.bridato.syncdrive.android.model.datalayer.snc.SncConfiguration;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.device.DeviceDetails;
import com.bridato.syncdrive.android.model.gui.description.GroupDescriptionItemManager;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker;
import com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner;
import com.bridato.syncdrive.android.model.gui.description.local.StoryDescriptionItemManager;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.manager.FileCacheManager;
import com.bridato.syncdrive.android.model.manager.ListCacheManager;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.deviceEligibility.EligibilityUtils;
import com.bridato.syncdrive.android.model.nab.utils.JsonStore;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.schedulers.IntentsBuilder;
import com.bridato.syncdrive.android.model.share.ShareStateManager;
import com.bridato.syncdrive.android.model.stories.dataStore.StoriesDataBase;
import com.bridato.syncdrive.android.model.stories.dataStore.StoryStore;
import com.bridato.syncdrive.android.model.stories.utils.StoryPreferences;
import com.bridato.syncdrive.android.model.thumbnails.LocalFileCache;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailRetryHash;
import com.bridato.syncdrive.android.model.timeline.DateHelper;
import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.MessageLooperThread;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.util.PackageNameHelper;
import com.bridato.syncdrive.android.model.util.PackageSignatureHelper;
import com.bridato.syncdrive.android.model.util.PlayNowHandler;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.ReflectionUtils;
import com.bridato.syncdrive.android.model.util.StorageUpgradeNotificationUtil;
import com.bridato.syncdrive.android.model.util.TimerManager;
import com.bridato.syncdrive.android.model.util.alarms.AlarmSchedulerUtil;
import com.bridato.syncdrive.android.model.util.cipher.TokenFormatMigrationFactory;
import com.bridato.syncdrive.android.model.util.listeners.BatteryState;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.bridato.syncdrive.android.model.util.listeners.TelephonyState;
import com.bridato.syncdrive.android.model.util.marshmallow.IdleStateMonitor;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncState;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;
import com.bridato.syncdrive.android.model.util.sync.dv.provider.VaultDatabase;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageStateStore;
import com.bridato.syncdrive.android.ui.analytics.AppLaunchEventHelper;
import com.bridato.syncdrive.android.ui.analytics.favorite.AnalyticsFavorite;
import com.bridato.syncdrive.android.ui.cast.CastController;
import com.bridato.syncdrive.android.ui.clientlogging.ClientLoggingUtils;
import com.bridato.syncdrive.android.ui.description.visitor.util.StoryVistorUtil;
import com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.activities.UploadStatusActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.NetworkSwitchingDialogs;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.NotificationFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadFileActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadStatusUiUpdater;
import com.bridato.syncdrive.android.ui.nab.util.LocalContentsTaskFactory;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.ACRAHttpSender;
import com.bridato.syncdrive.android.ui.util.ACRAUtils;
import com.bridato.syncdrive.android.ui.util.ActivityStateHandler;
import com.bridato.syncdrive.android.ui.util.LogOutTaskFactory;
import com.bridato.syncdrive.android.ui.util.UserManagerCompat;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.app.NotificationBuilderFactory;
import com.minonia.mockable.android.app.PendingIntentFactory;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.content.IntentFilterFactory;
import com.minonia.mockable.android.graphics.BitMapUtils;
import com.minonia.mockable.android.os.Build;
import com.minonia.mockable.android.os.BundleFactory;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.support.v4.content.LocalBroadcastManager;
import com.minonia.mockable.android.text.TextUtils;
import com.minonia.mockable.java.lang.SystemUtils;
import com.minonia.mockable.java.lang.ThreadUtils;
import com.minonia.mockable.org.acra.ACRA;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;
import java.util.concurrent.ThreadFactory;

import javax.inject.Provider;

/**
 * Serves SyncDrive in three roles through one set of binding fields: as a Binding the Linker
 * resolves and links, as a javax.inject.Provider whose get returns a fully injected instance, and
 * as a MembersInjector that fills an instance created elsewhere. attach, getDependencies and
 * injectMembers each walk the same dependencies in the same order. A dependency added to only one
 * of them either goes unlinked or is linked but never assigned, so all three lists must change
 * together.
 */
public final class SyncDrive$$InjectAdapter extends Binding<SyncDrive> implements Provider<SyncDrive>,MembersInjector<SyncDrive>
{
    /**
     * Each of these fields holds the resolved source for the SyncDrive field of the same name, and
     * its type argument mirrors that field's declared type. The fields cannot be final because
     * they are set in attach, after construction. A type argument that disagrees with the binding
     * the Linker really returns is not caught by the unchecked cast in attach. It surfaces as a
     * ClassCastException when injectMembers assigns the value.
     */
    private Binding<Log> mLog;
    /**
     * This is a Provider-typed binding: its get returns a javax.inject.Provider of
     * DeviceProperties, not a DeviceProperties. SyncDrive therefore receives a handle during
     * injection and obtains the DeviceProperties only when it calls that handle's get. Every
     * binding below whose type argument is Provider<...> works the same way, which lets SyncDrive
     * defer creating those objects past injection time.
     */
    private Binding<Provider<DeviceProperties>> mDevicePropertiesProvider;
    private Binding<Provider<GroupDescriptionItemManager>> mGroupDescriptionItemManagerProvider;
    /**
     * A direct binding, unlike the Provider-typed field above it: the LocalMediaScanner is
     * obtained during injectMembers and stays fixed in SyncDrive for the object's lifetime.
     * Whether that scanner is shared with other objects depends on how the graph scopes it, which
     * this adapter does not control.
     */
    private Binding<LocalMediaScanner> mLocalMediaScanner;
    private Binding<Provider<SyncUtils>> mSyncUtilsProvider;
    private Binding<Provider<DataStorage>> mDataStorageProvider;
    private Binding<PreferencesEndPoint> mPreferencesEndPoint;
    private Binding<ApiConfigManager> mApiConfigManager;
    private Binding<DebugProperties> mDebugProperties;
    /**
     * These listener-style dependencies (WiFi, connectivity, telephony, battery, time change) are
     * held as direct instances, so each is resolved once, at injection. Any registration or
     * listening they perform happens on whatever object the graph returns at that moment.
     */
    private Binding<WifiConnectionStateListener> mWifiConnectionStateListener;
    private Binding<ConnectivityState> mConnectivityState;
    private Binding<TelephonyState> mTelephonyState;
    private Binding<NetworkSwitchingDialogs> mNetworkSwitchingDialogs;
    private Binding<BatteryState> mBatteryState;
    private Binding<TimeChange> mTimeChange;
    private Binding<DeviceDetails> mDeviceDetails;
    private Binding<Client> mClient;
    private Binding<SyncConfigurationPrefHelper> mSyncConfigurationPrefHelper;
    private Binding<Provider<SncConfiguration>> mSncConfigurationProvider;
    private Binding<Provider<OfflineModeManager>> mOfflineModeManagerProvider;
    private Binding<Provider<ListCacheManager>> mListCacheManagerProvider;
    private Binding<Provider<FileCacheManager>> mFileCacheManagerProvider;
    private Binding<Provider<PlayNowHandler>> mPlayNowHandlerProvider;
    private Binding<PreferenceManager> mPreferenceManager;
    private Binding<Provider<ActivityStateHandler>> mActivityStateHandlerProvider;
    /**
     * Three bindings share the type Provider<MessageStateStore>, and only the Named qualifier in
     * their keys in attach tells them apart ("call", "sms", "mms"). The key string, not the field
     * name, decides which store each field receives. Swapping two key strings would cross the
     * stores without any type error, because all three fields have the same type.
     */
    private Binding<Provider<MessageStateStore>> mCallMessageSyncStateStoreProvider;
    private Binding<Provider<MessageStateStore>> mSmsMessageSyncStateStoreProvider;
    private Binding<Provider<MessageStateStore>> mMmsMessageSyncStateStoreProvider;
    /**
     * This binding is qualified with Named "mm" in attach, so it is looked up separately from any
     * unqualified SharedPreferences the graph may provide. It is held directly rather than through
     * a Provider, so the preferences object is fixed at injection.
     */
    private Binding<SharedPreferences> mMessageManagerSharedPreferences;
    private Binding<Provider<UploadQueue>> mUploadQueueProvider;
    private Binding<NotificationUtils> mNotificationUtils;
    private Binding<Provider<DownloadQueue>> mDownloadQueueProvider;
    private Binding<NotificationCreator> mNotificationCreator;
    private Binding<Provider<RepositoryManager>> mRepositoryManagerProvider;
    private Binding<Provider<UploadStatusUiUpdater>> mUploadStatusUiUpdaterProvider;
    private Binding<UploadFileActionFactory> mUploadFileActionFactory;
    private Binding<UploadStatusActivityUtils> mUploadStatusActivityUtils;
    private Binding<Provider<WarningFactory>> mWarningFactoryProvider;
    private Binding<DateHelper> mDateHelper;
    private Binding<PackageNameHelper> mPackageNameHelper;
    /**
     * The MessageLooperThread is held directly, so it is obtained during injection. Any
     * construction work it performs therefore runs inside injectMembers, before the superclass
     * members are injected.
     */
    private Binding<MessageLooperThread> mMessageLooperThread;
    private Binding<Provider<Appenrich>> mAppenrichProvider;
    private Binding<NabUiUtils> mNabUiUtils;
    private Binding<Provider<PackageSignatureHelper>> mPackageSignatureHelperProvider;
    private Binding<Converter> mConverter;
    /**
     * LogOutTaskFactory is requested in two forms. This field holds a Provider<LogOutTaskFactory>,
     * and mLogOutTaskFactory further down holds a LogOutTaskFactory instance. The two use separate
     * keys and separate bindings, so SyncDrive receives both, and whether they yield the same
     * object depends on the factory's scope in the graph.
     */
    private Binding<Provider<LogOutTaskFactory>> mLogOutTaskFactoryProvider;
    /**
     * NabSyncServiceHandlerFactory follows the same pairing as LogOutTaskFactory: a Provider here
     * and a direct instance in mNabSyncServiceHandlerFactory. The Provider can be called
     * repeatedly later, while the direct field keeps the single value obtained at injection.
     */
    private Binding<Provider<NabSyncServiceHandlerFactory>> mNabSyncServiceHandlerFactoryProvider;
    private Binding<Provider<ShareStateManager>> mShareStateManagerProvider;
    private Binding<Provider<VaultDatabase>> mVaultDatabaseProvider;
    private Binding<Provider<ThumbnailRetryHash>> mThumbnailRetryHashProvider;
    private Binding<Provider<IntentActivityManager>> mIntentActivityManagerProvider;
    private Binding<ActivityRuntimeState> mActivityRuntimeState;
    /**
     * Android framework types such as ConnectivityManager, WindowManager, PackageManager,
     * NotificationManager and AlarmManager are requested by their plain class names. Linking
     * succeeds only if some module in the graph binds exactly those unqualified types.
     */
    private Binding<ConnectivityManager> connectivityManager;
    private Binding<LogOutTaskFactory> mLogOutTaskFactory;
    private Binding<Provider<LocalDescriptionChecker>> mLocalDescriptionCheckerProvider;
    private Binding<NabSyncServiceHandlerFactory> mNabSyncServiceHandlerFactory;
    private Binding<LocalFileCache> mLocalFileCache;
    private Binding<BaseActivityUtils> mBaseActivityUtils;
    private Binding<NabUtil> mNabUtil;
    /**
     * This field and the others below without the m prefix (for example jsonStore, threadFactory,
     * permissionManager) are still assigned by plain name in injectMembers. The matching SyncDrive
     * field must use exactly the same spelling, or the assignment there does not compile.
     */
    private Binding<Analytics> analytics;
    private Binding<TextUtils> mTextUtils;
    private Binding<IntentFilterFactory> mIntentFilterFactory;
    private Binding<WindowManager> mWindowManager;
    private Binding<PackageManager> mPackageManager;
    private Binding<Build> mBuild;
    private Binding<JsonStore> jsonStore;
    private Binding<LooperUtils> mLooperUtils;
    private Binding<NotificationManager> mNotificationManager;
    private Binding<UserManagerCompat> mUserManager;
    private Binding<LocalContentsTaskFactory> mLocalContentsTaskFactory;
    private Binding<ThreadUtils> mThreadUtils;
    /**
     * This binding is requested under the interface name java.util.concurrent.ThreadFactory, so
     * the graph must bind that interface itself; a binding for a concrete implementing class alone
     * would not satisfy this key.
     */
    private Binding<ThreadFactory> threadFactory;
    private Binding<NotificationFactory> mNotificationFactory;
    private Binding<PendingIntentFactory> mPendingIntentFactory;
    private Binding<IntentFactory> mIntentFactory;
    private Binding<SystemUtils> mSystemUtils;
    private Binding<ACRAHttpSender> mAcraHttpSender;
    private Binding<PermissionManager> permissionManager;
    private Binding<StoriesDataBase> mStoriesDataBase;
    private Binding<BundleFactory> mBundleFactory;
    private Binding<NotificationBuilderFactory> notificationBuilderFactory;
    /**
     * The field name storyManager differs from its type StoryDescriptionItemManager. Injection
     * works from the key in attach and the field name in injectMembers, so only those two need to
     * agree with SyncDrive.
     */
    private Binding<StoryDescriptionItemManager> storyManager;
    private Binding<ACRA> mAcra;
    private Binding<ACRAUtils> mAcraUtils;
    private Binding<IdleStateMonitor> idleStateMonitor;
    private Binding<ReflectionUtils> mReflectionUtils;
    /**
     * This binding is requested under the plain TimerManager key in attach, so it receives
     * whatever unqualified TimerManager the graph supplies. The field name alone does not select
     * any particular timer.
     */
    private Binding<TimerManager> mStoriesTimer;
    private Binding<StoryPreferences> mStoryPreferences;
    private Binding<StoryStore> mStoryStore;
    private Binding<StoryVistorUtil> storyVistorUtil;
    private Binding<AppLaunchEventHelper> mAppLaunchEventHelper;
    private Binding<ClientLoggingUtils> mClientLoggingUtils;
    private Binding<SyncState> mSyncState;
    private Binding<TokenFormatMigrationFactory> mTokenFormatMigrationFactory;
    private Binding<VaultSyncManager> mVaultSyncManager;
    private Binding<LocalBroadcastManager> localBroadcastManager;
    private Binding<AlarmManager> alarmManager;
    private Binding<IntentsBuilder> intentsBuilder;
    private Binding<AlarmSchedulerUtil> alarmSchedulerUtil;
    private Binding<CastController> castController;
    private Binding<AuthenticationStorage> authenticationStorage;
    private Binding<AnalyticsFavorite> analyticsMediaFavorite;
    private Binding<EligibilityUtils> eligibilityUtils;
    private Binding<BitMapUtils> bitMapUtils;
    private Binding<StorageUpgradeNotificationUtil> storageUpgradeNotificationUtil;
    /**
     * This is the members binding for the superclass InjectedApplicationImpl. It injects only the
     * fields declared there and never constructs anything, which lets one SyncDrive object receive
     * both its own fields and its superclass's fields.
     */
    private Binding<InjectedApplicationImpl> supertype;

    /**
     * The constructor takes no arguments because every dependency is resolved later, in attach; it
     * only records this binding's keys and flags with Binding.
     */
    public SyncDrive$$InjectAdapter()
    {
        // The plain class name is the provide key, and the "members/" key is the members-injection
        // key. Together they let this adapter serve both requests for a new SyncDrive and requests
        // to inject an existing one. The false argument marks the binding as not singleton, so get
        // builds a new SyncDrive on each call. The class literal is recorded as the object that
        // requires this binding.
        super ("com.bridato.syncdrive.android.ui.application.SyncDrive", "members/com.bridato.syncdrive.android.ui.application.SyncDrive", false, com.bridato.syncdrive.android.ui.application.SyncDrive.class);
    }

    /**
     * Resolves each dependency key through the Linker and stores the resulting Binding.
     * getDependencies, get and injectMembers all dereference these fields. Calling any of them
     * before attach would throw NullPointerException at the first field still null.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        // Each request names SyncDrive.class as the requester, so a missing binding is reported
        // against SyncDrive. It also passes this adapter's own class loader for looking up the
        // key's adapters. requestBinding returns an untyped Binding, which is why each result
        // needs the unchecked cast to the field's type.
        mLog = (Binding<Log>)linker.requestBinding("com.minonia.android.util.Log", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        // A key of the form javax.inject.Provider<T> asks for a Provider of T rather than T
        // itself. It is still backed by whatever provides T, so a module must supply
        // DeviceProperties or linking fails for this key too.
        mDevicePropertiesProvider = (Binding<Provider<DeviceProperties>>)linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.configuration.DeviceProperties>", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mGroupDescriptionItemManagerProvider = (Binding<Provider<GroupDescriptionItemManager>>)linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.gui.description.GroupDescriptionItemManager>", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mLocalMediaScanner = (Binding<LocalMediaScanner>)linker.requestBinding("com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mSyncUtilsProvider = (Binding<Provider<SyncUtils>>)linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.util.sync.SyncUtils>", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mDataStorageProvider = (Binding<Provider<DataStorage>>)linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.util.DataStorage>", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mPreferencesEndPoint = (Binding<PreferencesEndPoint>)linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mApiConfigManager = (Binding<ApiConfigManager>)linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mDebugProperties = (Binding<DebugProperties>)linker.requestBinding("com.bridato.syncdrive.android.model.configuration.DebugProperties", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mWifiConnectionStateListener = (Binding<WifiConnectionStateListener>)linker.requestBinding("com.bridato.syncdrive.android.model.application.WifiConnectionStateListener", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mConnectivityState = (Binding<ConnectivityState>)linker.requestBinding("com.bridato.syncdrive.android.model.util.listeners.ConnectivityState", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mTelephonyState = (Binding<TelephonyState>)linker.requestBinding("com.bridato.syncdrive.android.model.util.listeners.TelephonyState", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mNetworkSwitchingDialogs = (Binding<NetworkSwitchingDialogs>)linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.NetworkSwitchingDialogs", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mBatteryState = (Binding<BatteryState>)linker.requestBinding("com.bridato.syncdrive.android.model.util.listeners.BatteryState", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mTimeChange = (Binding<TimeChange>)linker.requestBinding("com.bridato.syncdrive.android.model.application.TimeChange", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mDeviceDetails = (Binding<DeviceDetails>)linker.requestBinding("com.bridato.syncdrive.android.model.device.DeviceDetails", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mClient = (Binding<Client>)linker.requestBinding("com.bridato.syncdrive.android.model.configuration.Client", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mSyncConfigurationPrefHelper = (Binding<SyncConfigurationPrefHelper>)linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mSncConfigurationProvider = (Binding<Provider<SncConfiguration>>)linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.datalayer.snc.SncConfiguration>", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mOfflineModeManagerProvider = (Binding<Provider<OfflineModeManager>>)linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager>", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mListCacheManagerProvider = (Binding<Provider<ListCacheManager>>)linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.manager.ListCacheManager>", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mFileCacheManagerProvider = (Binding<Provider<FileCacheManager>>)linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.manager.FileCacheManager>", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mPlayNowHandlerProvider = (Binding<Provider<PlayNowHandler>>)linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.util.PlayNowHandler>", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mPreferenceManager = (Binding<PreferenceManager>)linker.requestBinding("com.bridato.syncdrive.android.model.util.PreferenceManager", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mActivityStateHandlerProvider = (Binding<Provider<ActivityStateHandler>>)linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.util.ActivityStateHandler>", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        // The prefix @javax.inject.Named("call")/ is part of the key string. It must match the
        // qualifier used where this MessageStateStore is provided exactly, character for
        // character, including the quotes, or the Linker finds no binding for it. For example,
        // "call" and "sms" here give two distinct keys even though the type after the slash is
        // identical.
        mCallMessageSyncStateStoreProvider = (Binding<Provider<MessageStateStore>>)linker.requestBinding("@javax.inject.Named(\"call\")/javax.inject.Provider<com.bridato.syncdrive.android.model.util.sync.mm.MessageStateStore>", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        // Uses the same type as the request above, but the Named "sms" qualifier makes it a
        // separate key, so this field gets the store bound under "sms".
        mSmsMessageSyncStateStoreProvider = (Binding<Provider<MessageStateStore>>)linker.requestBinding("@javax.inject.Named(\"sms\")/javax.inject.Provider<com.bridato.syncdrive.android.model.util.sync.mm.MessageStateStore>", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        // Uses the Named "mms" qualifier, which makes this the third distinct MessageStateStore
        // provider key. Changing the name string changes which binding is linked.
        mMmsMessageSyncStateStoreProvider = (Binding<Provider<MessageStateStore>>)linker.requestBinding("@javax.inject.Named(\"mms\")/javax.inject.Provider<com.bridato.syncdrive.android.model.util.sync.mm.MessageStateStore>", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        // Named "mm" qualifies this plain SharedPreferences key. Unlike the three keys above, it
        // has no Provider wrapper, so the preferences object itself is resolved at injection.
        mMessageManagerSharedPreferences = (Binding<SharedPreferences>)linker.requestBinding("@javax.inject.Named(\"mm\")/android.content.SharedPreferences", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mUploadQueueProvider = (Binding<Provider<UploadQueue>>)linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.transport.UploadQueue>", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mNotificationUtils = (Binding<NotificationUtils>)linker.requestBinding("com.bridato.syncdrive.android.model.util.NotificationUtils", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mDownloadQueueProvider = (Binding<Provider<DownloadQueue>>)linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.transport.DownloadQueue>", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mNotificationCreator = (Binding<NotificationCreator>)linker.requestBinding("com.bridato.syncdrive.android.model.application.NotificationCreator", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mRepositoryManagerProvider = (Binding<Provider<RepositoryManager>>)linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.datalayer.api.dv.user.RepositoryManager>", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mUploadStatusUiUpdaterProvider = (Binding<Provider<UploadStatusUiUpdater>>)linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadStatusUiUpdater>", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mUploadFileActionFactory = (Binding<UploadFileActionFactory>)linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadFileActionFactory", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mUploadStatusActivityUtils = (Binding<UploadStatusActivityUtils>)linker.requestBinding("com.bridato.syncdrive.android.ui.gui.activities.UploadStatusActivityUtils", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mWarningFactoryProvider = (Binding<Provider<WarningFactory>>)linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory>", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mDateHelper = (Binding<DateHelper>)linker.requestBinding("com.bridato.syncdrive.android.model.timeline.DateHelper", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mPackageNameHelper = (Binding<PackageNameHelper>)linker.requestBinding("com.bridato.syncdrive.android.model.util.PackageNameHelper", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mMessageLooperThread = (Binding<MessageLooperThread>)linker.requestBinding("com.bridato.syncdrive.android.model.util.MessageLooperThread", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mAppenrichProvider = (Binding<Provider<Appenrich>>)linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.appenrich.Appenrich>", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mNabUiUtils = (Binding<NabUiUtils>)linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.NabUiUtils", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mPackageSignatureHelperProvider = (Binding<Provider<PackageSignatureHelper>>)linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.util.PackageSignatureHelper>", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mConverter = (Binding<Converter>)linker.requestBinding("com.bridato.syncdrive.android.model.util.Converter", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        // This requests a Provider<LogOutTaskFactory>; the request further down for
        // mLogOutTaskFactory uses the unwrapped key, so both a Provider and an instance are
        // linked.
        mLogOutTaskFactoryProvider = (Binding<Provider<LogOutTaskFactory>>)linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.util.LogOutTaskFactory>", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mNabSyncServiceHandlerFactoryProvider = (Binding<Provider<NabSyncServiceHandlerFactory>>)linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory>", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mShareStateManagerProvider = (Binding<Provider<ShareStateManager>>)linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.share.ShareStateManager>", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mVaultDatabaseProvider = (Binding<Provider<VaultDatabase>>)linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.util.sync.dv.provider.VaultDatabase>", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mThumbnailRetryHashProvider = (Binding<Provider<ThumbnailRetryHash>>)linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.thumbnails.ThumbnailRetryHash>", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mIntentActivityManagerProvider = (Binding<Provider<IntentActivityManager>>)linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager>", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mActivityRuntimeState = (Binding<ActivityRuntimeState>)linker.requestBinding("com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        // ConnectivityManager is requested under its framework class name. Unlike the app's own
        // types, it can only come from a provider method in a module, since no adapter is built
        // for framework classes here.
        connectivityManager = (Binding<ConnectivityManager>)linker.requestBinding("android.net.ConnectivityManager", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        // This is the unwrapped form of the LogOutTaskFactory key requested earlier as a Provider.
        // It is a separate key, so it is linked and listed as a dependency in its own right.
        mLogOutTaskFactory = (Binding<LogOutTaskFactory>)linker.requestBinding("com.bridato.syncdrive.android.ui.util.LogOutTaskFactory", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mLocalDescriptionCheckerProvider = (Binding<Provider<LocalDescriptionChecker>>)linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker>", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        // This is the direct form of NabSyncServiceHandlerFactory, paired with the Provider key
        // requested earlier; both must resolve for linking to succeed.
        mNabSyncServiceHandlerFactory = (Binding<NabSyncServiceHandlerFactory>)linker.requestBinding("com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mLocalFileCache = (Binding<LocalFileCache>)linker.requestBinding("com.bridato.syncdrive.android.model.thumbnails.LocalFileCache", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mBaseActivityUtils = (Binding<BaseActivityUtils>)linker.requestBinding("com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mNabUtil = (Binding<NabUtil>)linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.NabUtil", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        analytics = (Binding<Analytics>)linker.requestBinding("com.minonia.android.analytics.Analytics", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mTextUtils = (Binding<TextUtils>)linker.requestBinding("com.minonia.mockable.android.text.TextUtils", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mIntentFilterFactory = (Binding<IntentFilterFactory>)linker.requestBinding("com.minonia.mockable.android.content.IntentFilterFactory", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mWindowManager = (Binding<WindowManager>)linker.requestBinding("android.view.WindowManager", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mPackageManager = (Binding<PackageManager>)linker.requestBinding("android.content.pm.PackageManager", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mBuild = (Binding<Build>)linker.requestBinding("com.minonia.mockable.android.os.Build", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        jsonStore = (Binding<JsonStore>)linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.JsonStore", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mLooperUtils = (Binding<LooperUtils>)linker.requestBinding("com.minonia.mockable.android.os.LooperUtils", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mNotificationManager = (Binding<NotificationManager>)linker.requestBinding("android.app.NotificationManager", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mUserManager = (Binding<UserManagerCompat>)linker.requestBinding("com.bridato.syncdrive.android.ui.util.UserManagerCompat", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mLocalContentsTaskFactory = (Binding<LocalContentsTaskFactory>)linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.LocalContentsTaskFactory", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mThreadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.minonia.mockable.java.lang.ThreadUtils", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        // ThreadFactory is a JDK interface, so the graph must bind
        // java.util.concurrent.ThreadFactory explicitly; the Linker cannot build an interface by
        // itself.
        threadFactory = (Binding<ThreadFactory>)linker.requestBinding("java.util.concurrent.ThreadFactory", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mNotificationFactory = (Binding<NotificationFactory>)linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.NotificationFactory", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mPendingIntentFactory = (Binding<PendingIntentFactory>)linker.requestBinding("com.minonia.mockable.android.app.PendingIntentFactory", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mIntentFactory = (Binding<IntentFactory>)linker.requestBinding("com.minonia.mockable.android.content.IntentFactory", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mSystemUtils = (Binding<SystemUtils>)linker.requestBinding("com.minonia.mockable.java.lang.SystemUtils", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mAcraHttpSender = (Binding<ACRAHttpSender>)linker.requestBinding("com.bridato.syncdrive.android.ui.util.ACRAHttpSender", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        permissionManager = (Binding<PermissionManager>)linker.requestBinding("com.bridato.syncdrive.android.model.permission.PermissionManager", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mStoriesDataBase = (Binding<StoriesDataBase>)linker.requestBinding("com.bridato.syncdrive.android.model.stories.dataStore.StoriesDataBase", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mBundleFactory = (Binding<BundleFactory>)linker.requestBinding("com.minonia.mockable.android.os.BundleFactory", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        notificationBuilderFactory = (Binding<NotificationBuilderFactory>)linker.requestBinding("com.minonia.mockable.android.app.NotificationBuilderFactory", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        storyManager = (Binding<StoryDescriptionItemManager>)linker.requestBinding("com.bridato.syncdrive.android.model.gui.description.local.StoryDescriptionItemManager", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mAcra = (Binding<ACRA>)linker.requestBinding("com.minonia.mockable.org.acra.ACRA", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mAcraUtils = (Binding<ACRAUtils>)linker.requestBinding("com.bridato.syncdrive.android.ui.util.ACRAUtils", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        idleStateMonitor = (Binding<IdleStateMonitor>)linker.requestBinding("com.bridato.syncdrive.android.model.util.marshmallow.IdleStateMonitor", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mReflectionUtils = (Binding<ReflectionUtils>)linker.requestBinding("com.bridato.syncdrive.android.model.util.ReflectionUtils", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        // The key here is plain TimerManager with no qualifier, even though the target field is
        // mStoriesTimer. Adding a qualified TimerManager binding elsewhere would not reach this
        // field unless this key is changed to match.
        mStoriesTimer = (Binding<TimerManager>)linker.requestBinding("com.bridato.syncdrive.android.model.util.TimerManager", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mStoryPreferences = (Binding<StoryPreferences>)linker.requestBinding("com.bridato.syncdrive.android.model.stories.utils.StoryPreferences", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mStoryStore = (Binding<StoryStore>)linker.requestBinding("com.bridato.syncdrive.android.model.stories.dataStore.StoryStore", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        storyVistorUtil = (Binding<StoryVistorUtil>)linker.requestBinding("com.bridato.syncdrive.android.ui.description.visitor.util.StoryVistorUtil", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mAppLaunchEventHelper = (Binding<AppLaunchEventHelper>)linker.requestBinding("com.bridato.syncdrive.android.ui.analytics.AppLaunchEventHelper", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mClientLoggingUtils = (Binding<ClientLoggingUtils>)linker.requestBinding("com.bridato.syncdrive.android.ui.clientlogging.ClientLoggingUtils", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mSyncState = (Binding<SyncState>)linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.SyncState", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mTokenFormatMigrationFactory = (Binding<TokenFormatMigrationFactory>)linker.requestBinding("com.bridato.syncdrive.android.model.util.cipher.TokenFormatMigrationFactory", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        mVaultSyncManager = (Binding<VaultSyncManager>)linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        localBroadcastManager = (Binding<LocalBroadcastManager>)linker.requestBinding("com.minonia.mockable.android.support.v4.content.LocalBroadcastManager", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        alarmManager = (Binding<AlarmManager>)linker.requestBinding("android.app.AlarmManager", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        intentsBuilder = (Binding<IntentsBuilder>)linker.requestBinding("com.bridato.syncdrive.android.model.schedulers.IntentsBuilder", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        alarmSchedulerUtil = (Binding<AlarmSchedulerUtil>)linker.requestBinding("com.bridato.syncdrive.android.model.util.alarms.AlarmSchedulerUtil", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        castController = (Binding<CastController>)linker.requestBinding("com.bridato.syncdrive.android.ui.cast.CastController", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        authenticationStorage = (Binding<AuthenticationStorage>)linker.requestBinding("com.bridato.syncdrive.android.model.util.AuthenticationStorage", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        analyticsMediaFavorite = (Binding<AnalyticsFavorite>)linker.requestBinding("com.bridato.syncdrive.android.ui.analytics.favorite.AnalyticsFavorite", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        eligibilityUtils = (Binding<EligibilityUtils>)linker.requestBinding("com.bridato.syncdrive.android.model.nab.deviceEligibility.EligibilityUtils", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        bitMapUtils = (Binding<BitMapUtils>)linker.requestBinding("com.minonia.mockable.android.graphics.BitMapUtils", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        storageUpgradeNotificationUtil = (Binding<StorageUpgradeNotificationUtil>)linker.requestBinding("com.bridato.syncdrive.android.model.util.StorageUpgradeNotificationUtil", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader());
        // The superclass is requested under its "members/" key because only its fields are
        // injected here, never its construction. The extra arguments pass false for
        // mustHaveInjections, so linking accepts InjectedApplicationImpl even if it declares no
        // injectable members, and true for the library flag.
        supertype = (Binding<InjectedApplicationImpl>)linker.requestBinding("members/com.bridato.syncdrive.android.ui.application.InjectedApplicationImpl", com.bridato.syncdrive.android.ui.application.SyncDrive.class, getClass().getClassLoader(), false, true);
    }

    /**
     * getBindings is left empty because SyncDrive is built with a no-argument constructor, so
     * creating it needs no dependency. Every dependency goes into injectMembersBindings instead,
     * which the graph uses to link and check the whole tree reachable from SyncDrive.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Adding to a Set ignores a Binding added twice, so a dependency listed more than once
        // here is reported to the graph only once. The order here mirrors attach and injectMembers
        // only for readability; the graph does not rely on it.
        injectMembersBindings.add(mLog);
        injectMembersBindings.add(mDevicePropertiesProvider);
        injectMembersBindings.add(mGroupDescriptionItemManagerProvider);
        injectMembersBindings.add(mLocalMediaScanner);
        injectMembersBindings.add(mSyncUtilsProvider);
        injectMembersBindings.add(mDataStorageProvider);
        injectMembersBindings.add(mPreferencesEndPoint);
        injectMembersBindings.add(mApiConfigManager);
        injectMembersBindings.add(mDebugProperties);
        injectMembersBindings.add(mWifiConnectionStateListener);
        injectMembersBindings.add(mConnectivityState);
        injectMembersBindings.add(mTelephonyState);
        injectMembersBindings.add(mNetworkSwitchingDialogs);
        injectMembersBindings.add(mBatteryState);
        injectMembersBindings.add(mTimeChange);
        injectMembersBindings.add(mDeviceDetails);
        injectMembersBindings.add(mClient);
        injectMembersBindings.add(mSyncConfigurationPrefHelper);
        injectMembersBindings.add(mSncConfigurationProvider);
        injectMembersBindings.add(mOfflineModeManagerProvider);
        injectMembersBindings.add(mListCacheManagerProvider);
        injectMembersBindings.add(mFileCacheManagerProvider);
        injectMembersBindings.add(mPlayNowHandlerProvider);
        injectMembersBindings.add(mPreferenceManager);
        injectMembersBindings.add(mActivityStateHandlerProvider);
        injectMembersBindings.add(mCallMessageSyncStateStoreProvider);
        injectMembersBindings.add(mSmsMessageSyncStateStoreProvider);
        injectMembersBindings.add(mMmsMessageSyncStateStoreProvider);
        // The Named "mm" SharedPreferences binding is reported like any other, so a missing "mm"
        // provider fails linking here rather than at first use.
        injectMembersBindings.add(mMessageManagerSharedPreferences);
        injectMembersBindings.add(mUploadQueueProvider);
        injectMembersBindings.add(mNotificationUtils);
        injectMembersBindings.add(mDownloadQueueProvider);
        injectMembersBindings.add(mNotificationCreator);
        injectMembersBindings.add(mRepositoryManagerProvider);
        injectMembersBindings.add(mUploadStatusUiUpdaterProvider);
        injectMembersBindings.add(mUploadFileActionFactory);
        injectMembersBindings.add(mUploadStatusActivityUtils);
        injectMembersBindings.add(mWarningFactoryProvider);
        injectMembersBindings.add(mDateHelper);
        injectMembersBindings.add(mPackageNameHelper);
        injectMembersBindings.add(mMessageLooperThread);
        injectMembersBindings.add(mAppenrichProvider);
        injectMembersBindings.add(mNabUiUtils);
        injectMembersBindings.add(mPackageSignatureHelperProvider);
        injectMembersBindings.add(mConverter);
        injectMembersBindings.add(mLogOutTaskFactoryProvider);
        injectMembersBindings.add(mNabSyncServiceHandlerFactoryProvider);
        injectMembersBindings.add(mShareStateManagerProvider);
        injectMembersBindings.add(mVaultDatabaseProvider);
        injectMembersBindings.add(mThumbnailRetryHashProvider);
        injectMembersBindings.add(mIntentActivityManagerProvider);
        injectMembersBindings.add(mActivityRuntimeState);
        // Framework service bindings are reported along with the app's own bindings, so a module
        // that omits one of them fails when the graph links SyncDrive's dependencies.
        injectMembersBindings.add(connectivityManager);
        injectMembersBindings.add(mLogOutTaskFactory);
        injectMembersBindings.add(mLocalDescriptionCheckerProvider);
        injectMembersBindings.add(mNabSyncServiceHandlerFactory);
        injectMembersBindings.add(mLocalFileCache);
        injectMembersBindings.add(mBaseActivityUtils);
        injectMembersBindings.add(mNabUtil);
        injectMembersBindings.add(analytics);
        injectMembersBindings.add(mTextUtils);
        injectMembersBindings.add(mIntentFilterFactory);
        injectMembersBindings.add(mWindowManager);
        injectMembersBindings.add(mPackageManager);
        injectMembersBindings.add(mBuild);
        injectMembersBindings.add(jsonStore);
        injectMembersBindings.add(mLooperUtils);
        injectMembersBindings.add(mNotificationManager);
        injectMembersBindings.add(mUserManager);
        injectMembersBindings.add(mLocalContentsTaskFactory);
        injectMembersBindings.add(mThreadUtils);
        injectMembersBindings.add(threadFactory);
        injectMembersBindings.add(mNotificationFactory);
        injectMembersBindings.add(mPendingIntentFactory);
        injectMembersBindings.add(mIntentFactory);
        injectMembersBindings.add(mSystemUtils);
        injectMembersBindings.add(mAcraHttpSender);
        injectMembersBindings.add(permissionManager);
        injectMembersBindings.add(mStoriesDataBase);
        injectMembersBindings.add(mBundleFactory);
        injectMembersBindings.add(notificationBuilderFactory);
        injectMembersBindings.add(storyManager);
        injectMembersBindings.add(mAcra);
        injectMembersBindings.add(mAcraUtils);
        injectMembersBindings.add(idleStateMonitor);
        injectMembersBindings.add(mReflectionUtils);
        injectMembersBindings.add(mStoriesTimer);
        injectMembersBindings.add(mStoryPreferences);
        injectMembersBindings.add(mStoryStore);
        injectMembersBindings.add(storyVistorUtil);
        injectMembersBindings.add(mAppLaunchEventHelper);
        injectMembersBindings.add(mClientLoggingUtils);
        injectMembersBindings.add(mSyncState);
        injectMembersBindings.add(mTokenFormatMigrationFactory);
        injectMembersBindings.add(mVaultSyncManager);
        injectMembersBindings.add(localBroadcastManager);
        injectMembersBindings.add(alarmManager);
        injectMembersBindings.add(intentsBuilder);
        injectMembersBindings.add(alarmSchedulerUtil);
        injectMembersBindings.add(castController);
        injectMembersBindings.add(authenticationStorage);
        injectMembersBindings.add(analyticsMediaFavorite);
        injectMembersBindings.add(eligibilityUtils);
        injectMembersBindings.add(bitMapUtils);
        injectMembersBindings.add(storageUpgradeNotificationUtil);
        // The superclass binding is listed last so the graph also links InjectedApplicationImpl's
        // dependencies. Leaving it out would mean supertype might not be linked when injectMembers
        // delegates to it.
        injectMembersBindings.add(supertype);
    }

    /**
     * Builds a new SyncDrive and injects it. Because the binding was declared non-singleton in the
     * constructor, each call returns a different instance; any caching has to happen outside this
     * adapter.
     */
    @Override
    public SyncDrive get()
    {
        // The no-argument constructor is called directly, so SyncDrive must keep a no-argument
        // constructor accessible from this package.
        com.bridato.syncdrive.android.ui.application.SyncDrive result = new com.bridato.syncdrive.android.ui.application.SyncDrive();
        // Runs the same field injection used for externally created instances. Without it, get
        // would return a SyncDrive whose injected fields are all null.
        injectMembers(result);
        return result;
    }

    /**
     * Assigns each SyncDrive field directly from the matching binding, so those fields must not be
     * private: the language requires them to be visible to this class in the same package. Each
     * binding's get is called once per injection, and whether it returns a shared or a new object
     * depends on that binding's scope in the graph.
     */
    @Override
    public void injectMembers(SyncDrive object)
    {
        // Assignment runs top to bottom. If one binding's get throws, the fields after it stay
        // unassigned and the superclass is never injected, leaving a partly injected SyncDrive.
        object.mLog = mLog.get();
        // For a Provider-typed binding, get returns the Provider itself, so this line stores a
        // handle and creates no DeviceProperties; the object appears only when SyncDrive calls the
        // handle later.
        object.mDevicePropertiesProvider = mDevicePropertiesProvider.get();
        object.mGroupDescriptionItemManagerProvider = mGroupDescriptionItemManagerProvider.get();
        // For a direct binding, get yields the LocalMediaScanner right now, so any cost or side
        // effect of creating it happens inside this injection call.
        object.mLocalMediaScanner = mLocalMediaScanner.get();
        object.mSyncUtilsProvider = mSyncUtilsProvider.get();
        object.mDataStorageProvider = mDataStorageProvider.get();
        object.mPreferencesEndPoint = mPreferencesEndPoint.get();
        object.mApiConfigManager = mApiConfigManager.get();
        object.mDebugProperties = mDebugProperties.get();
        object.mWifiConnectionStateListener = mWifiConnectionStateListener.get();
        object.mConnectivityState = mConnectivityState.get();
        object.mTelephonyState = mTelephonyState.get();
        object.mNetworkSwitchingDialogs = mNetworkSwitchingDialogs.get();
        object.mBatteryState = mBatteryState.get();
        object.mTimeChange = mTimeChange.get();
        object.mDeviceDetails = mDeviceDetails.get();
        object.mClient = mClient.get();
        object.mSyncConfigurationPrefHelper = mSyncConfigurationPrefHelper.get();
        object.mSncConfigurationProvider = mSncConfigurationProvider.get();
        object.mOfflineModeManagerProvider = mOfflineModeManagerProvider.get();
        object.mListCacheManagerProvider = mListCacheManagerProvider.get();
        object.mFileCacheManagerProvider = mFileCacheManagerProvider.get();
        object.mPlayNowHandlerProvider = mPlayNowHandlerProvider.get();
        object.mPreferenceManager = mPreferenceManager.get();
        object.mActivityStateHandlerProvider = mActivityStateHandlerProvider.get();
        // The call, sms and mms stores are assigned from three separately keyed bindings; which
        // store lands in which field follows the Named qualifiers used in attach.
        object.mCallMessageSyncStateStoreProvider = mCallMessageSyncStateStoreProvider.get();
        object.mSmsMessageSyncStateStoreProvider = mSmsMessageSyncStateStoreProvider.get();
        object.mMmsMessageSyncStateStoreProvider = mMmsMessageSyncStateStoreProvider.get();
        // SharedPreferences bound under Named "mm" is stored directly, so later changes to the
        // graph's binding do not reach an already injected SyncDrive.
        object.mMessageManagerSharedPreferences = mMessageManagerSharedPreferences.get();
        object.mUploadQueueProvider = mUploadQueueProvider.get();
        object.mNotificationUtils = mNotificationUtils.get();
        object.mDownloadQueueProvider = mDownloadQueueProvider.get();
        object.mNotificationCreator = mNotificationCreator.get();
        object.mRepositoryManagerProvider = mRepositoryManagerProvider.get();
        object.mUploadStatusUiUpdaterProvider = mUploadStatusUiUpdaterProvider.get();
        object.mUploadFileActionFactory = mUploadFileActionFactory.get();
        object.mUploadStatusActivityUtils = mUploadStatusActivityUtils.get();
        object.mWarningFactoryProvider = mWarningFactoryProvider.get();
        object.mDateHelper = mDateHelper.get();
        object.mPackageNameHelper = mPackageNameHelper.get();
        object.mMessageLooperThread = mMessageLooperThread.get();
        object.mAppenrichProvider = mAppenrichProvider.get();
        object.mNabUiUtils = mNabUiUtils.get();
        object.mPackageSignatureHelperProvider = mPackageSignatureHelperProvider.get();
        object.mConverter = mConverter.get();
        // The Provider form of LogOutTaskFactory is stored here and the instance form further
        // down; both assignments happen, so SyncDrive can use either one.
        object.mLogOutTaskFactoryProvider = mLogOutTaskFactoryProvider.get();
        object.mNabSyncServiceHandlerFactoryProvider = mNabSyncServiceHandlerFactoryProvider.get();
        object.mShareStateManagerProvider = mShareStateManagerProvider.get();
        object.mVaultDatabaseProvider = mVaultDatabaseProvider.get();
        object.mThumbnailRetryHashProvider = mThumbnailRetryHashProvider.get();
        object.mIntentActivityManagerProvider = mIntentActivityManagerProvider.get();
        object.mActivityRuntimeState = mActivityRuntimeState.get();
        // Framework service bindings are assigned like any other, so this stays null only if the
        // providing module returns null for ConnectivityManager.
        object.connectivityManager = connectivityManager.get();
        object.mLogOutTaskFactory = mLogOutTaskFactory.get();
        object.mLocalDescriptionCheckerProvider = mLocalDescriptionCheckerProvider.get();
        object.mNabSyncServiceHandlerFactory = mNabSyncServiceHandlerFactory.get();
        object.mLocalFileCache = mLocalFileCache.get();
        object.mBaseActivityUtils = mBaseActivityUtils.get();
        object.mNabUtil = mNabUtil.get();
        object.analytics = analytics.get();
        object.mTextUtils = mTextUtils.get();
        object.mIntentFilterFactory = mIntentFilterFactory.get();
        object.mWindowManager = mWindowManager.get();
        object.mPackageManager = mPackageManager.get();
        object.mBuild = mBuild.get();
        object.jsonStore = jsonStore.get();
        object.mLooperUtils = mLooperUtils.get();
        object.mNotificationManager = mNotificationManager.get();
        object.mUserManager = mUserManager.get();
        object.mLocalContentsTaskFactory = mLocalContentsTaskFactory.get();
        object.mThreadUtils = mThreadUtils.get();
        // ThreadFactory is resolved here, once per injection. Any threads it creates come from
        // later calls SyncDrive makes on it, not from this assignment.
        object.threadFactory = threadFactory.get();
        object.mNotificationFactory = mNotificationFactory.get();
        object.mPendingIntentFactory = mPendingIntentFactory.get();
        object.mIntentFactory = mIntentFactory.get();
        object.mSystemUtils = mSystemUtils.get();
        object.mAcraHttpSender = mAcraHttpSender.get();
        object.permissionManager = permissionManager.get();
        object.mStoriesDataBase = mStoriesDataBase.get();
        object.mBundleFactory = mBundleFactory.get();
        object.notificationBuilderFactory = notificationBuilderFactory.get();
        object.storyManager = storyManager.get();
        object.mAcra = mAcra.get();
        object.mAcraUtils = mAcraUtils.get();
        object.idleStateMonitor = idleStateMonitor.get();
        object.mReflectionUtils = mReflectionUtils.get();
        // The TimerManager from the plain key goes into mStoriesTimer; the assignment uses only
        // the field name, so the graph's single unqualified TimerManager is the one stored.
        object.mStoriesTimer = mStoriesTimer.get();
        object.mStoryPreferences = mStoryPreferences.get();
        object.mStoryStore = mStoryStore.get();
        object.storyVistorUtil = storyVistorUtil.get();
        object.mAppLaunchEventHelper = mAppLaunchEventHelper.get();
        object.mClientLoggingUtils = mClientLoggingUtils.get();
        object.mSyncState = mSyncState.get();
        object.mTokenFormatMigrationFactory = mTokenFormatMigrationFactory.get();
        object.mVaultSyncManager = mVaultSyncManager.get();
        object.localBroadcastManager = localBroadcastManager.get();
        object.alarmManager = alarmManager.get();
        object.intentsBuilder = intentsBuilder.get();
        object.alarmSchedulerUtil = alarmSchedulerUtil.get();
        object.castController = castController.get();
        object.authenticationStorage = authenticationStorage.get();
        object.analyticsMediaFavorite = analyticsMediaFavorite.get();
        object.eligibilityUtils = eligibilityUtils.get();
        object.bitMapUtils = bitMapUtils.get();
        // This is the last of SyncDrive's own fields; every SyncDrive field is assigned before
        // control moves on to the superclass.
        object.storageUpgradeNotificationUtil = storageUpgradeNotificationUtil.get();
        // The superclass fields are injected after SyncDrive's own, through the
        // InjectedApplicationImpl members binding linked in attach. Without this call, any
        // injectable fields declared on InjectedApplicationImpl would stay unset on the same
        // object.
        supertype.injectMembers(object);
    }

}
