/*
 * Dagger module that builds the application's object graph from one Application instance. It
 * supplies Android system services and resources, casts the Application to the listener interfaces
 * it implements, binds interfaces to their implementations, and hand-builds objects such as HTTP
 * clients, executors and per-message-type stores. Bindings marked @Singleton are created once per
 * component; unmarked ones run their method on every injection, which matters for Calendar,
 * Handler, UriMatcher, ContentValues and the page sizes. Each service area (atp, mm, osg, dv, cs)
 * has an Android Platform built from its configuration, wrapped in an AtpPlatform that the area's
 * operation factory receives. Message sync combines call, SMS and MMS stores, database helpers and
 * page sizes into MessageTypeParameters, gathered into one map keyed by MessageType.
 */
package com.bridato.syncdrive.android.ui.application;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.storage.StorageManager;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.torsavio.android.sync.rpc.ISyncManager;
import com.torsavio.android.sync.service.impl.SyncManagerImpl;
import com.torsavio.syncml.sdk.utils.Encryption;
import com.google.gson.Gson;
import com.jakewharton.retrofit.Ok3Client;
import com.motorola.android.storage.MotoEnvironment;
import com.bridato.lcc.atp.ATPOperationFactory;
import com.bridato.lcc.cs.CSOperationFactory;
import com.bridato.lcc.dv.DVOperationFactory;
import com.bridato.lcc.mm.MMOperationFactory;
import com.bridato.lcc.osg.OSGOperationFactory;
import com.bridato.lcc.platform.Platform;
import com.bridato.lcc.platform.android.AndroidPlatformFactory;
import com.bridato.syncdrive.android.model.IntentStrings;
import com.bridato.syncdrive.android.model.analytics.AnalyticsImpl;
import com.bridato.syncdrive.android.model.analytics.AnalyticsInvocationHandler;
import com.bridato.syncdrive.android.model.application.ErrorListener;
import com.bridato.syncdrive.android.model.application.HuxRetryHelper;
import com.bridato.syncdrive.android.model.application.LcidChangeListener;
import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.application.SyncListener;
import com.bridato.syncdrive.android.model.atp.AtpConfiguration;
import com.bridato.syncdrive.android.model.atp.AtpPlatform;
import com.bridato.syncdrive.android.model.auth.AuthenticationListener;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.auth.atp.ATPAuthenticationManagerImpl;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.model.configuration.DeviceProperties;
import com.bridato.syncdrive.android.model.configuration.DevicePropertiesImpl;
import com.bridato.syncdrive.android.model.configuration.ExcludePathsHelper;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageMotorola;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageOther;
import com.bridato.syncdrive.android.model.cs.CsConfiguration;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFolderManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RepositoryManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.UsageManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.RemoteFileManagerImplFactory;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.RemoteFolderManagerImpl;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.RepositoryManagerImpl;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.SearchManagerImpl;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.UsageManagerImpl;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistDefinitionManager;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistManager;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.RemoteFolderManagerEx;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.impl.PlaylistDefinitionManagerImpl;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.impl.PlaylistManagerImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.LocalDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.SavedStoryEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.UserEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.LocalDataEndPointImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.RemoteDataEndPointImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.SavedStoryEndPointImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.UserEndPointImpl;
import com.bridato.syncdrive.android.model.datalayer.store.LocalFileManager;
import com.bridato.syncdrive.android.model.datalayer.store.LocalFileManagerImpl;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPointImpl;
import com.bridato.syncdrive.android.model.flashbacks.dataStore.FlashBacksStore;
import com.bridato.syncdrive.android.model.flashbacks.dataStore.FlashBacksStoreImpl;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionFactoryImpl;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDocumentsBrowser;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDocumentsBrowserImpl;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDocumentsHandler;
import com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.model.manager.FileCacheManager;
import com.bridato.syncdrive.android.model.manager.FileCacheManagerImpl;
import com.bridato.syncdrive.android.model.manager.ListCacheManager;
import com.bridato.syncdrive.android.model.manager.ListCacheManagerImpl;
import com.bridato.syncdrive.android.model.mappers.QueryMapper;
import com.bridato.syncdrive.android.model.mappers.QueryMapperImpl;
import com.bridato.syncdrive.android.model.mm.MmConfiguration;
import com.bridato.syncdrive.android.model.nab.utils.JsonStore;
import com.bridato.syncdrive.android.model.nab.utils.JsonStoreImpl;
import com.bridato.syncdrive.android.model.nab.utils.NabContactsUtil;
import com.bridato.syncdrive.android.model.nab.utils.NabContactsUtilImpl;
import com.bridato.syncdrive.android.model.osg.OsgConfiguration;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.permission.PermissionRequestFactory;
import com.bridato.syncdrive.android.model.stories.StoryMediaItemProvider;
import com.bridato.syncdrive.android.model.stories.dataStore.StoryStore;
import com.bridato.syncdrive.android.model.stories.dataStore.StoryStoreImpl;
import com.bridato.syncdrive.android.model.stories.utils.StoryPreferences;
import com.bridato.syncdrive.android.model.stories.utils.StoryPreferencesImpl;
import com.bridato.syncdrive.android.model.thumbnails.DownloaderImpl;
import com.bridato.syncdrive.android.model.thumbnails.DownloadersImpl;
import com.bridato.syncdrive.android.model.thumbnails.LocalFileCache;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl;
import com.bridato.syncdrive.android.model.transport.OkHttp.CloudSocketFactory;
import com.bridato.syncdrive.android.model.transport.OkHttp.CloudTransport;
import com.bridato.syncdrive.android.model.transport.OkHttp.Transport;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.CustomFileInputStreamFactory;
import com.bridato.syncdrive.android.model.util.CustomFileInputStreamFactoryImpl;
import com.bridato.syncdrive.android.model.util.FileInputStreamFactory;
import com.bridato.syncdrive.android.model.util.FileInputStreamFactoryImpl;
import com.bridato.syncdrive.android.model.util.FileOutputStreamFactory;
import com.bridato.syncdrive.android.model.util.FileOutputStreamFactoryImpl;
import com.bridato.syncdrive.android.model.util.FilePathHashtableHandler;
import com.bridato.syncdrive.android.model.util.LogImpl;
import com.bridato.syncdrive.android.model.util.MessageLooperThread;
import com.bridato.syncdrive.android.model.util.ObjectInputStreamFactory;
import com.bridato.syncdrive.android.model.util.ObjectInputStreamFactoryImpl;
import com.bridato.syncdrive.android.model.util.ObjectOutputStreamFactory;
import com.bridato.syncdrive.android.model.util.ObjectOutputStreamFactoryImpl;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.RandomAccessFileFactory;
import com.bridato.syncdrive.android.model.util.RandomAccessFileFactoryImpl;
import com.bridato.syncdrive.android.model.util.TypeRecognizationUtils;
import com.bridato.syncdrive.android.model.util.cipher.DataEncryption;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.dv.DvConfiguration;
import com.bridato.syncdrive.android.model.util.sync.dv.RemoteFileManagerSyncImpl;
import com.bridato.syncdrive.android.model.util.sync.dv.RemoteFolderManagerExSyncImpl;
import com.bridato.syncdrive.android.model.util.sync.dv.RemoteFolderManagerSyncImpl;
import com.bridato.syncdrive.android.model.util.sync.dv.RepositoryManagerSyncImpl;
import com.bridato.syncdrive.android.model.util.sync.dv.SearchManagerSyncImpl;
import com.bridato.syncdrive.android.model.util.sync.mm.MMCountHandler;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageManager;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageManagerImpl;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageStateDatabaseHelper;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageStateStore;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageStateStoreImpl;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageType;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageTypeParameters;
import com.bridato.syncdrive.android.model.util.sync.mm.MmSyncValueMigrationListener;
import com.bridato.syncdrive.android.model.util.sync.mm.Network;
import com.bridato.syncdrive.android.model.util.sync.mm.NetworkImpl;
import com.bridato.syncdrive.android.model.util.sync.mm.ServerMessageStore;
import com.bridato.syncdrive.android.model.util.sync.mm.ServerMessageStoreImpl;
import com.bridato.syncdrive.android.model.util.sync.mm.call.CallClientMessageStore;
import com.bridato.syncdrive.android.model.util.sync.mm.mms.MmsClientMessageStore;
import com.bridato.syncdrive.android.model.util.sync.mm.sms.SmsClientMessageStore;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor;
import com.bridato.syncdrive.android.model.visitor.StoryVisitor;
import com.bridato.syncdrive.android.model.workers.FileController;
import com.bridato.syncdrive.android.model.workers.FileControllerImpl;
import com.bridato.syncdrive.android.model.workers.FileDownloadController;
import com.bridato.syncdrive.android.model.workers.FileDownloadControllerImpl;
import com.bridato.syncdrive.android.ui.IntentStringsImpl;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.ShareListPagingMechanismFactory;
import com.bridato.syncdrive.android.ui.adapters.ShareListPagingMechanismFactoryImpl;
import com.bridato.syncdrive.android.ui.adapters.ShareResourceListPagingMechanismFactory;
import com.bridato.syncdrive.android.ui.adapters.ShareResourceListPagingMechanismFactoryImpl;
import com.bridato.syncdrive.android.ui.adapters.ShareSlidesViewAdapterFactory;
import com.bridato.syncdrive.android.ui.adapters.ShareSlidesViewAdapterFactoryImpl;
import com.bridato.syncdrive.android.ui.adapters.SlidesViewAdapterFactory;
import com.bridato.syncdrive.android.ui.adapters.SlidesViewAdapterFactoryImpl;
import com.bridato.syncdrive.android.ui.adapters.StoryDescriptionItemAdapterFactory;
import com.bridato.syncdrive.android.ui.adapters.StoryDescriptionItemAdapterFactoryImpl;
import com.bridato.syncdrive.android.ui.adapters.StoryListPagingMechanismFactory;
import com.bridato.syncdrive.android.ui.adapters.StoryListPagingMechanismFactoryImpl;
import com.bridato.syncdrive.android.ui.cast.object.CastObjectFactory;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.RestoreTask;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionVisitorImpl;
import com.bridato.syncdrive.android.ui.description.visitor.ShareVisitorImpl;
import com.bridato.syncdrive.android.ui.description.visitor.StoryVisitorImpl;
import com.bridato.syncdrive.android.ui.description.visitor.util.PicassoDownloader;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers.RestoreTaskListenerImpl;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.nativeintegration.IntentActivityManagerImpl;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.altarel.realtimes.Curator;
import com.altarel.realtimes.MediaItemProvider;
import com.altarel.realtimes.StoryBuilder;
import com.squareup.picasso.Picasso;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.tos.TermsOfServicesManager;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.IntentFilterFactory;
import com.minonia.mockable.android.os.Environment;
import com.minonia.mockable.android.os.HandlerFactory;
import com.minonia.mockable.android.support.v4.app.ActivityCompat;
import com.minonia.mockable.android.support.v4.content.ContextCompat;
import com.pelvatix.smartview.controller.BaseController;

import dagger.Provides;

import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import okhttp3.Cache;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit.RestAdapter;

@dagger.Module
public class SyncDriveModule {

    /**
     * The one Application every context-based binding comes from. Many provider methods call
     * getSystemService, getString or getSharedPreferences on it directly instead of taking an
     * injected Context.
     */
    private final Application application;

    ThumbnailCacheManager thumbnailCacheManager;

    /**
     * The module keeps only the Application and creates nothing here. Every binding is built
     * lazily when Dagger first asks for it.
     */
    public SyncDriveModule(Application application){
        this.application = application;
    }

    /**
     * Exposes the Application as the graph's Context. Any class that injects Context therefore
     * gets the application context, not an Activity, and keeping a reference to it does not hold
     * on to a screen.
     */
    @Provides @Singleton
    Context provideContext() {
        return this.application;
    }

    @Provides @Singleton
    AssetManager provideAssetManager() {
        return this.application.getAssets();
    }

    /**
     * The Application itself is bound as the ErrorListener. The cast has a precondition: the
     * Application passed to the constructor must implement ErrorListener, or the first injection
     * throws ClassCastException. The same rule holds for the casts to SyncListener,
     * HuxRetryHelper, MmSyncValueMigrationListener, NotificationCreator, LcidChangeListener and
     * AuthenticationListener below.
     */
    @Provides @Singleton
    ErrorListener provideErrorListener() {
        return (ErrorListener) this.application;
    }

    @Provides @Singleton
    SyncListener provideSyncListener() {
        return (SyncListener) this.application;
    }

    @Provides @Singleton
    HuxRetryHelper provideHuxRetryHelper() {
        return (HuxRetryHelper) this.application;
    }

    @Provides @Singleton
    MmSyncValueMigrationListener provideMmSyncValueMigrationListener() {
        return (MmSyncValueMigrationListener) this.application;
    }

    @Provides @Singleton
    NotificationCreator provideNotificationCreator() {
        return (NotificationCreator) this.application;
    }

    @Provides @Singleton
    LcidChangeListener provideLcidChangeListener() {
        return (LcidChangeListener) this.application;
    }

    @Provides @Singleton
    AuthenticationListener provideAuthenticationListener() {
        return (AuthenticationListener) this.application;
    }

    @Provides @Singleton
    Resources provideResources(){
        return this.application.getResources();
    }

    @Provides  @Singleton
    PackageManager providePackageManager(){
        return this.application.getPackageManager();
    }

    /**
     * One shared Environment wrapper for the graph. Classes that take it, such as
     * HandsetStorageMotorola, receive this instance instead of calling the static Android
     * Environment API.
     */
    @Provides @Singleton
    Environment provideEnvironment(){
        return new Environment();
    }

    /**
     * Takes the Configuration from the singleton Resources once and keeps it. Injected
     * Configuration objects are that snapshot, not a fresh lookup after a configuration change.
     */
    @Provides @Singleton
    Configuration provideConfiguration(Resources resources){
        return resources.getConfiguration();
    }

    /**
     * Unscoped, so it runs on each injection. It still reads from the singleton Configuration, so
     * every caller gets the screenLayout bit field captured when that Configuration was first
     * provided.
     */
    @Provides @Named("screenLayout") int provideScreenLayout(Configuration configuration){
        return (configuration).screenLayout;
    }

    /**
     * Each system-service provider casts the result of getSystemService for its Context constant,
     * called on the Application. As singletons, each service is looked up once and shared by every
     * consumer.
     */
    @Provides @Singleton
    ConnectivityManager provideConnectivityManager() {
        return (ConnectivityManager) this.application.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Provides @Singleton
    TelephonyManager provideTelephonyManager() {
        return (TelephonyManager) this.application.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Provides @Singleton
    AudioManager provideAudioManager() {
        return (AudioManager) this.application.getSystemService(Context.AUDIO_SERVICE);
    }

    @Provides @Singleton
    PowerManager providePowerManager() {
        return (PowerManager) this.application.getSystemService(Context.POWER_SERVICE);
    }

    @Provides @Singleton
    WifiManager provideWifiManager() {
        return (WifiManager) this.application.getSystemService(Context.WIFI_SERVICE);
    }

    @Provides @Singleton
    AlarmManager provideAlarmManager() {
        return (AlarmManager) this.application.getSystemService(Context.ALARM_SERVICE);
    }

    @Provides @Singleton
    NotificationManager provideNotificationManager() {
        return (NotificationManager) this.application.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Provides @Singleton
    StorageManager provideStorageManager() {
        return (StorageManager) this.application.getSystemService(Context.STORAGE_SERVICE);
    }

    @Provides @Singleton
    LayoutInflater provideLayoutInflater() {
        return (LayoutInflater) this.application.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Provides @Singleton
    InputMethodManager provideInputMethodManager() {
        return (InputMethodManager) this.application.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Provides @Singleton
    SearchManager provideSearchManager() {
        return (SearchManager) this.application.getSystemService(Context.SEARCH_SERVICE);
    }

    @Provides @Singleton
    ActivityManager provideActivityManager() {
        return (ActivityManager) this.application.getSystemService(Context.ACTIVITY_SERVICE);
    }

    @Provides @Singleton
    AccountManager provideAccountManager() {
        return (AccountManager) this.application.getSystemService(Context.ACCOUNT_SERVICE);
    }

    @Provides @Singleton
    ClipboardManager provideClipboardManager() {
        return (ClipboardManager) this.application.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * The ContentResolver comes from the Application. Queries made through it are not tied to any
     * Activity's lifetime.
     */
    @Provides @Singleton
    ContentResolver provideContentResolver() {
        return this.application.getContentResolver();
    }

    /**
     * Built by hand because MMCountHandler takes both the SharedPreferences inside
     * PreferencesEndPointImpl and the endpoint itself. The parameter is the concrete
     * PreferencesEndPointImpl rather than the PreferencesEndPoint interface, so both arguments
     * come from the same implementation Dagger creates.
     */
    @Provides @Singleton
    MMCountHandler provideMMCountHandler(MmSyncValueMigrationListener listener, Log log, ServerMessageStore store, PreferencesEndPointImpl preferencesEndPointImpl){
        return new MMCountHandler(listener, log, store, preferencesEndPointImpl.getPreferences(), preferencesEndPointImpl);
    }

    /**
     * Binds the browser interface to its implementation. LocalDocumentsHandler just below receives
     * this object as its populator argument.
     */
    @Provides @Singleton
    LocalDocumentsBrowser provideLocalDocumentsBrowser(final LocalDocumentsBrowserImpl localDocumentsBrowserImpl){
        return localDocumentsBrowserImpl;
    }

    /**
     * Constructed by hand from the logger, the LocalDocumentsBrowser binding, the LocalFileCache
     * and the Context. It is a singleton, so providesLocalMediaScanner and any other consumer
     * share one handler.
     */
    @Provides @Singleton
    LocalDocumentsHandler provideLocalDocumentsHandler(Log logger, LocalDocumentsBrowser populator, LocalFileCache localFileCache, Context context){
        return new LocalDocumentsHandler(logger, populator, localFileCache, context);
    }

    @Provides @Singleton
    Log provideLog(final LogImpl logImpl){
        return logImpl;
    }

    @Provides @Singleton
    PreferencesEndPoint providePreferencesEndPoint(final PreferencesEndPointImpl preferencesEndPointImpl) {
        return preferencesEndPointImpl;
    }

    @Provides @Singleton
    ListCacheManager provideListCacheManager(final ListCacheManagerImpl listCacheManagerImpl){
        return listCacheManagerImpl;
    }

    /**
     * Returns the cache manager at once and builds the preview cache on a separate thread from the
     * injected ThreadFactory. Consumers may receive the manager before buildPreviewCache has
     * finished. Because the binding is a singleton, this background build starts once per
     * component, when FileCacheManager is first injected.
     */
    @Provides @Singleton
    FileCacheManager provideFileCacheManager(final ThreadFactory threadFactory, final FileCacheManagerImpl cacheManager){
        Thread thread = threadFactory.newThread(new Runnable() {
            @Override
            public void run() {
                cacheManager.buildPreviewCache();
            }
        });
        thread.start();
        return cacheManager;
    }

    @Provides @Singleton
    DeviceProperties provideDeviceProperties(final DevicePropertiesImpl devicePropertiesImpl) {
        return devicePropertiesImpl;
    }
    
    /**
     * The "atp" Platform wraps the Android platform named "atpAndroid" in an AtpPlatform, along
     * with the logger and client info. The ATP operation factory takes this wrapped form. The mm,
     * osg, dv and cs pairs below follow the same pattern.
     */
    @Provides @Singleton @Named("atp")
    Platform provideAtpPlatform(@Named("atpAndroid") Platform platform, Log logger, Client clientInfo){
        return new AtpPlatform(platform, logger, clientInfo);
    }

    /**
     * Builds the Android platform from the Configuration qualified "atp". The qualifier "atp"
     * appears on both a Platform and a Configuration binding; Dagger treats them as separate keys
     * because their types differ.
     */
    @Provides @Singleton @Named("atpAndroid")
    Platform provideAtpAndroidPlatform(@Named("atp") com.bridato.lcc.platform.Configuration configuration){
        return AndroidPlatformFactory.createPlatform(application, configuration);
    }

    /**
     * Publishes AtpConfiguration as the library's platform Configuration under "atp".
     * provideAtpAndroidPlatform and provideAtpOperationFactory both receive this same object.
     */
    @Provides @Singleton @Named("atp")
    com.bridato.lcc.platform.Configuration provideAtpConfiguration(AtpConfiguration configuration) {
        return configuration;
    }

    @Provides @Singleton
    LocalDataEndPoint provideLocalDataEndPoint(LocalDataEndPointImpl localDataEndPointImpl) {
        return localDataEndPointImpl;
    }

    /**
     * Strings are read once from resources. Being singletons, they do not follow a later locale
     * change while the component lives.
     */
    @Provides @Singleton @Named("applicationDebugFile")
    String provideApplicationDebugFile() {
        return this.application.getString(R.string.application_debug_file);
    }

    @Provides @Singleton @Named("applicationLabel")
    String provideApplicationLabel() {
        return this.application.getString(R.string.application_label);
    }

    /**
     * Unscoped, so each injection receives whatever instance the UserEndPointImpl binding
     * supplies, not one instance cached by this module.
     */
    @Provides
    UserEndPoint provideUserEndPoint(final UserEndPointImpl userEndPointImpl) {
        return userEndPointImpl;
    }

    @Provides @Singleton
    AuthenticationManager provideAuthenticationManager(final ATPAuthenticationManagerImpl authenticationManagerImpl){
        return authenticationManagerImpl;
    }

    /**
     * Calendar.getInstance runs on every injection, so each consumer gets a calendar set to the
     * current time in the default time zone and locale at the moment it is injected.
     */
    @Provides
    Calendar provideCalendar(){
        return Calendar.getInstance();
    }

    @Provides @Singleton
    FileController provideFileController(FileControllerImpl fileControllerImpl){
        return fileControllerImpl;
    }

    @Provides @Singleton
    MessageManager provideMessageManager(MessageManagerImpl messageManagerImpl){
        return messageManagerImpl;
    }

    @Provides @Singleton
    QueryMapper provideQueryMapper(QueryMapperImpl queryMapper){
        return queryMapper;
    }

    @Provides @Singleton
    ServerMessageStore provideServerMessageStore(ServerMessageStoreImpl serverMessageStore){
        return serverMessageStore;
    }

    @Provides
    @Singleton
    Network provideNetwork(NetworkImpl networkImpl){
        return networkImpl;
    }

    @Provides
    @Singleton
    UsageManager provideUsageManager(UsageManagerImpl usageManager){
        return usageManager;
    }

    /**
     * Unscoped binding for the local file manager. Each consumer may receive its own
     * LocalFileManagerImpl instance.
     */
    @Provides
    LocalFileManager provideLocalFileManager(LocalFileManagerImpl localFileManager){
        return localFileManager;
    }

    // MM
    @Provides @Singleton @Named("mm")
    Platform provideMmPlatform(@Named("mmAndroid") Platform platform, Log logger, Client clientInfo){
        return new AtpPlatform(platform, logger, clientInfo);
    }

    @Provides @Singleton @Named("mmAndroid")
    Platform provideMmAndroidPlatform(MmConfiguration configuration){
        return AndroidPlatformFactory.createPlatform(application, configuration);
    }

    /**
     * Private SharedPreferences file named "messageManager", kept separate from the "ch_prefs" and
     * "analytics" files bound below.
     */
    @Provides @Singleton @Named("mm")
    SharedPreferences provideMessageManagerSharedPreferences() {
        return this.application.getSharedPreferences("messageManager",
                                                      Context.MODE_PRIVATE);
    }

    /**
     * Gathers the three per-type parameter sets into one map keyed by MessageType, so a consumer
     * can look up the stores and page sizes for a type. For example, MessageType.SMS maps to the
     * "sms" parameters, which hold SmsClientMessageStore and the "sms" MessageStateStore.
     */
    @Provides @Singleton
    Map<com.bridato.syncdrive.android.model.util.sync.mm.MessageType, MessageTypeParameters> provideMessageTypeParametersMap(@Named("call")MessageTypeParameters callMessageTypeParameters, @Named("sms")MessageTypeParameters smsMessageTypeParameters,
                                                                                                                                                                                @Named("mms")MessageTypeParameters mmsMessageTypeParameters){

        // The map is filled in an instance initializer of an anonymous HashMap subclass. It holds
        // exactly three entries, one for each of CALL, SMS and MMS.
        return new HashMap<com.bridato.syncdrive.android.model.util.sync.mm.MessageType, MessageTypeParameters>(){{
            put(com.bridato.syncdrive.android.model.util.sync.mm.MessageType.CALL, callMessageTypeParameters);
            put(com.bridato.syncdrive.android.model.util.sync.mm.MessageType.SMS, smsMessageTypeParameters);
            put(com.bridato.syncdrive.android.model.util.sync.mm.MessageType.MMS, mmsMessageTypeParameters);
        }};
    }

    /**
     * Page sizes are passed as Provider<Integer> rather than Integer. The page-size bindings are
     * unscoped, so each get() calls ApiConfigManager again, and the singleton
     * MessageTypeParameters sees the current configured value instead of the one read at creation.
     */
    @Provides @Singleton @Named("mms")
    MessageTypeParameters provideMmsMessageTypeParameters(final MmsClientMessageStore mmsClientMessageStore, final @Named("mms")MessageStateStore mmsMessageStateStore, @Named("mmsDelete") Provider<Integer> deletePageSize,  @Named("mmsImport") Provider<Integer> importPageSize){
        return new MessageTypeParameters(mmsClientMessageStore, mmsMessageStateStore, deletePageSize, importPageSize);
    }

    /**
     * Unscoped page sizes. Each of the six bindings (delete and import for mms, sms and call)
     * re-reads its ApiConfigManager getter every time it is requested.
     */
    @Provides @Named("mmsDelete")
    Integer provideMmsDeletePageSize(final ApiConfigManager apiConfigManager){
        return apiConfigManager.getMmsDeletePageSize();
    }

    @Provides @Named("mmsImport")
    Integer provideMmsImportPageSize(final ApiConfigManager apiConfigManager){
        return apiConfigManager.getMmsImportPageSize();
    }

    @Provides @Named("smsDelete")
    Integer provideSmsDeletePageSize(final ApiConfigManager apiConfigManager){
        return apiConfigManager.getSmsDeletePageSize();
    }

    @Provides @Named("smsImport")
    Integer provideSmsImportPageSize(final ApiConfigManager apiConfigManager){
        return apiConfigManager.getSmsImportPageSize();
    }

    @Provides @Named("callDelete")
    Integer provideCallDeletePageSize(final ApiConfigManager apiConfigManager){
        return apiConfigManager.getCallDeletePageSize();
    }

    @Provides @Named("callImport")
    Integer provideCallImportPageSize(final ApiConfigManager apiConfigManager){
        return apiConfigManager.getCallImportPageSize();
    }

    @Provides @Singleton @Named("sms")
    MessageTypeParameters provideSmsMessageTypeParameters(final SmsClientMessageStore smsClientMessageStore, final @Named("sms")MessageStateStore smsMessageStateStore, @Named("smsDelete") Provider<Integer> deletePageSize,  @Named("smsImport") Provider<Integer> importPageSize){
        return new MessageTypeParameters(smsClientMessageStore, smsMessageStateStore, deletePageSize, importPageSize);
    }

    @Provides @Singleton @Named("call")
    MessageTypeParameters provideCallMessageTypeParameters(final CallClientMessageStore callClientMessageStore, final @Named("call")MessageStateStore callMessageStateStore, @Named("callDelete") Provider<Integer> deletePageSize,  @Named("callImport") Provider<Integer> importPageSize){
        return new MessageTypeParameters(callClientMessageStore, callMessageStateStore, deletePageSize, importPageSize);
    }

    /**
     * One MessageStateStoreImpl per message type, each built on that type's own database helper.
     * The three store bindings differ only in qualifier. Each takes a Provider<ContentValues>, so
     * every get() yields a new ContentValues from provideContentValues.
     */
    @Provides @Singleton @Named("call")
    MessageStateStore provideCallMessageStateStore(Log log, @Named("call")MessageStateDatabaseHelper databaseHelper, ApiConfigManager apiConfigManager, Provider<ContentValues> contentValuesFactory ){
        return new MessageStateStoreImpl(log, databaseHelper, apiConfigManager, contentValuesFactory);
    }

    @Provides @Singleton @Named("sms")
    MessageStateStore provideSmsMessageStateStore(Log log, @Named("sms")MessageStateDatabaseHelper databaseHelper, ApiConfigManager apiConfigManager, Provider<ContentValues> contentValuesFactory ){
        return new MessageStateStoreImpl(log, databaseHelper, apiConfigManager, contentValuesFactory);
    }

    @Provides @Singleton @Named("mms")
    MessageStateStore provideMmsMessageStateStore(Log log, @Named("mms")MessageStateDatabaseHelper databaseHelper, ApiConfigManager apiConfigManager, Provider<ContentValues> contentValuesFactory ){
        return new MessageStateStoreImpl(log, databaseHelper, apiConfigManager, contentValuesFactory);
    }

    /**
     * Each helper is created with the Application and a type name, "call", "sms" or "mms", so the
     * three types get distinct helpers. These bindings are unscoped; the shown consumers are the
     * singleton MessageStateStore bindings, each of which asks once.
     */
    @Provides @Named("call")
    MessageStateDatabaseHelper provideCallMessageStateDatabaseHelper(){
        return new MessageStateDatabaseHelper(this.application, "call");
    }

    @Provides @Named("sms")
    MessageStateDatabaseHelper provideSmsMessageStateDatabaseHelper(){
        return new MessageStateDatabaseHelper(this.application, "sms");
    }

    @Provides @Named("mms")
    MessageStateDatabaseHelper provideMmsMessageStateDatabaseHelper(){
        return new MessageStateDatabaseHelper(this.application, "mms");
    }

    /**
     * The "non-sync" RemoteFileManager comes from the factory on each injection, since the binding
     * is unscoped, while the "sync" variant binds RemoteFileManagerSyncImpl directly. Consumers
     * choose between them by qualifier.
     */
    @Provides @Named("non-sync")
    RemoteFileManager provideRemoteFileManager(RemoteFileManagerImplFactory remoteFileManagerImplFactory) {
        return remoteFileManagerImplFactory.createRemoteFileManager(null, true);
    }

    @Provides @Named("sync")
    RemoteFileManager provideRemoteFileManager(RemoteFileManagerSyncImpl remoteFileManager) {
        return remoteFileManager;
    }

    // OSG
    @Provides @Singleton @Named("osg")
    Platform provideOsgPlatform(@Named("osgAndroid") Platform platform, Log logger, Client clientInfo){
        return new AtpPlatform(platform, logger, clientInfo);
    }

    @Provides @Singleton @Named("osgAndroid")
    Platform provideOsgAndroidPlatform(OsgConfiguration configuration){
        return AndroidPlatformFactory.createPlatform(application, configuration);
    }

    @Provides @Singleton
    PlaylistManager providePlaylistManager(PlaylistManagerImpl playlistManager){
        return playlistManager;
    }

    @Provides @Singleton
    ThumbnailCacheManager.Downloader provideDownloader(DownloaderImpl downloader) {
        return downloader;
    }

    /**
     * Unscoped, so each injection receives whatever instance the RemoteDataEndPointImpl binding
     * supplies.
     */
    @Provides
    RemoteDataEndPoint provideRemoteDataEndPoint(RemoteDataEndPointImpl remoteDataEndPointImpl) { return remoteDataEndPointImpl; }

    /**
     * The upload listener is the singleton LocalMediaScanner, so upload events reach the same
     * scanner instance that other classes inject.
     */
    @Provides @Singleton
    UploadQueue.OnMediaUploadListener provideMediaUploadListener(LocalMediaScanner localMediaScanner){
        return localMediaScanner;
    }


    /**
     * Built by hand because LocalMediaScanner takes seventeen collaborators. UploadQueue arrives
     * as a Provider, so the queue is only resolved when the scanner calls get(), not while the
     * scanner itself is being built.
     */
    @Provides @Singleton
    LocalMediaScanner providesLocalMediaScanner(Context context, ApiConfigManager apiConfigManager, FilePathHashtableHandler filePathHashtableHandler, ExcludePathsHelper excludePathsHelper,
                                                LocalFileCache localFileCacheManager, Storage storage, LocalDescriptionFactory localDescriptionFactory, LocalDescriptionHelper localDescriptionHelper,
                                                Log logger, TypeRecognizationUtils typeRecognizationUtils, PreferenceManager preferenceManager, Provider<UploadQueue> uploadQueueProvider,
                                                LocalDocumentsHandler localDocumentsHandler, PermissionManager permissionManager, IntentFilterFactory intentFilterFactory,
                                                SyncConfigurationPrefHelper syncConfigurationPrefHelper, ThreadFactory threadFactory)
    {
        return new LocalMediaScanner(context, apiConfigManager, filePathHashtableHandler, excludePathsHelper, localFileCacheManager, storage, localDescriptionFactory, localDescriptionHelper,
                                     logger, typeRecognizationUtils, preferenceManager, uploadQueueProvider, localDocumentsHandler, permissionManager, intentFilterFactory, syncConfigurationPrefHelper, threadFactory);
    }

    @Provides @Singleton
    PlaylistDefinitionManager providePlaylistDefinitionManager(PlaylistDefinitionManagerImpl playlistDefinitionManager){
        return playlistDefinitionManager;
    }

    /**
     * Remote folder access comes in the same pair as files: "non-sync" binds
     * RemoteFolderManagerImpl and "sync" binds RemoteFolderManagerSyncImpl. Neither binding is
     * scoped.
     */
    @Provides @Named("non-sync")
    RemoteFolderManager provideRemoteFolderManager(com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.RemoteFolderManagerImpl remoteFolderManagerImpl) {
        return remoteFolderManagerImpl;
    }

    @Provides @Named("sync")
    RemoteFolderManager provideRemoteFolderManager(RemoteFolderManagerSyncImpl remoteFolderManager) {
        return remoteFolderManager;
    }

    @Provides @Singleton
    IntentActivityManager provideIntentActivityManager(IntentActivityManagerImpl intentHelper) {
        return intentHelper;
    }

    // DV
    @Provides @Named("dv")
    Platform provideDvPlatform(@Named("dvAndroid") Platform platform, Log logger, Client clientInfo){
        return new AtpPlatform(platform, logger, clientInfo);
    }

    @Provides @Named("dvAndroid")
    Platform provideDvAndroidPlatform(DvConfiguration configuration){
        return AndroidPlatformFactory.createPlatform(application, configuration);
    }

    /**
     * Unqualified SearchManager binds SearchManagerImpl, and "sync" binds SearchManagerSyncImpl.
     * RepositoryManager follows the same split. A consumer that omits the qualifier gets the
     * non-sync version.
     */
    @Provides
    com.bridato.syncdrive.android.model.datalayer.api.dv.user.SearchManager provideSearchManager(SearchManagerImpl searchManager) {
        return searchManager;
    }

    @Provides @Named("sync")
    com.bridato.syncdrive.android.model.datalayer.api.dv.user.SearchManager provideSearchManager(SearchManagerSyncImpl searchManager) {
        return searchManager;
    }

    @Provides @Named("sync")
    RemoteFolderManagerEx provideRemoteFolderManagerEx(RemoteFolderManagerExSyncImpl remoteFolderManagerEx) {
        return remoteFolderManagerEx;
    }

    @Provides
    RepositoryManager provideRepositoryManager(RepositoryManagerImpl repositoryManager) {
        return repositoryManager;
    }

    @Provides @Named("sync")
    RepositoryManager provideRepositoryManager(RepositoryManagerSyncImpl repositoryManager) {
        return repositoryManager;
    }
    
    @Provides
    FileDownloadController provideFileDownloadController(FileDownloadControllerImpl fileDownloadControllerImpl) {
        return fileDownloadControllerImpl;
    }

    /**
     * Loads MotoEnvironment by name through reflection, so the class is only touched when this
     * binding runs. Catching Throwable covers a missing class, a failed link or a failed
     * constructor; in every such case motoEnvironment stays null and is passed to
     * HandsetStorageMotorola as null. The binding is unscoped, so the lookup repeats on each
     * injection.
     */
    @Provides
    HandsetStorageMotorola provideHandsetStorageMotorola(Log log, HandsetStorageOther handsetStorageOther, Context context, Environment environment) {
        MotoEnvironment motoEnvironment = null;
        try {
            motoEnvironment = (MotoEnvironment) Class.forName("com.motorola.android.storage.MotoEnvironment").newInstance();
        } catch (Throwable e) {
            log.verboseFormat("SyncDriveModule", "motorola specific environment could not be loaded", e);
        }
        return new HandsetStorageMotorola(log, handsetStorageOther, context, environment, motoEnvironment);
    }

    @Provides
    DescriptionVisitor provideDescriptionVisitor(DescriptionVisitorImpl descriptionVisitor) {
        return  descriptionVisitor;
    }

    /**
     * Shared contacts utility; one NabContactsUtilImpl serves the whole graph.
     */
    @Provides @Singleton
    NabContactsUtil provideNabContactsUtil(NabContactsUtilImpl nabContactsUtil) {
        return  nabContactsUtil;
    }

    @Provides
    @Singleton
    ShareListPagingMechanismFactory provideShareListPagingMechanismFactory(ShareListPagingMechanismFactoryImpl impl) {
        return impl;
    }

    @Provides
    @Singleton
    ShareResourceListPagingMechanismFactory provideShareResourceListPagingMechanismFactory(ShareResourceListPagingMechanismFactoryImpl impl) {
        return impl;
    }

    @Provides
    @Singleton
    RestoreTask.RestoreTaskListener provideRestoreTaskListener(RestoreTaskListenerImpl restoreTaskListener) {
        return restoreTaskListener;
    }

    @Provides
    ShareVisitor provideShareVisitor(ShareVisitorImpl shareVisitor) {
        return shareVisitor;
    }

    @Provides
    @Singleton
    ShareSlidesViewAdapterFactory provideShareSlidesViewAdapterFactory(ShareSlidesViewAdapterFactoryImpl impl) {
        return impl;
    }

    @Provides
    @Singleton
    SlidesViewAdapterFactory provideSlidesViewAdapterFactory(SlidesViewAdapterFactoryImpl impl) {
        return impl;
    }

    /**
     * Stream and file factories are bound as singletons. Code that opens files goes through these
     * interfaces and shares one factory per kind.
     */
    @Provides
    @Singleton
    FileInputStreamFactory provideFileInputStreamFactory(FileInputStreamFactoryImpl factory) {
        return factory;
    }

    @Provides
    @Singleton
    FileOutputStreamFactory provideFileOutputStreamFactory(FileOutputStreamFactoryImpl factory) {
        return factory;
    }

    @Provides
    @Singleton
    RandomAccessFileFactory provideRandomAccessFileFactory(RandomAccessFileFactoryImpl factory) {
        return factory;
    }

    @Provides
    @Singleton
    CustomFileInputStreamFactory provideCustomFileInputStreamFactory(CustomFileInputStreamFactoryImpl factory) {
        return factory;
    }

    /**
     * DV operation factory built on the "dv" Platform and DvConfiguration. The last three
     * constructor arguments are passed as null. As a singleton it holds on to the one platform
     * created when it is first requested.
     */
    @Provides
    @Singleton
    DVOperationFactory provideDvOperationFactory(@Named("dv") Platform platform, DvConfiguration configuration) {
        return new DVOperationFactory(platform, configuration, null, null, null);
    }

    @Provides
    @Singleton
    OSGOperationFactory provideOsgOperationFactory(@Named("osg") Platform platform, OsgConfiguration configuration) {
        return new OSGOperationFactory(platform, configuration, null, null);
    }

    @Provides
    @Singleton
    MMOperationFactory provideMMmOperationFactory(@Named("mm") Platform platform, MmConfiguration configuration) {
        return new MMOperationFactory(platform, configuration, null, null);
    }

    /**
     * Uses the JDK default thread factory, whose threads are non-daemon and have normal priority.
     * FileCacheManager and LocalMediaScanner both take their threads from this shared factory.
     */
    @Provides
    @Singleton
    ThreadFactory provideThreadFactory(){
        return Executors.defaultThreadFactory();
    }

    /**
     * The ATP factory gets the wrapped "atp" Platform and the same "atp" Configuration object that
     * was used to build the inner Android platform.
     */
    @Provides
    @Singleton
    ATPOperationFactory provideAtpOperationFactory(@Named("atp") Platform platform, @Named("atp") com.bridato.lcc.platform.Configuration configuration) {
        return new ATPOperationFactory(platform, configuration);
    }

    @Provides @Singleton
    ObjectOutputStreamFactory provideObjectOutputStreamFactory(final ObjectOutputStreamFactoryImpl objectoutputstreamFactory){
        return objectoutputstreamFactory;
    }

    @Provides @Singleton
    ObjectInputStreamFactory provideObjectInputStreamFactory(final ObjectInputStreamFactoryImpl objectInputStreamFactoryImpl){
        return objectInputStreamFactoryImpl;
    }

    @Provides @Singleton
    LocalDescriptionFactory provideLocalDescriptionFactory(final LocalDescriptionFactoryImpl localDescriptionFactory){
        return localDescriptionFactory;
    }

    /**
     * A new UriMatcher per injection, with NO_MATCH as the root code. URIs one consumer adds are
     * not seen by another, and an unmatched URI returns NO_MATCH.
     */
    @Provides
    UriMatcher provideUriMatcher(){
        return new UriMatcher(android.content.UriMatcher.NO_MATCH);
    }

    /**
     * One MessageLooperThread for the graph, built with the shared logger. Its thread is not
     * started here.
     */
    @Provides @Singleton
    MessageLooperThread provideMessageLooperThread(final Log logger) {
        return new MessageLooperThread(logger);
    }

    /**
     * Returns the static default token from ApiConfigManager under "appenrichApiKey". The injected
     * instance is not used to compute it.
     */
    @Provides @Named("appenrichApiKey") String providesApiKey(ApiConfigManager apiConfigManager) {
        return ApiConfigManager.getDefaultToken();
    }

    @Provides @Singleton
    ThumbnailCacheManager.Downloaders provideDownloaders(DownloadersImpl downloaders) {
        return downloaders;
    }

    @Provides @Singleton
    IntentStrings provideIntentStrings(IntentStringsImpl intentStrings) {
        return intentStrings;
    }

    @Provides
    public ThumbnailCacheManager provideThumbnailCacheManager(ThumbnailCacheManager.Downloaders downloaders, Provider<ThumbnailCacheManager.Downloader> downloaderProvider,
                                                              Provider<ThumbnailCacheManagerImpl> thumbnailCacheManagerProvider) {
        if (thumbnailCacheManager == null) {
            downloaders.setDownloader("media_downloader", downloaderProvider.get());
            thumbnailCacheManager = thumbnailCacheManagerProvider.get();
        }
        return thumbnailCacheManager;
    }

    /**
     * Single-thread executor for analytics work. Tasks submitted to it run one at a time in
     * submission order on one background thread.
     */
    @Provides @Singleton @Named("analytics_executor")
    ExecutorService provideAnalyticsHandler() {
        return Executors.newSingleThreadExecutor();
    }

    /**
     * The concrete AnalyticsImpl is reachable only under "analytics-iml". Unqualified Analytics
     * resolves to the proxy below.
     */
    @Provides @Singleton @Named("analytics-iml") Analytics provideAnalyticsImplementation(AnalyticsImpl analytics) {
        return analytics;
    }

    @Provides
    @Named("analytics_config") String provideAnalyticsConfig() {
        return application.getString(R.string.analytics_config);
    }

    /**
     * Unqualified Analytics is a JDK dynamic proxy. Every call on the Analytics interface is
     * routed to AnalyticsInvocationHandler.invoke, which decides what happens with it. The proxy
     * is defined in this module's class loader.
     */
    @Provides
    @Singleton
    Analytics providesAnalytics(AnalyticsInvocationHandler analyticsInvocationHandler) {
        return (Analytics) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{Analytics.class},
                analyticsInvocationHandler);
    }

    /**
     * ContentValues and Bundle are unscoped, so every injection or Provider.get() returns a new,
     * empty container and callers never share mutable state.
     */
    @Provides
    ContentValues provideContentValues(){
        return new ContentValues();
    }

    @Provides
    Bundle provideBundle() {
        return new Bundle();
    }

    /**
     * The call log content URI from CallLog.Calls, exposed under "calls" so it can be injected and
     * replaced in tests.
     */
    @Provides @Singleton @Named("calls")
    Uri provideCallsContentUri() {
        return CallLog.Calls.CONTENT_URI;
    }

    /**
     * new Handler() binds to the Looper of the thread doing the injection. That thread must have a
     * prepared Looper or the constructor throws, and callbacks run on that thread.
     */
    @Provides
    Handler provideHandler() {
        return new Handler();
    }

    @Provides
    @Singleton
    JsonStore provideJsonStore(JsonStoreImpl jsonStoreImpl) {
        return jsonStoreImpl;
    }

    @Provides
    @Singleton
    WindowManager provideWindowManager() {
        return (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * A fresh, empty Properties object on each injection.
     */
    @Provides
    Properties provideProperties() {
        return new Properties();
    }

    /**
     * One FontUtil built on the application AssetManager, so fonts are loaded through a single
     * shared instance.
     */
    @Provides
    @Singleton
    FontUtil provideFontUtil(AssetManager assetManager) {
        return new FontUtil(assetManager);
    }

    /**
     * StoryBuilder and Curator are unscoped, so each injection creates a new one from the
     * application context.
     */
    @Provides
    StoryBuilder provideStoryBuilder(Context context){
        return new StoryBuilder(context);
    }

    @Provides @Singleton
    StoryStore provideStoryStore(StoryStoreImpl store) {
        return store;
    }

    @Provides @Singleton
    StoryPreferences provideStoryPreferences(StoryPreferencesImpl storyPreferences) {
        return storyPreferences;
    }

    @Provides
    Curator provideStoryCurator(Context context) {
        return new Curator(context);
    }

    @Provides
    MediaItemProvider provideMediaItemProvider(StoryMediaItemProvider impl) {
        return impl;
    }

    @Provides @Singleton
    StoryDescriptionItemAdapterFactory provideStoryDescriptionItemAdapterFactory(StoryDescriptionItemAdapterFactoryImpl factory) {
        return factory;
    }

    @Provides @Singleton
    StoryListPagingMechanismFactory provideStoryListPagingMechanismFactory(StoryListPagingMechanismFactoryImpl factory) {
        return factory;
    }

    @Provides
    StoryVisitor provideStoryVisitor(StoryVisitorImpl storyVisitor) {
        return storyVisitor;
    }

    /**
     * Unscoped, so each injection receives whatever instance the FlashBacksStoreImpl binding
     * supplies.
     */
    @Provides
    FlashBacksStore provideFlashBackStore(FlashBacksStoreImpl flashBacksStore) {
        return flashBacksStore;
    }

    @Provides @Singleton
    PermissionRequestFactory providesPermissionRequestFactory(Resources resources){
        return new PermissionRequestFactory(resources);
    }

    /**
     * PermissionManager is built from the sync preference helper, the request factory, the
     * ContextCompat and ActivityCompat wrappers, a HandlerFactory and the Context. The two compat
     * wrappers carry the Marshmallow flag read when they were created.
     */
    @Provides @Singleton
    PermissionManager providesPermissionManager(SyncConfigurationPrefHelper syncConfigurationPrefHelper, PermissionRequestFactory permissionRequestFactory, ContextCompat contextCompat, ActivityCompat activityCompat, HandlerFactory handlerFactory, Context context){
        return new PermissionManager(syncConfigurationPrefHelper, permissionRequestFactory, contextCompat, activityCompat, handlerFactory, context);
    }

    /**
     * SDK level of the device running the app, read from Build.VERSION.SDK_INT on each injection.
     */
    @Provides @Named("api-level")
    int providesApiLevel(){
        return Build.VERSION.SDK_INT;
    }

    /**
     * Reads targetSdkVersion from the app's own ApplicationInfo. If the package lookup throws
     * NameNotFoundException, the result is -1, so callers comparing against a version number see
     * it as lower than any real level.
     */
    @Provides @Named("targetSdkVersion")
    int providesTargetSdkVersion(Context context){
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            return applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * Unscoped, so NabUiUtils.getAccount is asked again on every injection, and callers see the
     * account at that moment, including whatever value getAccount returns when none is set.
     */
    @Provides @Named("backup-account")
    Account providesBackupAccount(NabUiUtils nabUiUtils){
        return nabUiUtils.getAccount();
    }

    // CS
    @Provides @Named("cs")
    Platform provideCsPlatform(@Named("csAndroid") Platform platform, Log logger, Client clientInfo){
        return new AtpPlatform(platform, logger, clientInfo);
    }

    @Provides @Named("csAndroid")
    Platform provideCsAndroidPlatform(CsConfiguration configuration){
        return AndroidPlatformFactory.createPlatform(application, configuration);
    }

    @Provides
    @Singleton
    public CSOperationFactory provideCsOperationFactory(@Named("cs") Platform platform, CsConfiguration configuration) {
        return new CSOperationFactory(platform, configuration, null, null);
    }

    @Provides
    @Singleton
    SavedStoryEndPoint provideSavedStoryEndPoint(SavedStoryEndPointImpl savedStoryEndPointImpl) {
        return savedStoryEndPointImpl;
    }

    /**
     * The main (UI) thread's Looper under "main", so consumers can post to the UI thread without
     * depending on the thread that injected them.
     */
    @Provides @Named("main")
    Looper providesMainLooper() {
        return Looper.getMainLooper();
    }

    /**
     * Unscoped, so each injection creates a new scheduled pool with one core thread. Two consumers
     * get two independent pools, and each stays open until its owner shuts it down.
     */
    @Provides
    ScheduledExecutorService scheduledExecutorService() {
        final int corePoolSize = 1;
        return java.util.concurrent.Executors
                .newScheduledThreadPool(corePoolSize);
    }

    /**
     * The content scheme and the authority from resources make up the file provider URI base. They
     * are combined with the unscoped Uri.Builder, which is new on each injection.
     */
    @Provides @Named("fileProviderScheme")
    String providesFileProviderScheme(){
        return ContentResolver.SCHEME_CONTENT;
    }

    @Provides @Named("fileProviderAuthority")
    String providesFileProviderAuthority(){
        return application.getString(R.string.file_provider_authority);
    }

    @Provides
    Uri.Builder providesUriBuilder(){
        return new Uri.Builder();
    }

    @Provides @Singleton
    ISyncManager providesISyncManager(SyncManagerImpl syncManagerImpl){
        return syncManagerImpl;
    }

    /**
     * ContextCompat and ActivityCompat are created with the Marshmallow-support flag read once
     * from ApiConfigManager. As singletons, they keep that value for the life of the component.
     */
    @Provides @Singleton
    ContextCompat providesContextCompat(ApiConfigManager apiConfigManager){
        return new ContextCompat(apiConfigManager.isMarshmallowSupportEnabled());
    }

    @Provides @Singleton
    ActivityCompat providesActivityCompat(ApiConfigManager apiConfigManager){
        return new ActivityCompat(apiConfigManager.isMarshmallowSupportEnabled());
    }

    /**
     * Sends OkHttp's log lines to the app Log at verbose level under the tag "HTTP". Level HEADERS
     * records request and response lines plus headers, but not bodies.
     */
    @Provides @Singleton
    HttpLoggingInterceptor provideHttpLoggingInterceptor(final Log log) {
        HttpLoggingInterceptor interceptor =
            new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                @Override
                public void log(String message) {
                    log.verboseFormat("HTTP", message);
                }
            });
        interceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS);
        return interceptor;
    }

    /**
     * Base HTTP client for cloud traffic. Logging is added as an application interceptor, which
     * sees each call once, and Stetho as a network interceptor, which sees each request sent over
     * the network. Connect timeout is 30 s, read timeout 300 s, and the pool keeps up to 10 idle
     * connections for 5 minutes.
     */
    @Provides @Singleton @Named("Cloud")
    OkHttpClient providesCloudOKHttpClient(HttpLoggingInterceptor loggingInterceptor) {
        OkHttpClient.Builder client =
            new OkHttpClient.Builder().addInterceptor(loggingInterceptor)
                .addNetworkInterceptor(new StethoInterceptor())
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(10, 5, TimeUnit.MINUTES));

        return client.build();
    }

    /**
     * Derived from the "Cloud" client with newBuilder, so it keeps the interceptors, timeouts and
     * connection pool and changes only the socket factory and retry policy. With
     * retryOnConnectionFailure false, OkHttp does not retry a failed connection on its own; the
     * failure goes to the caller.
     */
    @Provides @Singleton @Named("chunkUploads")
    OkHttpClient providesChunkOKHttpClient(@Named("Cloud") OkHttpClient okHttpClient) {
        return okHttpClient
                .newBuilder()
                .socketFactory(new CloudSocketFactory())
                .retryOnConnectionFailure(false)
                .build();
    }

    /**
     * Also derived from the "Cloud" client, adding a disk cache in the app cache directory limited
     * to 15 * 1024 * 1024 = 15,728,640 bytes. The other two clients have no such cache.
     */
    @Provides @Singleton @Named("picasso")
    OkHttpClient providesPicassoOKHttpClient(@Named("Cloud") OkHttpClient okHttpClient) {
        return okHttpClient.newBuilder()
                .cache(new Cache(application.getCacheDir(), 15 * 1024 * 1024 ))
                .build();
    }

    @Provides
    @Singleton
    Transport provideCloudTransport(CloudTransport cloudTransport) {
        return cloudTransport;
    }

    /**
     * SharedPreferences file "ch_prefs" and a plain Gson share the qualifier "jsonStore". Dagger
     * tells them apart by type, so a consumer can ask for both under one name.
     */
    @Provides @Singleton @Named("jsonStore")
    SharedPreferences providesChPreferences() {
        return application.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
    }

    /**
     * The Retrofit 1 client wraps a new OkHttpClient created here, not one of the named clients
     * above, so it has none of their interceptors, timeouts or pool settings.
     */
    @Provides @Singleton
    retrofit.client.Client providesRetrofitClient() {
        return new Ok3Client(new OkHttpClient());
    }

    @Provides @Singleton
    RestAdapter.Builder providesRetrofitBuilder() {
        return new RestAdapter.Builder();
    }

    @Provides @Singleton @Named("jsonStore")
    Gson providesChPrefGson() {
        return new Gson();
    }

    /**
     * One DataEncryption for the whole graph, built from a constant string passed to its
     * constructor.
     */
    @Provides @Singleton
    DataEncryption providesPasswordEncryption() {
        return new DataEncryption("DATA_ENCRYPTION_KEY_PLACEHOLDER");
    }

    /**
     * Unscoped alias that exposes the singleton DataEncryption under the library's Encryption
     * type, so both types resolve to the same object.
     */
    @Provides
    Encryption providesEncryption(DataEncryption encryption) {
        return encryption;
    }

    /**
     * Binds the library's TermsOfServicesManager type to the app's class of the same simple name
     * in the ui.nab.util package. The fully qualified parameter type keeps the two apart.
     */
    @Provides
    TermsOfServicesManager providesTosManager(com.bridato.syncdrive.android.ui.nab.util.TermsOfServicesManager tosManager) {
        return tosManager;
    }

    /**
     * Private SharedPreferences file "analytics", kept apart from the other preference files bound
     * in this module.
     */
    @Provides @Singleton @Named("analytics")
    SharedPreferences providesAnalyticsPreferences() {
        return application.getSharedPreferences("analytics", Context.MODE_PRIVATE);
    }

    /**
     * A separate Picasso instance under "Stories" that fetches through PicassoDownloader instead
     * of Picasso's default downloader. It is built on the Application, so it is not tied to any
     * Activity.
     */
    @Provides @Singleton @Named("Stories")
    Picasso providePicasso(PicassoDownloader picassoDownloader) {
        Picasso.Builder builder = new Picasso.Builder(application);
        builder.downloader(picassoDownloader);
        return builder.build();
    }

    /**
     * Passes getApplicationContext rather than the Context itself. The Context binding here is
     * already the Application, so both refer to the same object.
     */
    @Provides
    CastObjectFactory providesCastObjectFactory(Context context) {
        return new CastObjectFactory(context.getApplicationContext());
    }

    /**
     * Unscoped, so it calls BaseController.getInstance with the application context on every
     * injection. Whether callers share an instance depends on that method, not on this module.
     */
    @Provides
    BaseController providesBaseController(Context context){
        return BaseController.getInstance(context.getApplicationContext());
    }
}
