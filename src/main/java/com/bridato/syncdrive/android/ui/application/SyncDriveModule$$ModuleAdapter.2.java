package com.bridato.syncdrive.android.ui.application;

import android.content.Context;
import com.bridato.syncdrive.android.ui.description.visitor.util.PicassoDownloader;
import com.bridato.syncdrive.android.ui.nab.util.TermsOfServicesManager;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

public final class SyncDriveModule$$ModuleAdapter extends ModuleAdapter {

  @Override
public final void getBindings(BindingsGroup bindings, Object moduleObject) {
    // moduleObject must be a SyncDriveModule instance; anything else fails here with a
    // ClassCastException before any binding is added.
    SyncDriveModule module = (SyncDriveModule) moduleObject;
    bindings.contributeProvidesBinding("android.content.Context", new ProvideContextProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.content.res.AssetManager", new ProvideAssetManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.application.ErrorListener", new ProvideErrorListenerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.application.SyncListener", new ProvideSyncListenerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.application.HuxRetryHelper", new ProvideHuxRetryHelperProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.util.sync.mm.MmSyncValueMigrationListener", new ProvideMmSyncValueMigrationListenerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.application.NotificationCreator", new ProvideNotificationCreatorProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.application.LcidChangeListener", new ProvideLcidChangeListenerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.auth.AuthenticationListener", new ProvideAuthenticationListenerProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.content.res.Resources", new ProvideResourcesProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.content.pm.PackageManager", new ProvidePackageManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.minonia.mockable.android.os.Environment", new ProvideEnvironmentProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.content.res.Configuration", new ProvideConfigurationProvidesAdapter(module));
    // Qualified keys take the form "@javax.inject.Named(value=x)/type". The qualifier and the type
    // both belong to the key, so this Integer is distinct from the other named Integer bindings
    // below.
    bindings.contributeProvidesBinding("@javax.inject.Named(value=screenLayout)/java.lang.Integer", new ProvideScreenLayoutProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.net.ConnectivityManager", new ProvideConnectivityManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.telephony.TelephonyManager", new ProvideTelephonyManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.media.AudioManager", new ProvideAudioManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.os.PowerManager", new ProvidePowerManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.net.wifi.WifiManager", new ProvideWifiManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.app.AlarmManager", new ProvideAlarmManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.app.NotificationManager", new ProvideNotificationManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.os.storage.StorageManager", new ProvideStorageManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.view.LayoutInflater", new ProvideLayoutInflaterProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.view.inputmethod.InputMethodManager", new ProvideInputMethodManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.app.SearchManager", new ProvideSearchManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.app.ActivityManager", new ProvideActivityManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.accounts.AccountManager", new ProvideAccountManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.content.ClipboardManager", new ProvideClipboardManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.content.ContentResolver", new ProvideContentResolverProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.util.sync.mm.MMCountHandler", new ProvideMMCountHandlerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.gui.description.local.LocalDocumentsBrowser", new ProvideLocalDocumentsBrowserProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.gui.description.local.LocalDocumentsHandler", new ProvideLocalDocumentsHandlerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.minonia.android.util.Log", new ProvideLogProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", new ProvidePreferencesEndPointProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.manager.ListCacheManager", new ProvideListCacheManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.manager.FileCacheManager", new ProvideFileCacheManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.configuration.DeviceProperties", new ProvideDevicePropertiesProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=atp)/com.bridato.lcc.platform.Platform", new ProvideAtpPlatformProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=atpAndroid)/com.bridato.lcc.platform.Platform", new ProvideAtpAndroidPlatformProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=atp)/com.bridato.lcc.platform.Configuration", new ProvideAtpConfigurationProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.LocalDataEndPoint", new ProvideLocalDataEndPointProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=applicationDebugFile)/java.lang.String", new ProvideApplicationDebugFileProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=applicationLabel)/java.lang.String", new ProvideApplicationLabelProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.UserEndPoint", new ProvideUserEndPointProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.auth.AuthenticationManager", new ProvideAuthenticationManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("java.util.Calendar", new ProvideCalendarProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.workers.FileController", new ProvideFileControllerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.util.sync.mm.MessageManager", new ProvideMessageManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.mappers.QueryMapper", new ProvideQueryMapperProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.util.sync.mm.ServerMessageStore", new ProvideServerMessageStoreProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.util.sync.mm.Network", new ProvideNetworkProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.datalayer.api.dv.user.UsageManager", new ProvideUsageManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.datalayer.store.LocalFileManager", new ProvideLocalFileManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=mm)/com.bridato.lcc.platform.Platform", new ProvideMmPlatformProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=mmAndroid)/com.bridato.lcc.platform.Platform", new ProvideMmAndroidPlatformProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=mm)/android.content.SharedPreferences", new ProvideMessageManagerSharedPreferencesProvidesAdapter(module));
    // Generic keys are spelled with the fully qualified type arguments and a space after the
    // comma. An injection site's key has to produce exactly this string to match.
    bindings.contributeProvidesBinding("java.util.Map<com.bridato.syncdrive.android.model.util.sync.mm.MessageType, com.bridato.syncdrive.android.model.util.sync.mm.MessageTypeParameters>", new ProvideMessageTypeParametersMapProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=mms)/com.bridato.syncdrive.android.model.util.sync.mm.MessageTypeParameters", new ProvideMmsMessageTypeParametersProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=mmsDelete)/java.lang.Integer", new ProvideMmsDeletePageSizeProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=mmsImport)/java.lang.Integer", new ProvideMmsImportPageSizeProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=smsDelete)/java.lang.Integer", new ProvideSmsDeletePageSizeProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=smsImport)/java.lang.Integer", new ProvideSmsImportPageSizeProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=callDelete)/java.lang.Integer", new ProvideCallDeletePageSizeProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=callImport)/java.lang.Integer", new ProvideCallImportPageSizeProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=sms)/com.bridato.syncdrive.android.model.util.sync.mm.MessageTypeParameters", new ProvideSmsMessageTypeParametersProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=call)/com.bridato.syncdrive.android.model.util.sync.mm.MessageTypeParameters", new ProvideCallMessageTypeParametersProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=call)/com.bridato.syncdrive.android.model.util.sync.mm.MessageStateStore", new ProvideCallMessageStateStoreProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=sms)/com.bridato.syncdrive.android.model.util.sync.mm.MessageStateStore", new ProvideSmsMessageStateStoreProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=mms)/com.bridato.syncdrive.android.model.util.sync.mm.MessageStateStore", new ProvideMmsMessageStateStoreProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=call)/com.bridato.syncdrive.android.model.util.sync.mm.MessageStateDatabaseHelper", new ProvideCallMessageStateDatabaseHelperProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=sms)/com.bridato.syncdrive.android.model.util.sync.mm.MessageStateDatabaseHelper", new ProvideSmsMessageStateDatabaseHelperProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=mms)/com.bridato.syncdrive.android.model.util.sync.mm.MessageStateDatabaseHelper", new ProvideMmsMessageStateDatabaseHelperProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=non-sync)/com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager", new ProvideRemoteFileManagerProvidesAdapter(module));
    // Same type and module method family as the non-sync binding above, but a different qualifier.
    // The numeric suffix on the adapter class keeps the two adapter classes apart; the qualifier
    // alone decides which instance an injection site receives.
    bindings.contributeProvidesBinding("@javax.inject.Named(value=sync)/com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager", new ProvideRemoteFileManagerProvidesAdapter2(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=osg)/com.bridato.lcc.platform.Platform", new ProvideOsgPlatformProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=osgAndroid)/com.bridato.lcc.platform.Platform", new ProvideOsgAndroidPlatformProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistManager", new ProvidePlaylistManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager$Downloader", new ProvideDownloaderProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint", new ProvideRemoteDataEndPointProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.transport.UploadQueue$OnMediaUploadListener", new ProvideMediaUploadListenerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner", new ProvidesLocalMediaScannerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistDefinitionManager", new ProvidePlaylistDefinitionManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=non-sync)/com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFolderManager", new ProvideRemoteFolderManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=sync)/com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFolderManager", new ProvideRemoteFolderManagerProvidesAdapter2(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager", new ProvideIntentActivityManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=dv)/com.bridato.lcc.platform.Platform", new ProvideDvPlatformProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=dvAndroid)/com.bridato.lcc.platform.Platform", new ProvideDvAndroidPlatformProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.datalayer.api.dv.user.SearchManager", new ProvideSearchManagerProvidesAdapter2(module));
    // The unqualified SearchManager and the @Named("sync") SearchManager are separate keys.
    // Removing the qualifier at an injection site silently switches it to the other binding.
    bindings.contributeProvidesBinding("@javax.inject.Named(value=sync)/com.bridato.syncdrive.android.model.datalayer.api.dv.user.SearchManager", new ProvideSearchManagerProvidesAdapter3(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=sync)/com.bridato.syncdrive.android.model.datalayer.api.dvext.user.RemoteFolderManagerEx", new ProvideRemoteFolderManagerExProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.datalayer.api.dv.user.RepositoryManager", new ProvideRepositoryManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=sync)/com.bridato.syncdrive.android.model.datalayer.api.dv.user.RepositoryManager", new ProvideRepositoryManagerProvidesAdapter2(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.workers.FileDownloadController", new ProvideFileDownloadControllerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageMotorola", new ProvideHandsetStorageMotorolaProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.visitor.DescriptionVisitor", new ProvideDescriptionVisitorProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.nab.utils.NabContactsUtil", new ProvideNabContactsUtilProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.ui.adapters.ShareListPagingMechanismFactory", new ProvideShareListPagingMechanismFactoryProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.ui.adapters.ShareResourceListPagingMechanismFactory", new ProvideShareResourceListPagingMechanismFactoryProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.RestoreTask$RestoreTaskListener", new ProvideRestoreTaskListenerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.visitor.ShareVisitor", new ProvideShareVisitorProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.ui.adapters.ShareSlidesViewAdapterFactory", new ProvideShareSlidesViewAdapterFactoryProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.ui.adapters.SlidesViewAdapterFactory", new ProvideSlidesViewAdapterFactoryProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.util.FileInputStreamFactory", new ProvideFileInputStreamFactoryProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.util.FileOutputStreamFactory", new ProvideFileOutputStreamFactoryProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.util.RandomAccessFileFactory", new ProvideRandomAccessFileFactoryProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.util.CustomFileInputStreamFactory", new ProvideCustomFileInputStreamFactoryProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.lcc.dv.DVOperationFactory", new ProvideDvOperationFactoryProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.lcc.osg.OSGOperationFactory", new ProvideOsgOperationFactoryProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.lcc.mm.MMOperationFactory", new ProvideMMmOperationFactoryProvidesAdapter(module));
    bindings.contributeProvidesBinding("java.util.concurrent.ThreadFactory", new ProvideThreadFactoryProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.lcc.atp.ATPOperationFactory", new ProvideAtpOperationFactoryProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.util.ObjectOutputStreamFactory", new ProvideObjectOutputStreamFactoryProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.util.ObjectInputStreamFactory", new ProvideObjectInputStreamFactoryProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionFactory", new ProvideLocalDescriptionFactoryProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.content.UriMatcher", new ProvideUriMatcherProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.util.MessageLooperThread", new ProvideMessageLooperThreadProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=appenrichApiKey)/java.lang.String", new ProvidesApiKeyProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager$Downloaders", new ProvideDownloadersProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.IntentStrings", new ProvideIntentStringsProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager", new ProvideThumbnailCacheManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=analytics_executor)/java.util.concurrent.ExecutorService", new ProvideAnalyticsHandlerProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=analytics-iml)/com.minonia.android.analytics.Analytics", new ProvideAnalyticsImplementationProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=analytics_config)/java.lang.String", new ProvideAnalyticsConfigProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.minonia.android.analytics.Analytics", new ProvidesAnalyticsProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.content.ContentValues", new ProvideContentValuesProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.os.Bundle", new ProvideBundleProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=calls)/android.net.Uri", new ProvideCallsContentUriProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.os.Handler", new ProvideHandlerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.nab.utils.JsonStore", new ProvideJsonStoreProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.view.WindowManager", new ProvideWindowManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("java.util.Properties", new ProvidePropertiesProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.ui.util.FontUtil", new ProvideFontUtilProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.altarel.realtimes.StoryBuilder", new ProvideStoryBuilderProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.stories.dataStore.StoryStore", new ProvideStoryStoreProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.stories.utils.StoryPreferences", new ProvideStoryPreferencesProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.altarel.realtimes.Curator", new ProvideStoryCuratorProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.altarel.realtimes.MediaItemProvider", new ProvideMediaItemProviderProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.ui.adapters.StoryDescriptionItemAdapterFactory", new ProvideStoryDescriptionItemAdapterFactoryProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.ui.adapters.StoryListPagingMechanismFactory", new ProvideStoryListPagingMechanismFactoryProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.visitor.StoryVisitor", new ProvideStoryVisitorProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.flashbacks.dataStore.FlashBacksStore", new ProvideFlashBackStoreProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.permission.PermissionRequestFactory", new ProvidesPermissionRequestFactoryProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.permission.PermissionManager", new ProvidesPermissionManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=api-level)/java.lang.Integer", new ProvidesApiLevelProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=targetSdkVersion)/java.lang.Integer", new ProvidesTargetSdkVersionProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=backup-account)/android.accounts.Account", new ProvidesBackupAccountProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=cs)/com.bridato.lcc.platform.Platform", new ProvideCsPlatformProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=csAndroid)/com.bridato.lcc.platform.Platform", new ProvideCsAndroidPlatformProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.lcc.cs.CSOperationFactory", new ProvideCsOperationFactoryProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.SavedStoryEndPoint", new ProvideSavedStoryEndPointProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=main)/android.os.Looper", new ProvidesMainLooperProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=fileProviderScheme)/java.lang.String", new ProvidesFileProviderSchemeProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=fileProviderAuthority)/java.lang.String", new ProvidesFileProviderAuthorityProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.net.Uri$Builder", new ProvidesUriBuilderProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.torsavio.android.sync.rpc.ISyncManager", new ProvidesISyncManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.minonia.mockable.android.support.v4.content.ContextCompat", new ProvidesContextCompatProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.minonia.mockable.android.support.v4.app.ActivityCompat", new ProvidesActivityCompatProvidesAdapter(module));
    bindings.contributeProvidesBinding("okhttp3.logging.HttpLoggingInterceptor", new ProvideHttpLoggingInterceptorProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=Cloud)/okhttp3.OkHttpClient", new ProvidesCloudOKHttpClientProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=chunkUploads)/okhttp3.OkHttpClient", new ProvidesChunkOKHttpClientProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=picasso)/okhttp3.OkHttpClient", new ProvidesPicassoOKHttpClientProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.transport.OkHttp.Transport", new ProvideCloudTransportProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=jsonStore)/android.content.SharedPreferences", new ProvidesChPreferencesProvidesAdapter(module));
    bindings.contributeProvidesBinding("retrofit.client.Client", new ProvidesRetrofitClientProvidesAdapter(module));
    bindings.contributeProvidesBinding("retrofit.RestAdapter$Builder", new ProvidesRetrofitBuilderProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=jsonStore)/com.google.gson.Gson", new ProvidesChPrefGsonProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.util.cipher.DataEncryption", new ProvidesPasswordEncryptionProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.torsavio.syncml.sdk.utils.Encryption", new ProvidesEncryptionProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.minonia.android.tos.TermsOfServicesManager", new ProvidesTosManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=analytics)/android.content.SharedPreferences", new ProvidesAnalyticsPreferencesProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=Stories)/com.squareup.picasso.Picasso", new ProvidePicassoProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.ui.cast.object.CastObjectFactory", new ProvidesCastObjectFactoryProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.pelvatix.smartview.controller.BaseController", new ProvidesBaseControllerProvidesAdapter(module));
    bindings.contributeProvidesBinding("java.util.concurrent.ScheduledExecutorService", new ScheduledExecutorServiceProvidesAdapter(module));
  }

  /**
   * Provides the analytics SharedPreferences. The module method has no parameters, so this adapter
   * needs no attach() or getDependencies() override and has nothing to link.
   */
  public static final class ProvidesAnalyticsPreferencesProvidesAdapter extends ProvidesBinding implements Provider 
   {
  private final SyncDriveModule module;

    public ProvidesAnalyticsPreferencesProvidesAdapter(SyncDriveModule module) {
      // The second constructor argument marks this binding as a singleton, so the linker calls
      // providesAnalyticsPreferences() once and hands the same SharedPreferences object to every
      // injection site. The key must match the @Named("analytics") qualifier at the injection
      // sites character for character, or they get a missing-binding error at link time.
      super("@javax.inject.Named(value=analytics)/android.content.SharedPreferences", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesAnalyticsPreferences");
      this.module = module;
      // Marks the binding as not coming from a library module, so Dagger's full-graph checks may
      // report it if nothing ever uses it.
      setLibrary(false);
    }

    @Override
    public final Object get() {
      // The returned preferences object is cached by the singleton wrapper, so this line runs once
      // per graph.
      return module.providesAnalyticsPreferences();
    }
  }

  /**
   * Adapts providesTosManager, turning the ui.nab.util TermsOfServicesManager binding into the
   * com.minonia.android.tos one.
   */
  public static final class ProvidesTosManagerProvidesAdapter extends ProvidesBinding implements Provider 
   {
  private final SyncDriveModule module;
  private Binding<TermsOfServicesManager> termsOfServicesManager;

    public ProvidesTosManagerProvidesAdapter(SyncDriveModule module) {
      // This binding is not a singleton, so every injection of the tos TermsOfServicesManager
      // calls providesTosManager again. Any sharing of the returned object has to come from the
      // module method itself.
      super("com.minonia.android.tos.TermsOfServicesManager", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesTosManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      // The dependency key names the ui.nab.util TermsOfServicesManager, a different class from
      // the com.minonia.android.tos type this adapter provides. The module method takes the
      // first and returns the second, so renaming or moving either class means changing the
      // matching string by hand. The cast is unchecked; a wrong key string only fails later, as a
      // ClassCastException inside get().
      termsOfServicesManager = (Binding<TermsOfServicesManager>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.TermsOfServicesManager", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      // Listing the dependency here lets Dagger's graph validation see the edge for completeness
      // and cycle checks. Leaving it out would not stop get() from working, but would hide the
      // dependency from those checks.
      getBindings.add(termsOfServicesManager);
    }

    @Override
    public final Object get() {
      // termsOfServicesManager is null until attach() has run. The linker always attaches a
      // binding before calling get(), so this adapter must not be used outside a linked graph.
      return module.providesTosManager(termsOfServicesManager.get());
    }
  }

  /**
   * Adapts providePicasso. It links one dependency, the PicassoDownloader, and feeds it to the
   * module method.
   */
  public static final class ProvidePicassoProvidesAdapter extends ProvidesBinding implements Provider 
   {
  private final SyncDriveModule module;
  private Binding<PicassoDownloader> downloader;

    public ProvidePicassoProvidesAdapter(SyncDriveModule module) {
      // The Picasso binding is a singleton, so the module method runs once and its downloader
      // dependency is resolved only for that first call. Injection sites must ask for
      // @Named("Stories") Picasso; an unqualified Picasso key is a different key and is not bound
      // here.
      super("@javax.inject.Named(value=Stories)/com.squareup.picasso.Picasso", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providePicasso");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      // The downloader is resolved through the ui PicassoDownloader type by its fully qualified
      // name. SyncDriveModule.class is passed as the requester so that a failed lookup names this
      // module in the error, and this adapter's class loader is used to load the requested type.
      downloader = (Binding<PicassoDownloader>) linker.requestBinding("com.bridato.syncdrive.android.ui.description.visitor.util.PicassoDownloader", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(downloader);
    }

    @Override
    public final Object get() {
      // Because the binding is a singleton, this call happens once per graph, and later changes to
      // the PicassoDownloader binding do not reach the cached Picasso.
      return module.providePicasso(downloader.get());
    }
  }

  /**
   * Adapts providesCastObjectFactory. It depends only on the application Context binding that this
   * same module contributes.
   */
  public static final class ProvidesCastObjectFactoryProvidesAdapter extends ProvidesBinding implements Provider 
   {
  private final SyncDriveModule module;
  private Binding<Context> context;

    public ProvidesCastObjectFactoryProvidesAdapter(SyncDriveModule module) {
      // This binding is not a singleton, so every injection gets whatever
      // providesCastObjectFactory returns for that call.
      super("com.bridato.syncdrive.android.ui.cast.object.CastObjectFactory", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesCastObjectFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      // The Context key is satisfied by the Context binding that this module itself contributes in
      // getBindings, so this adapter needs no other module.
      context = (Binding<Context>) linker.requestBinding("android.content.Context", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(context);
    }

    @Override
    public final Object get() {
      // The module method is called each time with the linked Context; this adapter holds no
      // cached factory.
      return module.providesCastObjectFactory(context.get());
    }
  }

  /**
   * Adapts providesBaseController, which depends only on the Context binding contributed by this
   * module.
   */
  public static final class ProvidesBaseControllerProvidesAdapter extends ProvidesBinding implements Provider 
   {
  private final SyncDriveModule module;
  private Binding<Context> context;

    public ProvidesBaseControllerProvidesAdapter(SyncDriveModule module) {
      // This binding is not a singleton, so each injection of BaseController calls
      // providesBaseController afresh with the linked Context.
      super("com.pelvatix.smartview.controller.BaseController", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesBaseController");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      // This adapter resolves its own Context binding instead of sharing one with the cast
      // adapter. Each adapter links independently.
      context = (Binding<Context>) linker.requestBinding("android.content.Context", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(context);
    }

    @Override
    public final Object get() {
      // Context is resolved through the linked binding at call time, so the controller receives
      // whatever Context the graph currently supplies.
      return module.providesBaseController(context.get());
    }
  }

  /**
   * Adapts scheduledExecutorService. The module method takes no arguments, so nothing has to be
   * attached.
   */
  public static final class ScheduledExecutorServiceProvidesAdapter extends ProvidesBinding implements Provider 
   {
  private final SyncDriveModule module;

    public ScheduledExecutorServiceProvidesAdapter(SyncDriveModule module) {
      // This binding is not a singleton, so every injection site triggers a new call to
      // scheduledExecutorService(). Whether callers end up sharing one executor depends entirely
      // on that method.
      super("java.util.concurrent.ScheduledExecutorService", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "scheduledExecutorService");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final Object get() {
      // The result is not cached here; each call returns whatever the module method returns.
      return module.scheduledExecutorService();
    }
  }
}
