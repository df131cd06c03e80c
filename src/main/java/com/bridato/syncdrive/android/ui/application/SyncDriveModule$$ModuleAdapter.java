/*
 * Registers the module's provider methods with a Dagger 1 object graph and lists the classes whose
 * members that graph may inject. The constructor hands the injectable-type keys and the module
 * flags to ModuleAdapter. getBindings then wraps each provider method in a nested adapter that
 * shares the one module instance, and files it under its string key. When the graph links, each
 * adapter's attach looks up the keys it needs, getDependencies reports them for validation, and
 * get calls the module method with the linked values. The linker caches the result of every
 * adapter flagged singleton, so that module method runs once per graph.
 */
package com.bridato.syncdrive.android.ui.application;
import dagger.internal.ModuleAdapter;
import android.content.Context;
import com.bridato.syncdrive.android.ui.description.visitor.util.PicassoDownloader;
import com.bridato.syncdrive.android.ui.nab.util.TermsOfServicesManager;
import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ProvidesBinding;
import java.util.Set;
import javax.inject.Provider;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import com.torsavio.android.sync.rpc.ISyncManager;
import com.torsavio.android.sync.service.impl.SyncManagerImpl;
import com.torsavio.syncml.sdk.utils.Encryption;
import com.google.gson.Gson;
import com.bridato.lcc.cs.CSOperationFactory;
import com.bridato.lcc.platform.Platform;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.cs.CsConfiguration;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.SavedStoryEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.SavedStoryEndPointImpl;
import com.bridato.syncdrive.android.model.transport.OkHttp.CloudTransport;
import com.bridato.syncdrive.android.model.transport.OkHttp.Transport;
import com.bridato.syncdrive.android.model.util.cipher.DataEncryption;
import com.squareup.picasso.Picasso;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.support.v4.app.ActivityCompat;
import com.minonia.mockable.android.support.v4.content.ContextCompat;
import java.util.concurrent.ScheduledExecutorService;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit.RestAdapter;
import android.accounts.Account;
import android.content.ContentValues;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.model.flashbacks.dataStore.FlashBacksStore;
import com.bridato.syncdrive.android.model.flashbacks.dataStore.FlashBacksStoreImpl;
import com.bridato.syncdrive.android.model.nab.utils.JsonStore;
import com.bridato.syncdrive.android.model.nab.utils.JsonStoreImpl;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.permission.PermissionRequestFactory;
import com.bridato.syncdrive.android.model.stories.StoryMediaItemProvider;
import com.bridato.syncdrive.android.model.stories.dataStore.StoryStore;
import com.bridato.syncdrive.android.model.stories.dataStore.StoryStoreImpl;
import com.bridato.syncdrive.android.model.stories.utils.StoryPreferences;
import com.bridato.syncdrive.android.model.stories.utils.StoryPreferencesImpl;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.visitor.StoryVisitor;
import com.bridato.syncdrive.android.ui.adapters.StoryDescriptionItemAdapterFactory;
import com.bridato.syncdrive.android.ui.adapters.StoryDescriptionItemAdapterFactoryImpl;
import com.bridato.syncdrive.android.ui.adapters.StoryListPagingMechanismFactory;
import com.bridato.syncdrive.android.ui.adapters.StoryListPagingMechanismFactoryImpl;
import com.bridato.syncdrive.android.ui.description.visitor.StoryVisitorImpl;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.altarel.realtimes.Curator;
import com.altarel.realtimes.MediaItemProvider;
import com.altarel.realtimes.StoryBuilder;
import com.minonia.mockable.android.os.HandlerFactory;
import java.util.Properties;
import android.content.UriMatcher;
import com.bridato.lcc.atp.ATPOperationFactory;
import com.bridato.lcc.dv.DVOperationFactory;
import com.bridato.lcc.mm.MMOperationFactory;
import com.bridato.lcc.osg.OSGOperationFactory;
import com.bridato.lcc.platform.Configuration;
import com.bridato.syncdrive.android.model.IntentStrings;
import com.bridato.syncdrive.android.model.analytics.AnalyticsImpl;
import com.bridato.syncdrive.android.model.analytics.AnalyticsInvocationHandler;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionFactoryImpl;
import com.bridato.syncdrive.android.model.mm.MmConfiguration;
import com.bridato.syncdrive.android.model.osg.OsgConfiguration;
import com.bridato.syncdrive.android.model.thumbnails.DownloadersImpl;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.Downloader;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.Downloaders;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl;
import com.bridato.syncdrive.android.model.util.CustomFileInputStreamFactory;
import com.bridato.syncdrive.android.model.util.CustomFileInputStreamFactoryImpl;
import com.bridato.syncdrive.android.model.util.FileOutputStreamFactory;
import com.bridato.syncdrive.android.model.util.FileOutputStreamFactoryImpl;
import com.bridato.syncdrive.android.model.util.MessageLooperThread;
import com.bridato.syncdrive.android.model.util.ObjectInputStreamFactory;
import com.bridato.syncdrive.android.model.util.ObjectInputStreamFactoryImpl;
import com.bridato.syncdrive.android.model.util.ObjectOutputStreamFactory;
import com.bridato.syncdrive.android.model.util.ObjectOutputStreamFactoryImpl;
import com.bridato.syncdrive.android.model.util.RandomAccessFileFactory;
import com.bridato.syncdrive.android.model.util.RandomAccessFileFactoryImpl;
import com.bridato.syncdrive.android.model.util.sync.dv.DvConfiguration;
import com.bridato.syncdrive.android.ui.IntentStringsImpl;
import com.minonia.android.analytics.Analytics;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageOther;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.RepositoryManagerImpl;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.SearchManagerImpl;
import com.bridato.syncdrive.android.model.nab.utils.NabContactsUtilImpl;
import com.bridato.syncdrive.android.model.util.FileInputStreamFactoryImpl;
import com.bridato.syncdrive.android.model.util.sync.dv.RemoteFolderManagerExSyncImpl;
import com.bridato.syncdrive.android.model.util.sync.dv.RepositoryManagerSyncImpl;
import com.bridato.syncdrive.android.model.util.sync.dv.SearchManagerSyncImpl;
import com.bridato.syncdrive.android.model.workers.FileDownloadControllerImpl;
import com.bridato.syncdrive.android.ui.adapters.ShareListPagingMechanismFactoryImpl;
import com.bridato.syncdrive.android.ui.adapters.ShareResourceListPagingMechanismFactoryImpl;
import com.bridato.syncdrive.android.ui.adapters.ShareSlidesViewAdapterFactoryImpl;
import com.bridato.syncdrive.android.ui.adapters.SlidesViewAdapterFactoryImpl;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionVisitorImpl;
import com.bridato.syncdrive.android.ui.description.visitor.ShareVisitorImpl;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers.RestoreTaskListenerImpl;
import com.minonia.mockable.android.os.Environment;
import com.bridato.syncdrive.android.model.configuration.ExcludePathsHelper;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDocumentsHandler;
import com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner;
import com.bridato.syncdrive.android.model.thumbnails.DownloaderImpl;
import com.bridato.syncdrive.android.model.thumbnails.LocalFileCache;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.FilePathHashtableHandler;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.TypeRecognizationUtils;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageStateDatabaseHelper;
import com.minonia.mockable.android.content.IntentFilterFactory;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageStateStore;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageType;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageTypeParameters;
import com.bridato.syncdrive.android.model.util.sync.mm.call.CallClientMessageStore;
import com.bridato.syncdrive.android.model.util.sync.mm.mms.MmsClientMessageStore;
import com.bridato.syncdrive.android.model.util.sync.mm.sms.SmsClientMessageStore;
import java.util.Map;
import com.bridato.syncdrive.android.model.atp.AtpConfiguration;
import com.bridato.syncdrive.android.model.auth.atp.ATPAuthenticationManagerImpl;
import com.bridato.syncdrive.android.model.configuration.DevicePropertiesImpl;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.UsageManagerImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.LocalDataEndPointImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.UserEndPointImpl;
import com.bridato.syncdrive.android.model.datalayer.store.LocalFileManagerImpl;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPointImpl;
import com.bridato.syncdrive.android.model.manager.FileCacheManagerImpl;
import com.bridato.syncdrive.android.model.manager.ListCacheManagerImpl;
import com.bridato.syncdrive.android.model.mappers.QueryMapperImpl;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageManagerImpl;
import com.bridato.syncdrive.android.model.util.sync.mm.NetworkImpl;
import com.bridato.syncdrive.android.model.util.sync.mm.ServerMessageStoreImpl;
import com.bridato.syncdrive.android.model.workers.FileControllerImpl;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.storage.StorageManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;
import com.bridato.syncdrive.android.model.application.ErrorListener;
import com.bridato.syncdrive.android.model.application.HuxRetryHelper;
import com.bridato.syncdrive.android.model.application.LcidChangeListener;
import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.application.SyncListener;
import com.bridato.syncdrive.android.model.auth.AuthenticationListener;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDocumentsBrowser;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDocumentsBrowserImpl;
import com.bridato.syncdrive.android.model.util.LogImpl;
import com.bridato.syncdrive.android.model.util.sync.mm.MMCountHandler;
import com.bridato.syncdrive.android.model.util.sync.mm.MmSyncValueMigrationListener;
import com.bridato.syncdrive.android.model.util.sync.mm.ServerMessageStore;

/**
 * Dagger 1 finds this adapter by appending $$ModuleAdapter to the module's class name, so this
 * class must keep the same package and base name as SyncDriveModule. The class holds no
 * per-instance state. Everything it contributes is a nested static adapter, and each adapter keeps
 * its own reference to the module object passed to getBindings, so all of them call methods on
 * that same object.
 */
public final class SyncDriveModule$$ModuleAdapter extends ModuleAdapter {

    // Binding keys of the types whose members this module injects.
    private static final String[] injectMemberKeys = {"members/com.bridato.syncdrive.android.ui.application.SyncDrive",
            "members/com.bridato.syncdrive.android.ui.gui.activities.AllFilesActivity",
            "members/com.bridato.syncdrive.android.ui.gui.activities.ArtistViewPager",
            "members/com.bridato.syncdrive.android.ui.cast.dialog.SlideshowControlDialog",
            "members/com.bridato.syncdrive.android.ui.gui.activities.BackupActionActivity",
            "members/com.bridato.syncdrive.android.ui.gui.activities.BackupOnMobileQuestionActivity",
            "members/com.bridato.syncdrive.android.ui.gui.activities.CloudContactsViewPager",
            "members/com.bridato.syncdrive.android.ui.nab.fragments.ContactListFragment",
            "members/com.bridato.syncdrive.android.ui.gui.activities.GridActivity",
            "members/com.bridato.syncdrive.android.ui.gui.activities.GridListViewPager",
            "members/com.bridato.syncdrive.android.ui.gui.activities.HelpActivity",
            "members/com.bridato.syncdrive.android.ui.gui.activities.ItemsBackupScreenActivity",
            "members/com.bridato.syncdrive.android.ui.gui.activities.ListActivity",
            "members/com.bridato.syncdrive.android.ui.gui.activities.MainActivity",
            "members/com.bridato.syncdrive.android.ui.gui.activities.MainMenuActivity",
            "members/com.bridato.syncdrive.android.ui.gui.activities.MusicViewPager",
            "members/com.bridato.syncdrive.android.ui.nab.NabSettingsActivity",
            "members/com.bridato.syncdrive.android.ui.gui.activities.NewAlbumActivity",
            "members/com.bridato.syncdrive.android.ui.gui.activities.OneTouchUploadActivity",
            "members/com.bridato.syncdrive.android.ui.printshop.PrintShopCloudActivity",
            "members/com.bridato.syncdrive.android.ui.gui.activities.GetContentActivity",
            "members/com.bridato.syncdrive.android.ui.gui.activities.PickerGridActivity",
            "members/com.bridato.syncdrive.android.ui.gui.activities.PickerSongsActivity",
            "members/com.bridato.syncdrive.android.ui.gui.activities.PickerDocumentsActivity",
            "members/com.bridato.syncdrive.android.ui.gui.activities.GalleryViewActivity",
            "members/com.bridato.syncdrive.android.ui.deeplinking.PhotosAndVideosDeeplinkingActivity",
            "members/com.bridato.syncdrive.android.ui.deeplinking.PrintServiceDeepLinking",
            "members/com.bridato.syncdrive.android.ui.gui.activities.PlayNowActivity",
            "members/com.bridato.syncdrive.android.ui.nab.QuotaManagement",
            "members/com.bridato.syncdrive.android.ui.gui.activities.RoamingActivity",
            "members/com.bridato.syncdrive.android.ui.gui.activities.SongsActivity",
            "members/com.bridato.syncdrive.android.ui.deeplinking.DeepLinkingActivity",
            "members/com.bridato.syncdrive.android.ui.gui.activities.SplashConnectingActivity",
            "members/com.bridato.syncdrive.android.ui.gui.activities.SplashLogoActivity",
            "members/com.bridato.syncdrive.android.ui.gui.activities.UploadDownloadStatusActivity",
            "members/com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity",
            "members/com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningButtonsActivity",
            "members/com.bridato.syncdrive.android.ui.gui.activities.WhatsNewActivity",
            "members/com.bridato.syncdrive.android.ui.gui.activities.WebPageActivity",
            "members/com.bridato.syncdrive.android.ui.gui.activities.ContactsListActivity",
            "members/com.bridato.syncdrive.android.ui.gui.activities.ToolsActivity",
            "members/com.bridato.syncdrive.android.ui.gui.activities.RestoreActivity",
            "members/com.bridato.syncdrive.android.ui.gui.activities.RestoreSetDefaultSmsAppQuestionActivity",
            "members/com.bridato.syncdrive.android.ui.gui.activities.RestoreOptionsActivity",
            "members/com.bridato.syncdrive.android.ui.gui.activities.StandAloneMainMenuActivity",
            "members/com.bridato.syncdrive.android.ui.gui.activities.ShareActivity",
            "members/com.bridato.syncdrive.android.ui.nab.AppUpdateActivity",
            "members/com.bridato.syncdrive.android.ui.nab.NabSplashLogoActivity",
            "members/com.bridato.syncdrive.android.ui.nab.SignUpFlowPromotionActivity",
            "members/com.bridato.syncdrive.android.ui.nab.SignUpFlowEmailActivity",
            "members/com.bridato.syncdrive.android.ui.nab.SignUpFlowStepDataClasses",
            "members/com.bridato.syncdrive.android.ui.nab.BaseProvisioningActivity",
            "members/com.bridato.syncdrive.android.ui.nab.TermsOfService",
            "members/com.bridato.syncdrive.android.ui.nab.PrivacyPolicyActivity",
            "members/com.bridato.syncdrive.android.ui.nab.WifiLogin",
            "members/com.bridato.syncdrive.android.ui.nab.ContactSnapshotFoundActivity",
            "members/com.bridato.syncdrive.android.ui.nab.TabletSignUpFlowDataClasses",
            "members/com.bridato.syncdrive.android.ui.nab.ContactDetailActivity",
            "members/com.bridato.syncdrive.android.ui.nab.SelectsProgramActivity",
            "members/com.bridato.syncdrive.android.ui.nab.ReedemNow",
            "members/com.bridato.syncdrive.android.model.nab.deviceEligibility.EligibilityCheckService",
            "members/com.bridato.syncdrive.android.ui.nab.SelectsErrorDialog",
            "members/com.bridato.syncdrive.android.ui.nab.SelectsLoading",
            "members/com.bridato.syncdrive.android.ui.nab.VzSelectTosDetailActivity",
            "members/com.bridato.syncdrive.android.ui.nab.VzSelectsPlanActivity",
            "members/com.bridato.syncdrive.android.ui.clientlogging.ClientLoggingUtils",
            "members/com.bridato.syncdrive.android.ui.gui.activities.ComposeSmsActivity",
            "members/com.bridato.syncdrive.android.ui.gui.activities.DisplayMessageActivity",
            "members/com.bridato.syncdrive.android.ui.gui.dialogs.factory.AlertActivity",
            "members/com.bridato.syncdrive.android.ui.gui.dialogs.filedetails.DetailsActivity",
            "members/com.bridato.syncdrive.android.ui.gui.activities.SearchActivity",
            "members/com.bridato.syncdrive.android.ui.gui.activities.SearchActivityLocal",
            "members/com.bridato.syncdrive.android.ui.gui.fragments.AlbumArtDataViewFragment",
            "members/com.bridato.syncdrive.android.ui.gui.fragments.AlbumArtHeaderFragment",
            "members/com.bridato.syncdrive.android.ui.gui.fragments.ContactsFragment",
            "members/com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragment",
            "members/com.bridato.syncdrive.android.ui.gui.fragments.WebViewFragment",
            "members/com.bridato.syncdrive.android.ui.musicplayer.MiniMusicPlayerFragment",
            "members/com.bridato.syncdrive.android.ui.musicplayer.MusicPlayerFragment",
            "members/com.bridato.syncdrive.android.ui.nab.fragments.QuotaManagementFragment",
            "members/com.bridato.syncdrive.android.ui.musicplayer.RecentlyPlayedSongsFragment",
            "members/com.bridato.syncdrive.android.ui.nab.fragments.SettingsFragment",
            "members/com.bridato.syncdrive.android.ui.nab.fragments.SignUpFlowSelectDataClassesFragment",
            "members/com.bridato.syncdrive.android.ui.gui.fragments.SlidesHomeScreenCardFragment",
            "members/com.bridato.syncdrive.android.ui.gui.fragments.StorageMeterFragment",
            "members/com.bridato.syncdrive.android.ui.gui.fragments.TermsAndConditionsHeaderFragment",
            "members/com.bridato.syncdrive.android.ui.gui.fragments.StoriesLocationReminderFragment",
            "members/com.bridato.syncdrive.android.ui.gui.fragments.WaitingForWifiFragment",
            "members/com.bridato.syncdrive.android.ui.gui.fragments.NewSharesFragment",
            "members/com.bridato.syncdrive.android.ui.gui.fragments.ToolsFragment",
            "members/com.bridato.syncdrive.android.ui.gui.fragments.RestoreScannerFragment",
            "members/com.bridato.syncdrive.android.ui.gui.fragments.RestoreActionFragment",
            "members/com.bridato.syncdrive.android.ui.gui.fragments.NavigationDrawerFragment",
            "members/com.bridato.syncdrive.android.ui.gui.fragments.StandAloneSlidesHomeScreenFragment",
            "members/com.bridato.syncdrive.android.ui.gui.fragments.ShareMetaDataFragment",
            "members/com.bridato.syncdrive.android.ui.gui.fragments.CursorDataViewFragment",
            "members/com.bridato.syncdrive.android.ui.gui.fragments.FlashBacksFragment",
            "members/com.bridato.syncdrive.android.ui.nab.fragments.ShareEditContactsFragment",
            "members/com.bridato.syncdrive.android.ui.nab.fragments.ShareEditGroupsFragment",
            "members/com.bridato.syncdrive.android.ui.nab.VzSelectsTosScreenActivity",
            "members/com.bridato.syncdrive.android.ui.gui.activities.AboutActivity",
            "members/com.bridato.syncdrive.android.ui.gui.fragments.AboutFragment",
            "members/com.bridato.syncdrive.android.ui.permission.activities.PermissionActivity",
            "members/com.bridato.syncdrive.android.ui.permission.activities.PermissionDialogActivity",
            "members/com.bridato.syncdrive.android.model.permission.PermissionNotificationCancelledReceiver",
            "members/com.bridato.syncdrive.android.ui.gui.fragments.AppVersionFragment",
            "members/com.bridato.syncdrive.android.ui.adapters.CarouselItemsAdapter",
            "members/com.bridato.syncdrive.android.ui.nab.fragments.SettingsDataclassesDialog",
            "members/com.bridato.syncdrive.android.ui.nab.fragments.SettingsEmailDialog",
            "members/com.bridato.syncdrive.android.ui.nab.fragments.SettingsIntervalDialog",
            "members/com.bridato.syncdrive.android.ui.nab.fragments.SettingsNetworkDialog",
            "members/com.bridato.syncdrive.android.model.util.AlarmReceiver",
            "members/com.brinotix.mediamanager.util.AlarmReceiver",
            "members/com.brinotix.mediamanager.util.NewShareListener",
            "members/com.bridato.syncdrive.android.model.util.StoriesNotificationBroadCast",
            "members/com.bridato.syncdrive.android.model.util.FlashBackReGenerateBroadCast",
            "members/com.bridato.syncdrive.android.model.util.ContactsDeleteNotificationReceiver",
            "members/com.bridato.syncdrive.android.ui.util.BootReceiver",
            "members/com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.DownloadTask$SdcardBroadcastReceiver",
            "members/com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageOther$MicroSDCardBroadcastReceiver",
            "members/com.bridato.syncdrive.android.ui.musicplayer.MusicIntentReceiver",
            "members/com.bridato.syncdrive.android.model.util.SdCardMountedReadOnlyReceiver",
            "members/com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.ServiceUnavailableHandler$AlarmReceiver",
            "members/com.bridato.syncdrive.android.ui.receiver.SyncReceiver",
            "members/com.bridato.syncdrive.android.model.application.TimeChangeReceiver",
            "members/com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadFileAction$UploadBroadcastReceiver",
            "members/com.bridato.syncdrive.android.ui.receiver.SimStateChangeReceiver",
            "members/com.bridato.syncdrive.android.ui.receiver.LogoutReceiver",
            "members/com.bridato.syncdrive.android.model.nab.deviceEligibility.AlarmReceiver",
            "members/com.bridato.syncdrive.android.ui.receiver.DiagnosticTimeOutReceiver",
            "members/com.bridato.syncdrive.android.ui.printshop.PrintServiceAnalyticsReceiver",
            "members/com.bridato.syncdrive.android.ui.printshop.PrintServiceEventUtil",
            "members/com.bridato.syncdrive.android.model.nab.AccountAuthenticatorService",
            "members/com.bridato.syncdrive.android.ui.musicplayer.MusicService",
            "members/com.bridato.syncdrive.android.model.nab.SyncManagerService",
            "members/com.bridato.syncdrive.android.ui.messaging.SmsReceiverService",
            "members/com.bridato.syncdrive.android.model.util.sync.SyncService",
            "members/com.bridato.syncdrive.android.model.util.sync.dv.SyncService",
            "members/com.bridato.syncdrive.android.ui.messaging.TransactionService",
            "members/com.bridato.syncdrive.android.model.transport.UploadQueue$UploadQueueService",
            "members/com.bridato.syncdrive.android.model.transport.DownloadQueue$DownloadQueueService",
            "members/com.bridato.syncdrive.android.model.util.sync.WaitForWifiService",
            "members/com.bridato.syncdrive.android.ui.util.WipeService",
            "members/com.bridato.syncdrive.android.model.share.ShareStateManager$ShareStateUpdateService",
            "members/com.bridato.syncdrive.android.model.sdk.CloudInterfaceService",
            "members/com.bridato.syncdrive.android.model.stories.service.StoryGenerationService",
            "members/com.bridato.syncdrive.android.ui.nab.gcm.GcmIntentService",
            "members/com.bridato.syncdrive.android.ui.gcm.LocalyticsIntentService",
            "members/com.bridato.syncdrive.android.ui.gcm.LocalyticsExternalLinkNotificationClickReceiver",
            "members/com.torsavio.android.sync.service.impl.handler.AndroidNetworkNotificationHandler",
            "members/com.bridato.syncdrive.android.model.flashbacks.FlashBacksGenerationService",
            "members/com.bridato.syncdrive.android.model.util.sync.dv.SyncAdapterIntentService",
            "members/com.bridato.syncdrive.android.ui.cast.CastNotificationService",
            "members/com.bridato.syncdrive.android.model.util.sync.dv.provider.VaultProvider",
            "members/com.bridato.syncdrive.android.model.stories.dataStore.StoriesContentProvider",
            "members/com.bridato.syncdrive.android.model.cs.db.provider.CsContentProvider",
            "members/com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog",
            "members/com.bridato.syncdrive.android.ui.gui.dialogs.factory.DeleteSingleFileDialog",
            "members/com.bridato.syncdrive.android.ui.gui.widget.ItemsListView",
            "members/com.bridato.syncdrive.android.ui.gui.dialogs.factory.SelectionDialog",
            "members/com.bridato.syncdrive.android.ui.gui.widget.SquareGridLayoutManager",
            "members/com.bridato.syncdrive.android.ui.gui.widget.ZoomableImageView",
            "members/com.bridato.syncdrive.android.ui.customViews.FixedCropImageView",
            "members/com.bridato.syncdrive.android.ui.gui.widget.ConnectionsCard.ConnectionsCardView",
            "members/com.bridato.syncdrive.android.ui.gui.widget.ConnectionsCard.ConnectionsDataClassView",
            "members/com.bridato.syncdrive.android.ui.gui.widget.CustomDrawerLayout",
            "members/com.bridato.syncdrive.android.ui.nab.util.DataClassesLoader",
            "members/com.bridato.syncdrive.android.ui.customViews.FontTextView",
            "members/com.bridato.syncdrive.android.ui.customViews.FontButtonView",
            "members/com.bridato.syncdrive.android.ui.gui.widget.DialogButtons",
            "members/com.bridato.syncdrive.android.ui.gui.widget.SnapshotView",
            "members/com.bridato.syncdrive.android.ui.gui.widget.RestoreScannerView",
            "members/com.bridato.syncdrive.android.ui.gui.widget.RestoreActionView",
            "members/com.bridato.syncdrive.android.ui.gui.widget.DialogTitle",
            "members/com.bridato.syncdrive.android.ui.gui.widget.BackupActionView",
            "members/com.bridato.syncdrive.android.ui.gui.widget.RecentStoriesCard.RecentStoryView",
            "members/com.bridato.syncdrive.android.ui.nab.customViews.SwiperControl",
            "members/com.bridato.syncdrive.android.ui.gui.widget.RecentStoriesCard.CarouselCardView",
            "members/com.bridato.syncdrive.android.ui.gui.widget.carousel.CarouselView",
            "members/com.bridato.syncdrive.android.ui.gui.widget.AutoScrollViewPager",
            "members/com.bridato.syncdrive.android.ui.gui.activities.AppConfigurationSetting",
            "members/com.bridato.syncdrive.android.ui.gui.fragments.BackupStatusFragment",
            "members/com.bridato.syncdrive.android.ui.gui.fragments.AppConfigurationSettingsFragment",
            "members/com.bridato.syncdrive.android.ui.gui.activities.MergeAccountsLoginActivity",
            "members/com.bridato.syncdrive.android.ui.gui.activities.MergeAccountsDetailActivity",
            "members/com.bridato.syncdrive.android.ui.gui.fragments.MergeAccountLoginFragment",
            "members/com.bridato.syncdrive.android.ui.gui.fragments.MergeAccountsDetailFragment",
            "members/com.bridato.syncdrive.android.ui.nab.util.ErrorDialogActivity",
            "com.minonia.android.analytics.Analytics",
            "members/com.bridato.syncdrive.android.model.analytics.AnalyticsInvocationHandler",
            "members/com.bridato.syncdrive.android.model.util.sync.BackupService",
            "members/com.bridato.syncdrive.android.model.analytics.AnalyticsInvocationHandler",
            "members/com.bridato.syncdrive.android.ui.gui.activities.StoryDemoActivity",
            "members/com.bridato.syncdrive.android.ui.gui.activities.RenameStoryActivity",
            "members/com.bridato.syncdrive.android.model.util.HuxRetryAlarmReceiver",
            "members/com.bridato.syncdrive.android.model.util.listeners.ClearNotifsBroadcastReceiver",
            "members/com.bridato.syncdrive.android.ui.receiver.StorageUpgradeActionReceiver",
            "members/com.bridato.syncdrive.android.model.util.StorageUpgradeNotificationBroadCast",
            "members/com.bridato.syncdrive.android.ui.messaging.PushReceiver",
            "members/com.bridato.syncdrive.android.ui.messaging.SmsReceiver",
            "members/com.bridato.syncdrive.android.ui.pulltoRefresh.indexable.RecycleIndelibleListView",
            "members/com.bridato.syncdrive.android.ui.gui.fragments.BackupActionFragment",
            "members/com.bridato.syncdrive.android.ui.gui.fragments.ItemBackupScreenFragment",
            "members/com.bridato.syncdrive.android.ui.gui.activities.PhotoPrintShopActivity",
            "members/com.bridato.syncdrive.android.ui.cast.CastManagerActionReceiver",
            "members/com.bridato.syncdrive.android.model.util.StorageFullNotificationBroadcast",
            "members/com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers.MmNotificationHandler$MmNotificationHandlerService",
            "members/com.bridato.syncdrive.android.model.util.sync.ParcelableBackupSession",
            "members/com.bridato.syncdrive.android.model.util.sync.RemoteBackupSession",
            "members/com.bridato.syncdrive.android.model.content.FileProvider",
            "members/com.bridato.syncdrive.android.ui.gui.activities.AtpAuthRetryActivity",
            "members/com.bridato.syncdrive.android.ui.gui.activities.CreateSlideshowActivity",
            "members/com.torsavio.android.sync.provider.dataclasses.CHDataclassesProvider",
            "members/com.torsavio.android.sync.receivers.SmsBroadcastReceiver",
            "members/com.torsavio.android.sync.receivers.AlarmBroadcastReceiver",
            "members/com.bridato.syncdrive.android.ui.cast.object.PictureCastObject",
            "members/com.bridato.syncdrive.android.ui.cast.object.VideoCastObject",
            "members/com.bridato.syncdrive.android.ui.cast.object.AudioCastObject",
            "members/com.bridato.syncdrive.android.ui.cast.dialog.DeviceSelectionDialogFragment",
            "members/com.bridato.syncdrive.android.ui.cast.CastController",
            "members/com.bridato.syncdrive.android.ui.musicplayer.CastCompatibleMediaPlayer",
            "members/com.bridato.syncdrive.android.ui.gui.widget.MusicControlsView",
            "members/com.minonia.mockable.android.os.Build",
            "members/com.bridato.syncdrive.android.ui.gui.widget.samlview.SamlAuthView",
            "members/com.bridato.syncdrive.android.ui.gui.activities.AppsUsingCloudActivity",
            "members/com.bridato.syncdrive.android.ui.gui.widget.promocard.PromoCardContainer",};

    private static final Class<?>[] includedModules = {};

    private static final Class<?>[] includedModuleTypes = {};

  /**
   * The graph calls this while it collects bindings, and each call creates a new adapter for every
   * provider method. Nothing is resolved here: an adapter records only its key, its singleton flag
   * and the module, and looks up its dependencies later in attach. Contribution order therefore
   * carries no meaning. MMCountHandler, for example, is contributed before ServerMessageStore,
   * which it needs, and still links, because the linker only searches for keys once this method
   * has added them all.
   */
  @Override
public final void getBindings(BindingsGroup bindings, Object moduleObject) {
    // The graph hands over the module instance as a plain Object. Any other class fails this cast
    // with ClassCastException before a single binding is contributed, so the graph must be built
    // with a SyncDriveModule instance.
    SyncDriveModule module = (SyncDriveModule) moduleObject;
    // Context is the key most often requested by the adapters in this file. CastObjectFactory,
    // BaseController, the targetSdkVersion Integer, PermissionManager, StoryCurator, StoryBuilder,
    // the handset-storage binding, LocalMediaScanner and LocalDocumentsHandler all ask for this
    // exact string, so renaming the type or adding a qualifier here breaks every one of them.
    bindings.contributeProvidesBinding("android.content.Context", new ProvideContextProvidesAdapter(module));
    // FontUtil is the only adapter here that asks for the AssetManager key. It does so from its
    // attach, so both bindings must be present when FontUtil is first requested.
    bindings.contributeProvidesBinding("android.content.res.AssetManager", new ProvideAssetManagerProvidesAdapter(module));
    // The application-level listener and helper keys from here to AuthenticationListener have no
    // dependencies: each adapter calls its module method with no arguments and is a singleton. The
    // MmSyncValueMigrationListener key is also requested by the MMCountHandler adapter, so that
    // handler receives the same cached listener as every other injection site.
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.application.ErrorListener", new ProvideErrorListenerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.application.SyncListener", new ProvideSyncListenerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.application.HuxRetryHelper", new ProvideHuxRetryHelperProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.util.sync.mm.MmSyncValueMigrationListener", new ProvideMmSyncValueMigrationListenerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.application.NotificationCreator", new ProvideNotificationCreatorProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.application.LcidChangeListener", new ProvideLcidChangeListenerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.auth.AuthenticationListener", new ProvideAuthenticationListenerProvidesAdapter(module));
    // Resources feeds two adapters: the android Configuration binding (and through it the
    // screenLayout Integer) and PermissionRequestFactory. Because Resources is a singleton, both
    // receive the one object returned by provideResources.
    bindings.contributeProvidesBinding("android.content.res.Resources", new ProvideResourcesProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.content.pm.PackageManager", new ProvidePackageManagerProvidesAdapter(module));
    // The Environment key names the mockable Environment wrapper, not android.os.Environment. It
    // is requested only by the handset-storage adapter, which needs it together with Log, Context
    // and HandsetStorageOther.
    bindings.contributeProvidesBinding("com.minonia.mockable.android.os.Environment", new ProvideEnvironmentProvidesAdapter(module));
    // This key names android.content.res.Configuration. The unqualified Configuration imported
    // into this file is the lcc platform type, which is bound separately under the Named atp
    // qualifier. The two keys therefore never collide, even though both adapters talk about a
    // Configuration and the android one must be written with its full name in code.
    bindings.contributeProvidesBinding("android.content.res.Configuration", new ProvideConfigurationProvidesAdapter(module));
    // Qualified keys take the form "@javax.inject.Named(\"x\")/type". The qualifier and the type
    // both belong to the key, so this Integer is distinct from the other named Integer bindings
    // below.
    bindings.contributeProvidesBinding("@javax.inject.Named(\"screenLayout\")/java.lang.Integer", new ProvideScreenLayoutProvidesAdapter(module));
    // The system-service keys from ConnectivityManager through ContentResolver all come from
    // module methods with no arguments, and all are flagged singleton. Each service is therefore
    // fetched once per graph and the same object goes to every injection site that names its type.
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
    // MMCountHandler is contributed before the ServerMessageStore binding it requests, and before
    // the PreferencesEndPointImpl it also needs. That is harmless: requestBinding in its attach
    // only runs after getBindings has returned, when every key from this method is already
    // registered.
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.util.sync.mm.MMCountHandler", new ProvideMMCountHandlerProvidesAdapter(module));
    // LocalDocumentsBrowser and LocalDocumentsHandler are linked in a chain. The handler's adapter
    // requests this browser key, which in turn requests LocalDocumentsBrowserImpl, so one browser
    // object built by provideLocalDocumentsBrowser is shared by the handler and any other
    // consumer.
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.gui.description.local.LocalDocumentsBrowser", new ProvideLocalDocumentsBrowserProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.gui.description.local.LocalDocumentsHandler", new ProvideLocalDocumentsHandlerProvidesAdapter(module));
    // The unqualified Log key is a singleton that wraps whatever LogImpl resolves to. Fourteen
    // adapters in this file request it, among them the HTTP logging interceptor, the five families
    // of Platform adapters, the message state stores, MMCountHandler and LocalMediaScanner, so
    // changing this key touches all of them.
    bindings.contributeProvidesBinding("com.minonia.android.util.Log", new ProvideLogProvidesAdapter(module));
    // PreferencesEndPoint is bound here from PreferencesEndPointImpl. MMCountHandler, however,
    // requests the PreferencesEndPointImpl key itself rather than this interface key, so it
    // receives whatever that key resolves to, apart from the cached object this singleton holds.
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", new ProvidePreferencesEndPointProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.manager.ListCacheManager", new ProvideListCacheManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.manager.FileCacheManager", new ProvideFileCacheManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.configuration.DeviceProperties", new ProvideDevicePropertiesProvidesAdapter(module));
    // Each of the five families atp, mm, osg, dv and cs contributes a pair of Platform keys: a
    // plain name and a name ending in Android. In every pair the plain Platform adapter requests
    // the Android one together with Log and Client, and the Android one requests its family's
    // configuration. Both Platform keys of a family share the one Platform type and differ only by
    // qualifier.
    bindings.contributeProvidesBinding("@javax.inject.Named(\"atp\")/com.bridato.lcc.platform.Platform", new ProvideAtpPlatformProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(\"atpAndroid\")/com.bridato.lcc.platform.Platform", new ProvideAtpAndroidPlatformProvidesAdapter(module));
    // The atp family is the only one whose configuration passes through a qualified lcc
    // Configuration key. This binding wraps AtpConfiguration, and both the atpAndroid Platform and
    // ATPOperationFactory request it, so both receive the same cached Configuration.
    bindings.contributeProvidesBinding("@javax.inject.Named(\"atp\")/com.bridato.lcc.platform.Configuration", new ProvideAtpConfigurationProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.LocalDataEndPoint", new ProvideLocalDataEndPointProvidesAdapter(module));
    // Two String bindings that differ only by their Named qualifier. An unqualified String request
    // matches neither, and a typo in the qualifier at an injection site gives a key that this
    // module never supplies.
    bindings.contributeProvidesBinding("@javax.inject.Named(\"applicationDebugFile\")/java.lang.String", new ProvideApplicationDebugFileProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(\"applicationLabel\")/java.lang.String", new ProvideApplicationLabelProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.UserEndPoint", new ProvideUserEndPointProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.auth.AuthenticationManager", new ProvideAuthenticationManagerProvidesAdapter(module));
    // Calendar is not a singleton, so every injection site triggers a fresh call to
    // provideCalendar. Two fields injected in the same pass therefore each get the result of their
    // own call.
    bindings.contributeProvidesBinding("java.util.Calendar", new ProvideCalendarProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.workers.FileController", new ProvideFileControllerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.util.sync.mm.MessageManager", new ProvideMessageManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.mappers.QueryMapper", new ProvideQueryMapperProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.util.sync.mm.ServerMessageStore", new ProvideServerMessageStoreProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.util.sync.mm.Network", new ProvideNetworkProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.datalayer.api.dv.user.UsageManager", new ProvideUsageManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.datalayer.store.LocalFileManager", new ProvideLocalFileManagerProvidesAdapter(module));
    // The mm pair follows the same shape as atp: the plain mm Platform requests mmAndroid, Log and
    // Client, and mmAndroid requests MmConfiguration. MMOperationFactory requests the plain mm
    // key. All three are singletons, so the chain is built once.
    bindings.contributeProvidesBinding("@javax.inject.Named(\"mm\")/com.bridato.lcc.platform.Platform", new ProvideMmPlatformProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(\"mmAndroid\")/com.bridato.lcc.platform.Platform", new ProvideMmAndroidPlatformProvidesAdapter(module));
    // Three singleton SharedPreferences are bound in this method, under the qualifiers mm,
    // jsonStore and analytics. Each comes from its own module method, so they may be separate
    // preference files; an unqualified SharedPreferences request matches none of them.
    bindings.contributeProvidesBinding("@javax.inject.Named(\"mm\")/android.content.SharedPreferences", new ProvideMessageManagerSharedPreferencesProvidesAdapter(module));
    // A generic key is written as the type with its type arguments separated by a comma and a
    // space. An injection site of Map<MessageType, MessageTypeParameters> produces exactly this
    // string; a different spelling, or a raw Map, names a key with no provider.
    bindings.contributeProvidesBinding("java.util.Map<com.bridato.syncdrive.android.model.util.sync.mm.MessageType, com.bridato.syncdrive.android.model.util.sync.mm.MessageTypeParameters>", new ProvideMessageTypeParametersMapProvidesAdapter(module));
    // The message-type bindings come as triples named call, sms and mms: parameters, state store
    // and state database helper, plus a delete and an import page size each. The parameters
    // adapter of a type requests that type's state store and page sizes, and the map binding
    // collects the three parameters objects.
    bindings.contributeProvidesBinding("@javax.inject.Named(\"mms\")/com.bridato.syncdrive.android.model.util.sync.mm.MessageTypeParameters", new ProvideMmsMessageTypeParametersProvidesAdapter(module));
    // The six page-size Integers are not singletons, and each is requested as a Provider by its
    // type's parameters adapter. Every get() on such a Provider calls the page-size module method
    // again against ApiConfigManager, instead of reusing a value fixed when the parameters were
    // built.
    bindings.contributeProvidesBinding("@javax.inject.Named(\"mmsDelete\")/java.lang.Integer", new ProvideMmsDeletePageSizeProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(\"mmsImport\")/java.lang.Integer", new ProvideMmsImportPageSizeProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(\"smsDelete\")/java.lang.Integer", new ProvideSmsDeletePageSizeProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(\"smsImport\")/java.lang.Integer", new ProvideSmsImportPageSizeProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(\"callDelete\")/java.lang.Integer", new ProvideCallDeletePageSizeProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(\"callImport\")/java.lang.Integer", new ProvideCallImportPageSizeProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(\"sms\")/com.bridato.syncdrive.android.model.util.sync.mm.MessageTypeParameters", new ProvideSmsMessageTypeParametersProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(\"call\")/com.bridato.syncdrive.android.model.util.sync.mm.MessageTypeParameters", new ProvideCallMessageTypeParametersProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(\"call\")/com.bridato.syncdrive.android.model.util.sync.mm.MessageStateStore", new ProvideCallMessageStateStoreProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(\"sms\")/com.bridato.syncdrive.android.model.util.sync.mm.MessageStateStore", new ProvideSmsMessageStateStoreProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(\"mms\")/com.bridato.syncdrive.android.model.util.sync.mm.MessageStateStore", new ProvideMmsMessageStateStoreProvidesAdapter(module));
    // The three state database helpers are not singletons. Each state store requests its own named
    // helper once, and because the stores are singletons only that one helper instance per type is
    // kept. Any other injection of a named helper gets a new call.
    bindings.contributeProvidesBinding("@javax.inject.Named(\"call\")/com.bridato.syncdrive.android.model.util.sync.mm.MessageStateDatabaseHelper", new ProvideCallMessageStateDatabaseHelperProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(\"sms\")/com.bridato.syncdrive.android.model.util.sync.mm.MessageStateDatabaseHelper", new ProvideSmsMessageStateDatabaseHelperProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(\"mms\")/com.bridato.syncdrive.android.model.util.sync.mm.MessageStateDatabaseHelper", new ProvideMmsMessageStateDatabaseHelperProvidesAdapter(module));
    // The non-sync and sync RemoteFileManager keys differ only by qualifier. The non-sync adapter
    // builds from RemoteFileManagerImplFactory and the sync adapter from
    // RemoteFileManagerSyncImpl. Both call a module method named provideRemoteFileManager, and
    // Java overloading picks which one by the argument's static type.
    bindings.contributeProvidesBinding("@javax.inject.Named(\"non-sync\")/com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager", new ProvideRemoteFileManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(\"sync\")/com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager", new ProvideRemoteFileManagerProvidesAdapter2(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(\"osg\")/com.bridato.lcc.platform.Platform", new ProvideOsgPlatformProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(\"osgAndroid\")/com.bridato.lcc.platform.Platform", new ProvideOsgAndroidPlatformProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistManager", new ProvidePlaylistManagerProvidesAdapter(module));
    // A nested type's key uses the binary class name with a dollar sign, so an injection of
    // ThumbnailCacheManager.Downloader resolves to this string. The ThumbnailCacheManager adapter
    // requests it wrapped in a Provider key.
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager$Downloader", new ProvideDownloaderProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint", new ProvideRemoteDataEndPointProvidesAdapter(module));
    // The media upload listener is built from the singleton LocalMediaScanner contributed just
    // below, so the listener and the scanner refer to the one scanner object of the graph.
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.transport.UploadQueue$OnMediaUploadListener", new ProvideMediaUploadListenerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner", new ProvidesLocalMediaScannerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistDefinitionManager", new ProvidePlaylistDefinitionManagerProvidesAdapter(module));
    // RemoteFolderManager follows the same non-sync and sync split as RemoteFileManager. Here the
    // non-sync adapter takes RemoteFolderManagerImpl rather than a factory, and both adapters call
    // overloads of provideRemoteFolderManager.
    bindings.contributeProvidesBinding("@javax.inject.Named(\"non-sync\")/com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFolderManager", new ProvideRemoteFolderManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(\"sync\")/com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFolderManager", new ProvideRemoteFolderManagerProvidesAdapter2(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager", new ProvideIntentActivityManagerProvidesAdapter(module));
    // dv is one of the two families whose Platform keys are not singletons (cs is the other). Each
    // request for the dv Platform runs provideDvPlatform again, and also provideDvAndroidPlatform,
    // because the adapter asks for the dvAndroid key every time.
    bindings.contributeProvidesBinding("@javax.inject.Named(\"dv\")/com.bridato.lcc.platform.Platform", new ProvideDvPlatformProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(\"dvAndroid\")/com.bridato.lcc.platform.Platform", new ProvideDvAndroidPlatformProvidesAdapter(module));
    // This unqualified SearchManager is the model's own type from the datalayer package, not
    // android.app.SearchManager bound earlier. The package is part of the key, so the two are
    // distinct bindings that share a simple name.
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.datalayer.api.dv.user.SearchManager", new ProvideSearchManagerProvidesAdapter2(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(\"sync\")/com.bridato.syncdrive.android.model.datalayer.api.dv.user.SearchManager", new ProvideSearchManagerProvidesAdapter3(module));
    // RemoteFolderManagerEx is bound only under the sync qualifier; no unqualified or non-sync key
    // for it is contributed. An injection without Named sync finds no provider in this module.
    bindings.contributeProvidesBinding("@javax.inject.Named(\"sync\")/com.bridato.syncdrive.android.model.datalayer.api.dvext.user.RemoteFolderManagerEx", new ProvideRemoteFolderManagerExProvidesAdapter(module));
    // RepositoryManager's non-sync variant is the unqualified key, unlike RemoteFileManager and
    // RemoteFolderManager, whose non-sync variants carry Named non-sync. An unqualified
    // RepositoryManager or SearchManager therefore gets the Impl class, while the sync versions
    // need the Named sync qualifier.
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.datalayer.api.dv.user.RepositoryManager", new ProvideRepositoryManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(\"sync\")/com.bridato.syncdrive.android.model.datalayer.api.dv.user.RepositoryManager", new ProvideRepositoryManagerProvidesAdapter2(module));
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
    // ThreadFactory is a singleton requested by both LocalMediaScanner and FileCacheManager, so
    // the two receive the same factory object.
    bindings.contributeProvidesBinding("java.util.concurrent.ThreadFactory", new ProvideThreadFactoryProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.lcc.atp.ATPOperationFactory", new ProvideAtpOperationFactoryProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.util.ObjectOutputStreamFactory", new ProvideObjectOutputStreamFactoryProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.util.ObjectInputStreamFactory", new ProvideObjectInputStreamFactoryProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionFactory", new ProvideLocalDescriptionFactoryProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.content.UriMatcher", new ProvideUriMatcherProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.util.MessageLooperThread", new ProvideMessageLooperThreadProvidesAdapter(module));
    // The appenrichApiKey String is not cached. Each injection calls providesApiKey with the
    // ApiConfigManager, so the value is read again at every injection site.
    bindings.contributeProvidesBinding("@javax.inject.Named(\"appenrichApiKey\")/java.lang.String", new ProvidesApiKeyProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager$Downloaders", new ProvideDownloadersProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.IntentStrings", new ProvideIntentStringsProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager", new ProvideThumbnailCacheManagerProvidesAdapter(module));
    // The analytics bindings: an ExecutorService named analytics_executor, an Analytics named
    // analytics-iml built from AnalyticsImpl, a String named analytics_config, and the unqualified
    // Analytics built from AnalyticsInvocationHandler. The two Analytics keys are separate
    // singletons, each with its own cached object.
    bindings.contributeProvidesBinding("@javax.inject.Named(\"analytics_executor\")/java.util.concurrent.ExecutorService", new ProvideAnalyticsHandlerProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(\"analytics-iml\")/com.minonia.android.analytics.Analytics", new ProvideAnalyticsImplementationProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(\"analytics_config\")/java.lang.String", new ProvideAnalyticsConfigProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.minonia.android.analytics.Analytics", new ProvidesAnalyticsProvidesAdapter(module));
    // ContentValues and Bundle are not singletons, so each request calls the module method again.
    // The message state stores take ContentValues through a Provider, and every get() on it makes
    // a new module call.
    bindings.contributeProvidesBinding("android.content.ContentValues", new ProvideContentValuesProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.os.Bundle", new ProvideBundleProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(\"calls\")/android.net.Uri", new ProvideCallsContentUriProvidesAdapter(module));
    // Handler is not a singleton: each injection calls provideHandler, so separate consumers get
    // the result of separate calls.
    bindings.contributeProvidesBinding("android.os.Handler", new ProvideHandlerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.nab.utils.JsonStore", new ProvideJsonStoreProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.view.WindowManager", new ProvideWindowManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("java.util.Properties", new ProvidePropertiesProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.ui.util.FontUtil", new ProvideFontUtilProvidesAdapter(module));
    // The story bindings: StoryBuilder and Curator come straight from Context and are not cached;
    // StoryStore, StoryPreferences and the two story UI factories wrap Impl classes and are
    // singletons; MediaItemProvider, StoryVisitor and FlashBacksStore wrap Impl classes but are
    // not cached.
    bindings.contributeProvidesBinding("com.altarel.realtimes.StoryBuilder", new ProvideStoryBuilderProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.stories.dataStore.StoryStore", new ProvideStoryStoreProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.stories.utils.StoryPreferences", new ProvideStoryPreferencesProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.altarel.realtimes.Curator", new ProvideStoryCuratorProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.altarel.realtimes.MediaItemProvider", new ProvideMediaItemProviderProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.ui.adapters.StoryDescriptionItemAdapterFactory", new ProvideStoryDescriptionItemAdapterFactoryProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.ui.adapters.StoryListPagingMechanismFactory", new ProvideStoryListPagingMechanismFactoryProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.visitor.StoryVisitor", new ProvideStoryVisitorProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.flashbacks.dataStore.FlashBacksStore", new ProvideFlashBackStoreProvidesAdapter(module));
    // PermissionRequestFactory and PermissionManager are both singletons, and the manager's
    // adapter requests the factory key. The manager therefore holds the same factory that any
    // other injection of PermissionRequestFactory gets.
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.permission.PermissionRequestFactory", new ProvidesPermissionRequestFactoryProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.permission.PermissionManager", new ProvidesPermissionManagerProvidesAdapter(module));
    // Both Integer keys here carry a Named qualifier. An injected int field with
    // @Named("api-level") boxes to this same java.lang.Integer key, and a missing qualifier gives
    // a key that no adapter in this module supplies.
    bindings.contributeProvidesBinding("@javax.inject.Named(\"api-level\")/java.lang.Integer", new ProvidesApiLevelProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(\"targetSdkVersion\")/java.lang.Integer", new ProvidesTargetSdkVersionProvidesAdapter(module));
    // The backup Account is not cached. Each injection calls providesBackupAccount with NabUiUtils
    // again, so the account is looked up at every injection site.
    bindings.contributeProvidesBinding("@javax.inject.Named(\"backup-account\")/android.accounts.Account", new ProvidesBackupAccountProvidesAdapter(module));
    // The cs pair, like dv, is not cached. CSOperationFactory requests the cs Platform once, as a
    // singleton, and keeps it. Another direct injection of the cs Platform builds a fresh cs
    // Platform and, through it, a fresh csAndroid Platform.
    bindings.contributeProvidesBinding("@javax.inject.Named(\"cs\")/com.bridato.lcc.platform.Platform", new ProvideCsPlatformProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(\"csAndroid\")/com.bridato.lcc.platform.Platform", new ProvideCsAndroidPlatformProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.lcc.cs.CSOperationFactory", new ProvideCsOperationFactoryProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.SavedStoryEndPoint", new ProvideSavedStoryEndPointProvidesAdapter(module));
    // The main Looper, the two FileProvider strings and Uri.Builder are not cached, so each
    // injection site gets the result of its own module call. For Uri.Builder, whose setters change
    // the builder's state, this means consumers do not share one builder unless the module method
    // itself returns one.
    bindings.contributeProvidesBinding("@javax.inject.Named(\"main\")/android.os.Looper", new ProvidesMainLooperProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(\"fileProviderScheme\")/java.lang.String", new ProvidesFileProviderSchemeProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(\"fileProviderAuthority\")/java.lang.String", new ProvidesFileProviderAuthorityProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.net.Uri$Builder", new ProvidesUriBuilderProvidesAdapter(module));
    // ISyncManager is bound from SyncManagerImpl, which no adapter in this module provides, so the
    // linker has to find that key elsewhere in the graph.
    bindings.contributeProvidesBinding("com.torsavio.android.sync.rpc.ISyncManager", new ProvidesISyncManagerProvidesAdapter(module));
    // ContextCompat and ActivityCompat here are the mockable wrappers, not the support-library
    // classes. Both are built from ApiConfigManager, and both are requested by PermissionManager.
    bindings.contributeProvidesBinding("com.minonia.mockable.android.support.v4.content.ContextCompat", new ProvidesContextCompatProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.minonia.mockable.android.support.v4.app.ActivityCompat", new ProvidesActivityCompatProvidesAdapter(module));
    // The OkHttp bindings form a chain: Log feeds HttpLoggingInterceptor, the interceptor feeds
    // the client named Cloud, and the Cloud client feeds the clients named chunkUploads and
    // picasso. All four are singletons, so each module method runs at most once per graph.
    bindings.contributeProvidesBinding("okhttp3.logging.HttpLoggingInterceptor", new ProvideHttpLoggingInterceptorProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(\"Cloud\")/okhttp3.OkHttpClient", new ProvidesCloudOKHttpClientProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(\"chunkUploads\")/okhttp3.OkHttpClient", new ProvidesChunkOKHttpClientProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(\"picasso\")/okhttp3.OkHttpClient", new ProvidesPicassoOKHttpClientProvidesAdapter(module));
    // Transport is bound from CloudTransport. The key for CloudTransport is not contributed here,
    // so it must resolve elsewhere in the graph.
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.transport.OkHttp.Transport", new ProvideCloudTransportProvidesAdapter(module));
    // jsonStore qualifies two types, SharedPreferences and Gson. Qualifier and type together form
    // the key, so the two bindings are independent even though they share the name.
    bindings.contributeProvidesBinding("@javax.inject.Named(\"jsonStore\")/android.content.SharedPreferences", new ProvidesChPreferencesProvidesAdapter(module));
    // retrofit.client.Client is a different key from the configuration Client requested by the
    // Platform adapters. Only the Retrofit one is contributed by this module; the configuration
    // Client must come from elsewhere in the graph.
    bindings.contributeProvidesBinding("retrofit.client.Client", new ProvidesRetrofitClientProvidesAdapter(module));
    bindings.contributeProvidesBinding("retrofit.RestAdapter$Builder", new ProvidesRetrofitBuilderProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(\"jsonStore\")/com.google.gson.Gson", new ProvidesChPrefGsonProvidesAdapter(module));
    // DataEncryption is a singleton, and the Encryption binding below requests it. Every
    // Encryption built here therefore wraps the same DataEncryption object.
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.model.util.cipher.DataEncryption", new ProvidesPasswordEncryptionProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.torsavio.syncml.sdk.utils.Encryption", new ProvidesEncryptionProvidesAdapter(module));
    // The provided key is the TermsOfServicesManager in the tos package, while its adapter
    // requests the one in ui.nab.util. That second key is not contributed by this method.
    bindings.contributeProvidesBinding("com.minonia.android.tos.TermsOfServicesManager", new ProvidesTosManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(\"analytics\")/android.content.SharedPreferences", new ProvidesAnalyticsPreferencesProvidesAdapter(module));
    // The Picasso binding carries the Stories qualifier. It is built from PicassoDownloader, not
    // from the picasso-named OkHttpClient contributed above; this adapter does not link the two.
    bindings.contributeProvidesBinding("@javax.inject.Named(\"Stories\")/com.squareup.picasso.Picasso", new ProvidePicassoProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.bridato.syncdrive.android.ui.cast.object.CastObjectFactory", new ProvidesCastObjectFactoryProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.pelvatix.smartview.controller.BaseController", new ProvidesBaseControllerProvidesAdapter(module));
    // ScheduledExecutorService is not cached: every injection site triggers a separate call to the
    // module's scheduledExecutorService method.
    bindings.contributeProvidesBinding("java.util.concurrent.ScheduledExecutorService", new ScheduledExecutorServiceProvidesAdapter(module));
  }

  /**
   * Binds the analytics-qualified SharedPreferences as a singleton with no dependencies. It
   * overrides neither attach nor getDependencies, so the inherited versions link nothing and
   * report nothing. The first request calls providesAnalyticsPreferences, and the linker returns
   * the cached object afterwards.
   */
  public static final class ProvidesAnalyticsPreferencesProvidesAdapter extends ProvidesBinding implements Provider 
   {
  private final SyncDriveModule module;

    public ProvidesAnalyticsPreferencesProvidesAdapter(SyncDriveModule module) {
      // The qualifier is part of the key, so this binding stays apart from the jsonStore and mm
      // SharedPreferences bindings. An injection site must use @Named("analytics") exactly to
      // reach it.
      super("@javax.inject.Named(\"analytics\")/android.content.SharedPreferences", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesAnalyticsPreferences");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final Object get() {
      return module.providesAnalyticsPreferences();
    }
  }

  /**
   * Adapts providesTosManager, turning the ui.nab.util TermsOfServicesManager binding into the
   * com.minonia.android.tos one.
   */
  public static final class ProvidesTosManagerProvidesAdapter extends ProvidesBinding implements Provider 
   {
  /**
   * Every adapter holds the module instance handed to getBindings, so calls from all adapters
   * reach the same SyncDriveModule object and any state it keeps.
   */
  private final SyncDriveModule module;
  /**
   * Set only in attach. Until the linker has attached this adapter the field is null, so get()
   * must not be reached before linking.
   */
  private Binding<TermsOfServicesManager> termsOfServicesManager;

    public ProvidesTosManagerProvidesAdapter(SyncDriveModule module) {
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
      // Reporting the one binding lets graph validation see the edge from this key to the
      // ui.nab.util manager. That edge is used when the graph checks for cycles and marks which
      // keys are used.
      getBindings.add(termsOfServicesManager);
    }

    @Override
    public final Object get() {
      // Not a singleton, so providesTosManager runs again for every injection. The ui.nab.util
      // manager passed in is whatever its own binding yields, cached or not.
      return module.providesTosManager(termsOfServicesManager.get());
    }
  }

  /**
   * Singleton Picasso under the Stories qualifier, built from a PicassoDownloader. getBindings
   * contributes no provider for PicassoDownloader, so the linker resolves it elsewhere in the
   * graph. The qualifier keeps this instance apart from any unqualified Picasso a consumer might
   * request.
   */
  public static final class ProvidePicassoProvidesAdapter extends ProvidesBinding implements Provider 
   {
  private final SyncDriveModule module;
  private Binding<PicassoDownloader> downloader;

    public ProvidePicassoProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(\"Stories\")/com.squareup.picasso.Picasso", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providePicasso");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      downloader = (Binding<PicassoDownloader>) linker.requestBinding("com.bridato.syncdrive.android.ui.description.visitor.util.PicassoDownloader", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(downloader);
    }

    @Override
    public final Object get() {
      // Because the adapter is a singleton, the linker calls this once and hands the same Picasso
      // to every Stories-qualified injection site afterwards.
      return module.providePicasso(downloader.get());
    }
  }

  /**
   * Builds the CastObjectFactory from the singleton Context. It is not cached, so each injection
   * gets its own call to providesCastObjectFactory, all fed the same Context.
   */
  public static final class ProvidesCastObjectFactoryProvidesAdapter extends ProvidesBinding implements Provider 
   {
  private final SyncDriveModule module;
  private Binding<Context> context;

    public ProvidesCastObjectFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.ui.cast.object.CastObjectFactory", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesCastObjectFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(context);
    }

    @Override
    public final Object get() {
      return module.providesCastObjectFactory(context.get());
    }
  }

  /**
   * Provides BaseController from the smartview controller package, built from Context. It is not
   * cached: each injection triggers a separate module call with the shared Context.
   */
  public static final class ProvidesBaseControllerProvidesAdapter extends ProvidesBinding implements Provider 
   {
  private final SyncDriveModule module;
  private Binding<Context> context;

    public ProvidesBaseControllerProvidesAdapter(SyncDriveModule module) {
      super("com.pelvatix.smartview.controller.BaseController", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesBaseController");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(context);
    }

    @Override
    public final Object get() {
      return module.providesBaseController(context.get());
    }
  }

  /**
   * No dependencies and not cached. The module method is named scheduledExecutorService, without
   * the usual provide prefix; the name passed to super only labels error messages, so it must
   * match the method name only for those messages to be accurate.
   */
  public static final class ScheduledExecutorServiceProvidesAdapter extends ProvidesBinding implements Provider 
   {
  private final SyncDriveModule module;

    public ScheduledExecutorServiceProvidesAdapter(SyncDriveModule module) {
      super("java.util.concurrent.ScheduledExecutorService", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "scheduledExecutorService");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final Object get() {
      return module.scheduledExecutorService();
    }
  }
    /**
     * No class gets static field injection from this module; this empty array reaches
     * ModuleAdapter as its staticInjections.
     */
    private static final Class<?>[] staticInjections = new Class[0];

    /**
     * No modules are included, so the keys that adapters here request must come from this module's
     * own getBindings or from bindings the linker can create for itself, such as classes with
     * injectable constructors.
     */
    private static final Class<?>[] includes = new Class[0];


    /**
     * Passes the injectable-type list and the module flags to ModuleAdapter. Because overrides is
     * false, these bindings go into the graph's ordinary set, where a second non-overriding module
     * providing the same key, Log for example, would clash. A module marked as overriding could
     * replace any of these keys. complete is true and library is false, so the module is expected
     * to supply its own dependencies and its bindings stay subject to the library's unused-binding
     * checks.
     */
    public SyncDriveModule$$ModuleAdapter() {
        super(SyncDriveModule.class, injectMemberKeys, staticInjections, false /*overrides*/, includes, true /*complete*/, false /*library*/);
    }

    /**
     * Adapts the singleton DataEncryption to the syncml sdk's Encryption type. This adapter is not
     * cached, so every injection calls providesEncryption again, each time with the same
     * DataEncryption.
     */
    public static final class ProvidesEncryptionProvidesAdapter extends ProvidesBinding<Encryption> implements Provider<Encryption> {
        private final SyncDriveModule module;
        private Binding<DataEncryption> encryptionBinding;

        public ProvidesEncryptionProvidesAdapter(SyncDriveModule module) {
            super("com.torsavio.syncml.sdk.utils.Encryption", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesEncryption");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public void attach(Linker linker) {
            // The requested key is the DataEncryption binding contributed by this same module.
            // Changing that provider's key or qualifier requires the same change here, since the
            // link is only this string.
            encryptionBinding = (Binding<DataEncryption>) linker.requestBinding("com.bridato.syncdrive.android.model.util.cipher.DataEncryption", SyncDriveModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMemberBindings) {
            getBindings.add(encryptionBinding);
        }

        @Override
        public Encryption get() {
            return module.providesEncryption(encryptionBinding.get());
        }

    }

    /**
     * Singleton DataEncryption with no dependencies. It is the source for Encryption above and for
     * any class that injects DataEncryption directly, and all of them share the object created by
     * the first call.
     */
    public static final class ProvidesPasswordEncryptionProvidesAdapter extends ProvidesBinding<DataEncryption> implements Provider<DataEncryption> {
        private final SyncDriveModule module;

        public ProvidesPasswordEncryptionProvidesAdapter(SyncDriveModule module) {
            super("com.bridato.syncdrive.android.model.util.cipher.DataEncryption", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesPasswordEncryption");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public DataEncryption get() {
            return module.providesPasswordEncryption();
        }

    }

    /**
     * Singleton Gson under the jsonStore qualifier. Its key differs from an unqualified Gson, so
     * code that injects Gson without the qualifier does not receive this instance.
     */
    public static final class ProvidesChPrefGsonProvidesAdapter extends ProvidesBinding<Gson> implements Provider<Gson> {
        private final SyncDriveModule module;

        public ProvidesChPrefGsonProvidesAdapter(SyncDriveModule module) {
            super("@javax.inject.Named(\"jsonStore\")/com.google.gson.Gson", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesChPrefGson");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public Gson get() {
            return module.providesChPrefGson();
        }

    }

    /**
     * Retrofit's RestAdapter.Builder is mutable and is bound here as a singleton, so every
     * consumer of this key holds the same builder object. A setting one consumer applies to it is
     * visible to all the others.
     */
    public static final class ProvidesRetrofitBuilderProvidesAdapter extends ProvidesBinding<RestAdapter.Builder> implements Provider<RestAdapter.Builder> {
        private final SyncDriveModule module;

        public ProvidesRetrofitBuilderProvidesAdapter(SyncDriveModule module) {
            super("retrofit.RestAdapter$Builder", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesRetrofitBuilder");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public RestAdapter.Builder get() {
            return module.providesRetrofitBuilder();
        }

    }

    /**
     * The Retrofit client key is spelled in full in code because the simple name Client in this
     * file means the configuration Client. This singleton has no dependencies.
     */
    public static final class ProvidesRetrofitClientProvidesAdapter extends ProvidesBinding<retrofit.client.Client> implements Provider<retrofit.client.Client> {
        private final SyncDriveModule module;

        public ProvidesRetrofitClientProvidesAdapter(SyncDriveModule module) {
            super("retrofit.client.Client", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesRetrofitClient");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public retrofit.client.Client get() {
            return module.providesRetrofitClient();
        }

    }

    /**
     * Singleton SharedPreferences under jsonStore, which shares the qualifier with the Gson
     * binding. Neither adapter links to the other; any pairing between them happens in the classes
     * that inject both.
     */
    public static final class ProvidesChPreferencesProvidesAdapter extends ProvidesBinding<SharedPreferences> implements Provider<SharedPreferences> {
        private final SyncDriveModule module;

        public ProvidesChPreferencesProvidesAdapter(SyncDriveModule module) {
            super("@javax.inject.Named(\"jsonStore\")/android.content.SharedPreferences", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesChPreferences");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public SharedPreferences get() {
            return module.providesChPreferences();
        }

    }

    /**
     * Binds the Transport interface from CloudTransport, which no adapter here provides. As a
     * singleton it calls provideCloudTransport once, so every Transport consumer shares one
     * object.
     */
    public static final class ProvideCloudTransportProvidesAdapter extends ProvidesBinding<Transport> implements Provider<Transport> {
        private final SyncDriveModule module;
        private Binding<CloudTransport> cloudTransportBinding;

        public ProvideCloudTransportProvidesAdapter(SyncDriveModule module) {
            super("com.bridato.syncdrive.android.model.transport.OkHttp.Transport", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideCloudTransport");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public void attach(Linker linker) {
            cloudTransportBinding = (Binding<CloudTransport>) linker.requestBinding("com.bridato.syncdrive.android.model.transport.OkHttp.CloudTransport", SyncDriveModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMemberBindings) {
            getBindings.add(cloudTransportBinding);
        }

        @Override
        public Transport get() {
            return module.provideCloudTransport(cloudTransportBinding.get());
        }

    }

    /**
     * Singleton client named picasso, derived from the Cloud client. Requesting this key forces
     * the Cloud client, and through it the logging interceptor and Log, to be built first if they
     * have not been already.
     */
    public static final class ProvidesPicassoOKHttpClientProvidesAdapter extends ProvidesBinding<OkHttpClient> implements Provider<OkHttpClient> {
        private final SyncDriveModule module;
        private Binding<OkHttpClient> cloudClientBinding;

        public ProvidesPicassoOKHttpClientProvidesAdapter(SyncDriveModule module) {
            super("@javax.inject.Named(\"picasso\")/okhttp3.OkHttpClient", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesPicassoOKHttpClient");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public void attach(Linker linker) {
            // The request is for the Cloud-qualified client, not the picasso one. A self-reference
            // here would make this binding depend on itself, and validation reports such a
            // dependency as a cycle.
            cloudClientBinding = (Binding<OkHttpClient>) linker.requestBinding("@javax.inject.Named(\"Cloud\")/okhttp3.OkHttpClient", SyncDriveModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMemberBindings) {
            getBindings.add(cloudClientBinding);
        }

        @Override
        public OkHttpClient get() {
            return module.providesPicassoOKHttpClient(cloudClientBinding.get());
        }

    }

    /**
     * Singleton client named chunkUploads, also derived from the Cloud client. Because the Cloud
     * binding is cached, the chunk and picasso clients are both derived from the very same base
     * client.
     */
    public static final class ProvidesChunkOKHttpClientProvidesAdapter extends ProvidesBinding<OkHttpClient> implements Provider<OkHttpClient> {
        private final SyncDriveModule module;
        private Binding<OkHttpClient> cloudClientBinding;

        public ProvidesChunkOKHttpClientProvidesAdapter(SyncDriveModule module) {
            super("@javax.inject.Named(\"chunkUploads\")/okhttp3.OkHttpClient", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesChunkOKHttpClient");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public void attach(Linker linker) {
            cloudClientBinding = (Binding<OkHttpClient>) linker.requestBinding("@javax.inject.Named(\"Cloud\")/okhttp3.OkHttpClient", SyncDriveModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMemberBindings) {
            getBindings.add(cloudClientBinding);
        }

        @Override
        public OkHttpClient get() {
            return module.providesChunkOKHttpClient(cloudClientBinding.get());
        }

    }

    /**
     * Singleton Cloud client built from the HttpLoggingInterceptor binding. It is the root of the
     * OkHttp chain: the picasso and chunkUploads clients ask for it by this exact qualified key.
     */
    public static final class ProvidesCloudOKHttpClientProvidesAdapter extends ProvidesBinding<OkHttpClient> implements Provider<OkHttpClient> {
        private final SyncDriveModule module;
        private Binding<HttpLoggingInterceptor> loggingInterceptorBinding;

        public ProvidesCloudOKHttpClientProvidesAdapter(SyncDriveModule module) {
            super("@javax.inject.Named(\"Cloud\")/okhttp3.OkHttpClient", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesCloudOKHttpClient");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public void attach(Linker linker) {
            loggingInterceptorBinding = (Binding<HttpLoggingInterceptor>) linker.requestBinding("okhttp3.logging.HttpLoggingInterceptor", SyncDriveModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMemberBindings) {
            getBindings.add(loggingInterceptorBinding);
        }

        @Override
        public OkHttpClient get() {
            return module.providesCloudOKHttpClient(loggingInterceptorBinding.get());
        }

    }

    /**
     * Singleton HttpLoggingInterceptor built from the unqualified Log. The Cloud client requests
     * it, so the interceptor's log output goes through the same Log binding the rest of the app
     * uses.
     */
    public static final class ProvideHttpLoggingInterceptorProvidesAdapter extends ProvidesBinding<HttpLoggingInterceptor> implements Provider<HttpLoggingInterceptor> {
        private final SyncDriveModule module;
        private Binding<Log> logBinding;

        public ProvideHttpLoggingInterceptorProvidesAdapter(SyncDriveModule module) {
            super("okhttp3.logging.HttpLoggingInterceptor", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideHttpLoggingInterceptor");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public void attach(Linker linker) {
            logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", SyncDriveModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMemberBindings) {
            getBindings.add(logBinding);
        }

        @Override
        public HttpLoggingInterceptor get() {
            return module.provideHttpLoggingInterceptor(logBinding.get());
        }

    }

    /**
     * Singleton mockable ActivityCompat built from ApiConfigManager, which no adapter here
     * contributes. PermissionManager is one consumer, so the manager and any other injection site
     * share this one object.
     */
    public static final class ProvidesActivityCompatProvidesAdapter extends ProvidesBinding<ActivityCompat> implements Provider<ActivityCompat> {
        private final SyncDriveModule module;
        private Binding<ApiConfigManager> configManagerBinding;

        public ProvidesActivityCompatProvidesAdapter(SyncDriveModule module) {
            super("com.minonia.mockable.android.support.v4.app.ActivityCompat", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesActivityCompat");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public void attach(Linker linker) {
            configManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", SyncDriveModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMemberBindings) {
            getBindings.add(configManagerBinding);
        }

        @Override
        public ActivityCompat get() {
            return module.providesActivityCompat(configManagerBinding.get());
        }

    }

    /**
     * Singleton mockable ContextCompat, built from ApiConfigManager like the ActivityCompat above.
     * PermissionManager asks for both keys and receives the cached objects.
     */
    public static final class ProvidesContextCompatProvidesAdapter extends ProvidesBinding<ContextCompat> implements Provider<ContextCompat> {
        private final SyncDriveModule module;
        private Binding<ApiConfigManager> configManagerBinding;

        public ProvidesContextCompatProvidesAdapter(SyncDriveModule module) {
            super("com.minonia.mockable.android.support.v4.content.ContextCompat", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesContextCompat");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public void attach(Linker linker) {
            configManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", SyncDriveModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMemberBindings) {
            getBindings.add(configManagerBinding);
        }

        @Override
        public ContextCompat get() {
            return module.providesContextCompat(configManagerBinding.get());
        }

    }

    /**
     * Binds the ISyncManager RPC interface from SyncManagerImpl, a class in another package that
     * no adapter here provides. As a singleton, every consumer of ISyncManager reaches the same
     * object.
     */
    public static final class ProvidesISyncManagerProvidesAdapter extends ProvidesBinding<ISyncManager> implements Provider<ISyncManager> {
        private final SyncDriveModule module;
        private Binding<SyncManagerImpl> syncManagerBinding;

        public ProvidesISyncManagerProvidesAdapter(SyncDriveModule module) {
            super("com.torsavio.android.sync.rpc.ISyncManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesISyncManager");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public void attach(Linker linker) {
            syncManagerBinding = (Binding<SyncManagerImpl>) linker.requestBinding("com.torsavio.android.sync.service.impl.SyncManagerImpl", SyncDriveModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMemberBindings) {
            getBindings.add(syncManagerBinding);
        }

        @Override
        public ISyncManager get() {
            return module.providesISyncManager(syncManagerBinding.get());
        }

    }

    /**
     * Uri.Builder has no dependencies and is not cached, so every injection calls
     * providesUriBuilder again. Consumers that set parts of a URI do not see each other's changes
     * unless the module method returns a shared builder.
     */
    public static final class ProvidesUriBuilderProvidesAdapter extends ProvidesBinding<Uri.Builder> implements Provider<Uri.Builder> {
        private final SyncDriveModule module;

        public ProvidesUriBuilderProvidesAdapter(SyncDriveModule module) {
            super("android.net.Uri$Builder", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesUriBuilder");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public Uri.Builder get() {
            return module.providesUriBuilder();
        }

    }

    /**
     * The authority string is not cached; each injection reads it through a fresh call to
     * providesFileProviderAuthority.
     */
    public static final class ProvidesFileProviderAuthorityProvidesAdapter extends ProvidesBinding<String> implements Provider<String> {
        private final SyncDriveModule module;

        public ProvidesFileProviderAuthorityProvidesAdapter(SyncDriveModule module) {
            super("@javax.inject.Named(\"fileProviderAuthority\")/java.lang.String", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesFileProviderAuthority");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public String get() {
            return module.providesFileProviderAuthority();
        }

    }

    /**
     * Like the authority, the scheme string is re-read at each injection through a fresh call.
     */
    public static final class ProvidesFileProviderSchemeProvidesAdapter extends ProvidesBinding<String> implements Provider<String> {
        private final SyncDriveModule module;

        public ProvidesFileProviderSchemeProvidesAdapter(SyncDriveModule module) {
            super("@javax.inject.Named(\"fileProviderScheme\")/java.lang.String", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesFileProviderScheme");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public String get() {
            return module.providesFileProviderScheme();
        }

    }

    /**
     * The main Looper is bound under the Named main qualifier and is not cached. Any unqualified
     * Looper request matches no key from this module.
     */
    public static final class ProvidesMainLooperProvidesAdapter extends ProvidesBinding<Looper> implements Provider<Looper> {
        private final SyncDriveModule module;

        public ProvidesMainLooperProvidesAdapter(SyncDriveModule module) {
            super("@javax.inject.Named(\"main\")/android.os.Looper", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesMainLooper");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public Looper get() {
            return module.providesMainLooper();
        }

    }

    /**
     * Singleton SavedStoryEndPoint wrapping SavedStoryEndPointImpl, which resolves outside this
     * module. Consumers of the interface all reach one instance.
     */
    public static final class ProvideSavedStoryEndPointProvidesAdapter extends ProvidesBinding<SavedStoryEndPoint> implements Provider<SavedStoryEndPoint> {
        private final SyncDriveModule module;
        private Binding<SavedStoryEndPointImpl> endPointBinding;

        public ProvideSavedStoryEndPointProvidesAdapter(SyncDriveModule module) {
            super("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.SavedStoryEndPoint", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideSavedStoryEndPoint");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public void attach(Linker linker) {
            endPointBinding = (Binding<SavedStoryEndPointImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.SavedStoryEndPointImpl", SyncDriveModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMemberBindings) {
            getBindings.add(endPointBinding);
        }

        @Override
        public SavedStoryEndPoint get() {
            return module.provideSavedStoryEndPoint(endPointBinding.get());
        }

    }

    /**
     * Singleton CS operation factory built from the cs Platform and CsConfiguration. The cs
     * Platform is not cached, but this factory is, so it keeps the one Platform it received on its
     * first and only build.
     */
    public static final class ProvideCsOperationFactoryProvidesAdapter extends ProvidesBinding<CSOperationFactory> implements Provider<CSOperationFactory> {
        private final SyncDriveModule module;
        private Binding<Platform> platformBinding;
        private Binding<CsConfiguration> configBinding;

        public ProvideCsOperationFactoryProvidesAdapter(SyncDriveModule module) {
            super("com.bridato.lcc.cs.CSOperationFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideCsOperationFactory");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public void attach(Linker linker) {
            // Asking for the cs Platform also builds a fresh csAndroid Platform, since both are
            // not cached. CsConfiguration is requested here and by csAndroid, so the two consumers
            // get whatever that key yields on each request.
            platformBinding = (Binding<Platform>) linker.requestBinding("@javax.inject.Named(\"cs\")/com.bridato.lcc.platform.Platform", SyncDriveModule.class, getClass().getClassLoader());
            configBinding = (Binding<CsConfiguration>) linker.requestBinding("com.bridato.syncdrive.android.model.cs.CsConfiguration", SyncDriveModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMemberBindings) {
            getBindings.add(platformBinding);
            getBindings.add(configBinding);
        }

        @Override
        public CSOperationFactory get() {
            return module.provideCsOperationFactory(platformBinding.get(), configBinding.get());
        }

    }

    /**
     * csAndroid Platform built from CsConfiguration and not cached. Each request for the plain cs
     * Platform triggers this adapter again, creating a new csAndroid Platform each time.
     */
    public static final class ProvideCsAndroidPlatformProvidesAdapter extends ProvidesBinding<Platform> implements Provider<Platform> {
        private final SyncDriveModule module;
        private Binding<CsConfiguration> configBinding;

        public ProvideCsAndroidPlatformProvidesAdapter(SyncDriveModule module) {
            super("@javax.inject.Named(\"csAndroid\")/com.bridato.lcc.platform.Platform", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideCsAndroidPlatform");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public void attach(Linker linker) {
            configBinding = (Binding<CsConfiguration>) linker.requestBinding("com.bridato.syncdrive.android.model.cs.CsConfiguration", SyncDriveModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMemberBindings) {
            getBindings.add(configBinding);
        }

        @Override
        public Platform get() {
            return module.provideCsAndroidPlatform(configBinding.get());
        }

    }
  private static final Class<?>[] NO_CLASSES = new Class[0];

  /**
   * Not cached: every injection of the backup-account Account calls providesBackupAccount again
   * with the NabUiUtils binding, so the value may differ between injection sites if the module
   * derives it from changing state.
   */
  public static final class ProvidesBackupAccountProvidesAdapter extends ProvidesBinding<Account> implements Provider<Account> {
    private final SyncDriveModule module;
    private Binding<NabUiUtils> nabUiUtils;

    public ProvidesBackupAccountProvidesAdapter(SyncDriveModule module) {
      // Constructor arguments are the binding key, the singleton flag, the declaring module and
      // the provider method name; the last two only serve error reporting. The key carries the
      // Named qualifier as "@javax.inject.Named(\"...\")/type". Injection sites must use exactly
      // the same qualifier, or they resolve to a different key.
      super("@javax.inject.Named(\"backup-account\")/android.accounts.Account", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesBackupAccount");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      nabUiUtils = (Binding<NabUiUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.NabUiUtils", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(nabUiUtils);
    }

    @Override
    public Account get() {
      return module.providesBackupAccount(nabUiUtils.get());
    }
  }

  /**
   * targetSdkVersion Integer computed from Context at each injection, since the binding is not
   * cached. An int field with the same Named qualifier boxes to this key.
   */
  public static final class ProvidesTargetSdkVersionProvidesAdapter extends ProvidesBinding<Integer> implements Provider<Integer> {
    private final SyncDriveModule module;
    private Binding<Context> context;

    public ProvidesTargetSdkVersionProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(\"targetSdkVersion\")/java.lang.Integer", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesTargetSdkVersion");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override
    public Integer get() {
      return module.providesTargetSdkVersion(context.get());
    }
  }

  /**
   * The api-level Integer has no dependencies and is not cached, so each injection calls
   * providesApiLevel again.
   */
  public static final class ProvidesApiLevelProvidesAdapter extends ProvidesBinding<Integer> implements Provider<Integer> {
    private final SyncDriveModule module;

    public ProvidesApiLevelProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(\"api-level\")/java.lang.Integer", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesApiLevel");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Integer get() {
      return module.providesApiLevel();
    }
  }

  /**
   * Singleton PermissionManager with six dependencies, more than any adapter here except
   * LocalMediaScanner. Three of them (the request factory, ContextCompat and ActivityCompat) are
   * bindings of this module. HandlerFactory and SyncConfigurationPrefHelper are not contributed
   * here, so they resolve elsewhere.
   */
  public static final class ProvidesPermissionManagerProvidesAdapter extends ProvidesBinding<PermissionManager> implements Provider<PermissionManager> {
    private final SyncDriveModule module;
    private Binding<SyncConfigurationPrefHelper> syncConfigurationPrefHelper;
    private Binding<PermissionRequestFactory> permissionRequestFactory;
    private Binding<ContextCompat> contextCompat;
    private Binding<ActivityCompat> activityCompat;
    private Binding<HandlerFactory> handlerFactory;
    private Binding<Context> context;

    public ProvidesPermissionManagerProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.permission.PermissionManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesPermissionManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      syncConfigurationPrefHelper = (Binding<SyncConfigurationPrefHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper", SyncDriveModule.class, getClass().getClassLoader());
      permissionRequestFactory = (Binding<PermissionRequestFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.permission.PermissionRequestFactory", SyncDriveModule.class, getClass().getClassLoader());
      contextCompat = (Binding<ContextCompat>) linker.requestBinding("com.minonia.mockable.android.support.v4.content.ContextCompat", SyncDriveModule.class, getClass().getClassLoader());
      activityCompat = (Binding<ActivityCompat>) linker.requestBinding("com.minonia.mockable.android.support.v4.app.ActivityCompat", SyncDriveModule.class, getClass().getClassLoader());
      handlerFactory = (Binding<HandlerFactory>) linker.requestBinding("com.minonia.mockable.android.os.HandlerFactory", SyncDriveModule.class, getClass().getClassLoader());
      context = (Binding<Context>) linker.requestBinding("android.content.Context", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(syncConfigurationPrefHelper);
      getBindings.add(permissionRequestFactory);
      getBindings.add(contextCompat);
      getBindings.add(activityCompat);
      getBindings.add(handlerFactory);
      getBindings.add(context);
    }

    @Override
    public PermissionManager get() {
      // Arguments are passed in the parameter order of providesPermissionManager. If that method's
      // signature changes, the fields, attach and this call must change together; a swapped pair
      // of same-typed arguments would compile without error.
      return module.providesPermissionManager(syncConfigurationPrefHelper.get(), permissionRequestFactory.get(), contextCompat.get(), activityCompat.get(), handlerFactory.get(), context.get());
    }
  }

  /**
   * Singleton PermissionRequestFactory built from Resources, requested by PermissionManager. Both
   * are cached, so the manager and any direct consumer see the same factory.
   */
  public static final class ProvidesPermissionRequestFactoryProvidesAdapter extends ProvidesBinding<PermissionRequestFactory> implements Provider<PermissionRequestFactory> {
    private final SyncDriveModule module;
    private Binding<Resources> resources;

    public ProvidesPermissionRequestFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.permission.PermissionRequestFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesPermissionRequestFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(resources);
    }

    @Override
    public PermissionRequestFactory get() {
      return module.providesPermissionRequestFactory(resources.get());
    }
  }

  /**
   * Binds FlashBacksStore from FlashBacksStoreImpl without caching, so each injection calls
   * provideFlashBackStore again. Whether consumers share one store depends on how the Impl key
   * itself resolves.
   */
  public static final class ProvideFlashBackStoreProvidesAdapter extends ProvidesBinding<FlashBacksStore> implements Provider<FlashBacksStore> {
    private final SyncDriveModule module;
    private Binding<FlashBacksStoreImpl> flashBacksStore;

    public ProvideFlashBackStoreProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.flashbacks.dataStore.FlashBacksStore", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideFlashBackStore");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      flashBacksStore = (Binding<FlashBacksStoreImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.flashbacks.dataStore.FlashBacksStoreImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(flashBacksStore);
    }

    @Override
    public FlashBacksStore get() {
      return module.provideFlashBackStore(flashBacksStore.get());
    }
  }

  /**
   * Not cached: each StoryVisitor injection calls provideStoryVisitor again with whatever
   * StoryVisitorImpl resolves to.
   */
  public static final class ProvideStoryVisitorProvidesAdapter extends ProvidesBinding<StoryVisitor> implements Provider<StoryVisitor> {
    private final SyncDriveModule module;
    private Binding<StoryVisitorImpl> storyVisitor;

    public ProvideStoryVisitorProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.visitor.StoryVisitor", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideStoryVisitor");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      storyVisitor = (Binding<StoryVisitorImpl>) linker.requestBinding("com.bridato.syncdrive.android.ui.description.visitor.StoryVisitorImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(storyVisitor);
    }

    @Override
    public StoryVisitor get() {
      return module.provideStoryVisitor(storyVisitor.get());
    }
  }

  /**
   * Singleton factory for story list paging, wrapping the Impl from the ui adapters package.
   */
  public static final class ProvideStoryListPagingMechanismFactoryProvidesAdapter extends ProvidesBinding<StoryListPagingMechanismFactory> implements Provider<StoryListPagingMechanismFactory> {
    private final SyncDriveModule module;
    private Binding<StoryListPagingMechanismFactoryImpl> storyListPagingMechanismFactory;

    public ProvideStoryListPagingMechanismFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.ui.adapters.StoryListPagingMechanismFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideStoryListPagingMechanismFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      storyListPagingMechanismFactory = (Binding<StoryListPagingMechanismFactoryImpl>) linker.requestBinding("com.bridato.syncdrive.android.ui.adapters.StoryListPagingMechanismFactoryImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(storyListPagingMechanismFactory);
    }

    @Override
    public StoryListPagingMechanismFactory get() {
      return module.provideStoryListPagingMechanismFactory(storyListPagingMechanismFactory.get());
    }
  }

  /**
   * Singleton factory for story description item adapters, built from its Impl. As with the paging
   * factory, the first request fixes the instance for the graph's lifetime.
   */
  public static final class ProvideStoryDescriptionItemAdapterFactoryProvidesAdapter extends ProvidesBinding<StoryDescriptionItemAdapterFactory> implements Provider<StoryDescriptionItemAdapterFactory> {
    private final SyncDriveModule module;
    private Binding<StoryDescriptionItemAdapterFactoryImpl> storyDescriptionItemAdapterFactory;

    public ProvideStoryDescriptionItemAdapterFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.ui.adapters.StoryDescriptionItemAdapterFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideStoryDescriptionItemAdapterFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      storyDescriptionItemAdapterFactory = (Binding<StoryDescriptionItemAdapterFactoryImpl>) linker.requestBinding("com.bridato.syncdrive.android.ui.adapters.StoryDescriptionItemAdapterFactoryImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(storyDescriptionItemAdapterFactory);
    }

    @Override
    public StoryDescriptionItemAdapterFactory get() {
      return module.provideStoryDescriptionItemAdapterFactory(storyDescriptionItemAdapterFactory.get());
    }
  }

  /**
   * Adapts the app's StoryMediaItemProvider to the MediaItemProvider type taken from
   * com.altarel.realtimes. The binding is not a singleton.
   */
  public static final class ProvideMediaItemProviderProvidesAdapter extends ProvidesBinding<MediaItemProvider> implements Provider<MediaItemProvider> {
    private final SyncDriveModule module;
    /**
     * Holds the link to StoryMediaItemProvider, the app type that provideMediaItemProvider adapts.
     */
    private Binding<StoryMediaItemProvider> storyMediaItemProvider;

    public ProvideMediaItemProviderProvidesAdapter(SyncDriveModule module) {
      super("com.altarel.realtimes.MediaItemProvider", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideMediaItemProvider");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      storyMediaItemProvider = (Binding<StoryMediaItemProvider>) linker.requestBinding("com.bridato.syncdrive.android.model.stories.StoryMediaItemProvider", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(storyMediaItemProvider);
    }

    @Override
    public MediaItemProvider get() {
      // Each call passes the StoryMediaItemProvider's current result to the module method. Because
      // this adapter is not cached, repeated injections each run the module method again.
      return module.provideMediaItemProvider(storyMediaItemProvider.get());
    }
  }

  /**
   * Curator built from Context and not cached, so every injection gets the result of a separate
   * provideStoryCurator call.
   */
  public static final class ProvideStoryCuratorProvidesAdapter extends ProvidesBinding<Curator> implements Provider<Curator> {
    private final SyncDriveModule module;
    private Binding<Context> context;

    public ProvideStoryCuratorProvidesAdapter(SyncDriveModule module) {
      super("com.altarel.realtimes.Curator", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideStoryCurator");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override
    public Curator get() {
      return module.provideStoryCurator(context.get());
    }
  }

  /**
   * Singleton StoryPreferences wrapping StoryPreferencesImpl. Story code that injects the
   * interface shares one preferences object.
   */
  public static final class ProvideStoryPreferencesProvidesAdapter extends ProvidesBinding<StoryPreferences> implements Provider<StoryPreferences> {
    private final SyncDriveModule module;
    private Binding<StoryPreferencesImpl> storyPreferences;

    public ProvideStoryPreferencesProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.stories.utils.StoryPreferences", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideStoryPreferences");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      storyPreferences = (Binding<StoryPreferencesImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.stories.utils.StoryPreferencesImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(storyPreferences);
    }

    @Override
    public StoryPreferences get() {
      return module.provideStoryPreferences(storyPreferences.get());
    }
  }

  /**
   * Singleton StoryStore wrapping StoryStoreImpl, so every consumer reads and writes through the
   * same store object.
   */
  public static final class ProvideStoryStoreProvidesAdapter extends ProvidesBinding<StoryStore> implements Provider<StoryStore> {
    private final SyncDriveModule module;
    private Binding<StoryStoreImpl> storyStore;

    public ProvideStoryStoreProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.stories.dataStore.StoryStore", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideStoryStore");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      storyStore = (Binding<StoryStoreImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.stories.dataStore.StoryStoreImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(storyStore);
    }

    @Override
    public StoryStore get() {
      return module.provideStoryStore(storyStore.get());
    }
  }

  /**
   * StoryBuilder from Context and not cached; each injection receives the result of its own
   * provideStoryBuilder call.
   */
  public static final class ProvideStoryBuilderProvidesAdapter extends ProvidesBinding<StoryBuilder> implements Provider<StoryBuilder> {
    private final SyncDriveModule module;
    private Binding<Context> context;

    public ProvideStoryBuilderProvidesAdapter(SyncDriveModule module) {
      super("com.altarel.realtimes.StoryBuilder", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideStoryBuilder");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override
    public StoryBuilder get() {
      return module.provideStoryBuilder(context.get());
    }
  }

  /**
   * Singleton FontUtil built from AssetManager, the only consumer of that key in this file.
   */
  public static final class ProvideFontUtilProvidesAdapter extends ProvidesBinding<FontUtil> implements Provider<FontUtil> {
    private final SyncDriveModule module;
    private Binding<AssetManager> assetManager;

    public ProvideFontUtilProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.ui.util.FontUtil", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideFontUtil");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      assetManager = (Binding<AssetManager>) linker.requestBinding("android.content.res.AssetManager", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(assetManager);
    }

    @Override
    public FontUtil get() {
      return module.provideFontUtil(assetManager.get());
    }
  }

  /**
   * java.util.Properties is mutable and this binding is not cached, so each injection calls
   * provideProperties again rather than sharing one Properties object.
   */
  public static final class ProvidePropertiesProvidesAdapter extends ProvidesBinding<Properties> implements Provider<Properties> {
    private final SyncDriveModule module;

    public ProvidePropertiesProvidesAdapter(SyncDriveModule module) {
      super("java.util.Properties", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideProperties");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Properties get() {
      return module.provideProperties();
    }
  }

  /**
   * WindowManager is a singleton with no dependencies, like the other system services, although it
   * is contributed further down in getBindings than they are.
   */
  public static final class ProvideWindowManagerProvidesAdapter extends ProvidesBinding<WindowManager> implements Provider<WindowManager> {
    private final SyncDriveModule module;

    public ProvideWindowManagerProvidesAdapter(SyncDriveModule module) {
      super("android.view.WindowManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideWindowManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public WindowManager get() {
      return module.provideWindowManager();
    }
  }

  /**
   * Singleton JsonStore wrapping JsonStoreImpl, which resolves outside this module.
   */
  public static final class ProvideJsonStoreProvidesAdapter extends ProvidesBinding<JsonStore> implements Provider<JsonStore> {
    private final SyncDriveModule module;
    private Binding<JsonStoreImpl> jsonStore;

    public ProvideJsonStoreProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.nab.utils.JsonStore", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideJsonStore");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      jsonStore = (Binding<JsonStoreImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.JsonStoreImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(jsonStore);
    }

    @Override
    public JsonStore get() {
      return module.provideJsonStore(jsonStore.get());
    }
  }

  /**
   * Handler has no dependencies and is not cached: each injection triggers a new provideHandler
   * call.
   */
  public static final class ProvideHandlerProvidesAdapter extends ProvidesBinding<Handler> implements Provider<Handler> {
    private final SyncDriveModule module;

    public ProvideHandlerProvidesAdapter(SyncDriveModule module) {
      super("android.os.Handler", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideHandler");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Handler get() {
      return module.provideHandler();
    }
  }

  /**
   * Singleton Uri named calls, so the first provideCallsContentUri result is reused at every
   * injection site.
   */
  public static final class ProvideCallsContentUriProvidesAdapter extends ProvidesBinding<Uri> implements Provider<Uri> {
    private final SyncDriveModule module;

    public ProvideCallsContentUriProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(\"calls\")/android.net.Uri", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideCallsContentUri");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Uri get() {
      return module.provideCallsContentUri();
    }
  }

  /**
   * Bundle has no dependencies and is not cached; each injection calls provideBundle again.
   */
  public static final class ProvideBundleProvidesAdapter extends ProvidesBinding<Bundle> implements Provider<Bundle> {
    private final SyncDriveModule module;

    public ProvideBundleProvidesAdapter(SyncDriveModule module) {
      super("android.os.Bundle", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideBundle");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Bundle get() {
      return module.provideBundle();
    }
  }

  /**
   * Not cached. The message state stores ask for Provider<ContentValues>, and every get() on that
   * Provider comes back here, so each call makes a new provideContentValues call.
   */
  public static final class ProvideContentValuesProvidesAdapter extends ProvidesBinding<ContentValues> implements Provider<ContentValues> {
    private final SyncDriveModule module;

    public ProvideContentValuesProvidesAdapter(SyncDriveModule module) {
      super("android.content.ContentValues", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideContentValues");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public ContentValues get() {
      return module.provideContentValues();
    }
  }

  /**
   * cs Platform built from the csAndroid Platform, Log and Client, and not cached. Requesting it
   * runs provideCsAndroidPlatform and then provideCsPlatform each time.
   */
  public static final class ProvideCsPlatformProvidesAdapter extends ProvidesBinding<Platform> implements Provider<Platform> {
    private final SyncDriveModule module;
    private Binding<Platform> platform;
    private Binding<Log> log;
    private Binding<Client> client;

    public ProvideCsPlatformProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(\"cs\")/com.bridato.lcc.platform.Platform", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideCsPlatform");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      platform = (Binding<Platform>) linker.requestBinding("@javax.inject.Named(\"csAndroid\")/com.bridato.lcc.platform.Platform", SyncDriveModule.class, getClass().getClassLoader());
      log = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", SyncDriveModule.class, getClass().getClassLoader());
      client = (Binding<Client>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.Client", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(platform);
      getBindings.add(log);
      getBindings.add(client);
    }

    @Override
    public Platform get() {
      // Argument order follows provideCsPlatform: the Android platform, then Log, then Client.
      return module.provideCsPlatform(platform.get(), log.get(), client.get());
    }
  }

  /**
   * Singleton unqualified Analytics built from AnalyticsInvocationHandler. It is separate from the
   * Analytics named analytics-iml, so the two keys may hold different objects.
   */
  public static final class ProvidesAnalyticsProvidesAdapter extends ProvidesBinding<Analytics> implements Provider<Analytics> {
    private final SyncDriveModule module;
    private Binding<AnalyticsInvocationHandler> analyticsInvocationHandler;

    public ProvidesAnalyticsProvidesAdapter(SyncDriveModule module) {
      super("com.minonia.android.analytics.Analytics", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesAnalytics");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      analyticsInvocationHandler = (Binding<AnalyticsInvocationHandler>) linker.requestBinding("com.bridato.syncdrive.android.model.analytics.AnalyticsInvocationHandler", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public Analytics get() {
      return module.providesAnalytics(analyticsInvocationHandler.get());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(analyticsInvocationHandler);
    }
  }

  /**
   * The analytics_config String is not cached and is re-read at each injection through
   * provideAnalyticsConfig.
   */
  public static final class ProvideAnalyticsConfigProvidesAdapter extends ProvidesBinding<String> implements Provider<String> {
    private final SyncDriveModule module;

    public ProvideAnalyticsConfigProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(\"analytics_config\")/java.lang.String", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideAnalyticsConfig");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public String get() {
      return module.provideAnalyticsConfig();
    }
  }

  /**
   * Singleton Analytics under the analytics-iml qualifier, wrapping AnalyticsImpl. Code that wants
   * this instance must inject it with that qualifier; an unqualified Analytics gets the
   * invocation-handler one.
   */
  public static final class ProvideAnalyticsImplementationProvidesAdapter extends ProvidesBinding<Analytics> implements Provider<Analytics> {
    private final SyncDriveModule module;
    private Binding<AnalyticsImpl> analyticsImpl;

    public ProvideAnalyticsImplementationProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(\"analytics-iml\")/com.minonia.android.analytics.Analytics", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideAnalyticsImplementation");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      analyticsImpl = (Binding<AnalyticsImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.analytics.AnalyticsImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public Analytics get() {
      return module.provideAnalyticsImplementation(analyticsImpl.get());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(analyticsImpl);
    }
  }

  /**
   * Singleton ExecutorService named analytics_executor. Every consumer that injects this key
   * submits work to the same executor object.
   */
  public static final class ProvideAnalyticsHandlerProvidesAdapter extends ProvidesBinding<ExecutorService> implements Provider<ExecutorService> {
    private final SyncDriveModule module;

    public ProvideAnalyticsHandlerProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(\"analytics_executor\")/java.util.concurrent.ExecutorService", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideAnalyticsHandler");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public ExecutorService get() {
      return module.provideAnalyticsHandler();
    }
  }

  /**
   * ThumbnailCacheManager is not cached, so each injection builds a new manager from the singleton
   * Downloaders, a Provider of Downloader and a Provider of ThumbnailCacheManagerImpl.
   */
  public static final class ProvideThumbnailCacheManagerProvidesAdapter extends ProvidesBinding<ThumbnailCacheManager> implements Provider<ThumbnailCacheManager> {
    private final SyncDriveModule module;
    private Binding<Downloaders> downloaders;
    private Binding<Provider<Downloader>> downloaderProvider;
    private Binding<Provider<ThumbnailCacheManagerImpl>> cacheManagerImplProvider;

    public ProvideThumbnailCacheManagerProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideThumbnailCacheManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      downloaders = (Binding<Downloaders>) linker.requestBinding("com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager$Downloaders", SyncDriveModule.class, getClass().getClassLoader());
      // The Provider key wraps the Downloader binding; the linker hands back a Provider whose
      // get() reaches that binding. Because Downloader is a singleton, every get() on it yields
      // the same Downloader.
      downloaderProvider = (Binding<Provider<Downloader>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager$Downloader>", SyncDriveModule.class, getClass().getClassLoader());
      // ThumbnailCacheManagerImpl is requested through a Provider, so it is not built when this
      // adapter runs; it is built only when provideThumbnailCacheManager, or whatever it returns,
      // calls get().
      cacheManagerImplProvider = (Binding<Provider<ThumbnailCacheManagerImpl>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl>", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public ThumbnailCacheManager get() {
      return module.provideThumbnailCacheManager(downloaders.get(), downloaderProvider.get(), cacheManagerImplProvider.get());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(downloaders);
      getBindings.add(downloaderProvider);
      getBindings.add(cacheManagerImplProvider);
    }
  }

  /**
   * Singleton IntentStrings wrapping IntentStringsImpl from the ui package, which lets model code
   * use the model interface without depending on that ui class.
   */
  public static final class ProvideIntentStringsProvidesAdapter extends ProvidesBinding<IntentStrings> implements Provider<IntentStrings> {
    private final SyncDriveModule module;
    private Binding<IntentStringsImpl> intentStringsImpl;

    public ProvideIntentStringsProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.IntentStrings", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideIntentStrings");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      intentStringsImpl = (Binding<IntentStringsImpl>) linker.requestBinding("com.bridato.syncdrive.android.ui.IntentStringsImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public IntentStrings get() {
      return module.provideIntentStrings(intentStringsImpl.get());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(intentStringsImpl);
    }
  }

  /**
   * Singleton Downloaders wrapping DownloadersImpl. ThumbnailCacheManager requests this key, so
   * all cache managers share one Downloaders.
   */
  public static final class ProvideDownloadersProvidesAdapter extends ProvidesBinding<Downloaders> implements Provider<Downloaders> {
    private final SyncDriveModule module;
    private Binding<DownloadersImpl> downloadersImpl;

    public ProvideDownloadersProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager$Downloaders", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideDownloaders");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      downloadersImpl = (Binding<DownloadersImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.thumbnails.DownloadersImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public Downloaders get() {
      return module.provideDownloaders(downloadersImpl.get());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(downloadersImpl);
    }
  }

  /**
   * appenrichApiKey is read from ApiConfigManager at each injection, since the binding is not
   * cached.
   */
  public static final class ProvidesApiKeyProvidesAdapter extends ProvidesBinding<String> implements Provider<String> {
    private final SyncDriveModule module;
    private Binding<ApiConfigManager> apiConfigManager;

    public ProvidesApiKeyProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(\"appenrichApiKey\")/java.lang.String", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesApiKey");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      apiConfigManager = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public String get() {
      return module.providesApiKey(apiConfigManager.get());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(apiConfigManager);
    }
  }

  /**
   * Singleton MessageLooperThread built with Log, so the graph holds one such thread object. This
   * adapter only constructs it; it does not start it.
   */
  public static final class ProvideMessageLooperThreadProvidesAdapter extends ProvidesBinding<MessageLooperThread> implements Provider<MessageLooperThread> {
    private final SyncDriveModule module;
    private Binding<Log> log;

    public ProvideMessageLooperThreadProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.util.MessageLooperThread", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideMessageLooperThread");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      log = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public MessageLooperThread get() {
      return module.provideMessageLooperThread(log.get());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(log);
    }
  }

  /**
   * UriMatcher has no dependencies and is not cached, so every injection calls provideUriMatcher
   * again.
   */
  public static final class ProvideUriMatcherProvidesAdapter extends ProvidesBinding<UriMatcher> implements Provider<UriMatcher> {
    private final SyncDriveModule module;

    public ProvideUriMatcherProvidesAdapter(SyncDriveModule module) {
      super("android.content.UriMatcher", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideUriMatcher");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public UriMatcher get() {
      return module.provideUriMatcher();
    }
  }

  /**
   * Singleton LocalDescriptionFactory wrapping its Impl. LocalMediaScanner requests this key, so
   * the scanner and other consumers share the one factory.
   */
  public static final class ProvideLocalDescriptionFactoryProvidesAdapter extends ProvidesBinding<LocalDescriptionFactory> implements Provider<LocalDescriptionFactory> {
    private final SyncDriveModule module;
    private Binding<LocalDescriptionFactoryImpl> localDescriptionFactoryImpl;

    public ProvideLocalDescriptionFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideLocalDescriptionFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      localDescriptionFactoryImpl = (Binding<LocalDescriptionFactoryImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionFactoryImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public LocalDescriptionFactory get() {
      return module.provideLocalDescriptionFactory(localDescriptionFactoryImpl.get());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(localDescriptionFactoryImpl);
    }
  }

  /**
   * Singleton factory for ObjectInputStream, wrapping its Impl.
   */
  public static final class ProvideObjectInputStreamFactoryProvidesAdapter extends ProvidesBinding<ObjectInputStreamFactory> implements Provider<ObjectInputStreamFactory> {
    private final SyncDriveModule module;
    private Binding<ObjectInputStreamFactoryImpl> objectInputStreamFactoryImpl;

    public ProvideObjectInputStreamFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.util.ObjectInputStreamFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideObjectInputStreamFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      objectInputStreamFactoryImpl = (Binding<ObjectInputStreamFactoryImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.util.ObjectInputStreamFactoryImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public ObjectInputStreamFactory get() {
      return module.provideObjectInputStreamFactory(objectInputStreamFactoryImpl.get());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(objectInputStreamFactoryImpl);
    }
  }

  /**
   * Singleton factory for ObjectOutputStream, the counterpart of the input factory above.
   */
  public static final class ProvideObjectOutputStreamFactoryProvidesAdapter extends ProvidesBinding<ObjectOutputStreamFactory> implements Provider<ObjectOutputStreamFactory> {
    private final SyncDriveModule module;
    private Binding<ObjectOutputStreamFactoryImpl> objectOutputStreamFactoryImpl;

    public ProvideObjectOutputStreamFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.util.ObjectOutputStreamFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideObjectOutputStreamFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      objectOutputStreamFactoryImpl = (Binding<ObjectOutputStreamFactoryImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.util.ObjectOutputStreamFactoryImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public ObjectOutputStreamFactory get() {
      return module.provideObjectOutputStreamFactory(objectOutputStreamFactoryImpl.get());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(objectOutputStreamFactoryImpl);
    }
  }

  /**
   * Singleton ATP operation factory built from the atp Platform and the atp Configuration. The atp
   * chain is cached all the way down, so this factory and the atpAndroid Platform receive the very
   * same Configuration object.
   */
  public static final class ProvideAtpOperationFactoryProvidesAdapter extends ProvidesBinding<ATPOperationFactory> implements Provider<ATPOperationFactory> {
    private final SyncDriveModule module;
    private Binding<Platform> platform;
    private Binding<Configuration> configuration;

    public ProvideAtpOperationFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.lcc.atp.ATPOperationFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideAtpOperationFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      platform = (Binding<Platform>) linker.requestBinding("@javax.inject.Named(\"atp\")/com.bridato.lcc.platform.Platform", SyncDriveModule.class, getClass().getClassLoader());
      configuration = (Binding<Configuration>) linker.requestBinding("@javax.inject.Named(\"atp\")/com.bridato.lcc.platform.Configuration", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public ATPOperationFactory get() {
      // The first request here builds the whole atp chain: AtpConfiguration, then the atp
      // Configuration, then atpAndroid, then the atp Platform, and finally this factory.
      return module.provideAtpOperationFactory(platform.get(), configuration.get());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(platform);
      getBindings.add(configuration);
    }
  }

  /**
   * Singleton ThreadFactory with no dependencies, shared by LocalMediaScanner and
   * FileCacheManager.
   */
  public static final class ProvideThreadFactoryProvidesAdapter extends ProvidesBinding<ThreadFactory> implements Provider<ThreadFactory> {
    private final SyncDriveModule module;

    public ProvideThreadFactoryProvidesAdapter(SyncDriveModule module) {
      super("java.util.concurrent.ThreadFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideThreadFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public ThreadFactory get() {
      return module.provideThreadFactory();
    }
  }

  /**
   * Singleton MM operation factory built from the mm Platform and MmConfiguration. The mm Platform
   * is cached too, so this factory holds the one mm Platform instance in the graph.
   */
  public static final class ProvideMMmOperationFactoryProvidesAdapter extends ProvidesBinding<MMOperationFactory> implements Provider<MMOperationFactory> {
    private final SyncDriveModule module;
    private Binding<Platform> platform;
    private Binding<MmConfiguration> mmConfiguration;

    public ProvideMMmOperationFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.lcc.mm.MMOperationFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideMMmOperationFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      platform = (Binding<Platform>) linker.requestBinding("@javax.inject.Named(\"mm\")/com.bridato.lcc.platform.Platform", SyncDriveModule.class, getClass().getClassLoader());
      mmConfiguration = (Binding<MmConfiguration>) linker.requestBinding("com.bridato.syncdrive.android.model.mm.MmConfiguration", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public MMOperationFactory get() {
      return module.provideMMmOperationFactory(platform.get(), mmConfiguration.get());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(platform);
      getBindings.add(mmConfiguration);
    }
  }

  /**
   * Singleton OSG operation factory from the osg Platform and OsgConfiguration. Both Platform keys
   * of the osg family are cached, so this factory shares its Platform with any direct injection of
   * the osg Platform.
   */
  public static final class ProvideOsgOperationFactoryProvidesAdapter extends ProvidesBinding<OSGOperationFactory> implements Provider<OSGOperationFactory> {
    private final SyncDriveModule module;
    private Binding<Platform> platform;
    private Binding<OsgConfiguration> osgConfiguration;

    public ProvideOsgOperationFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.lcc.osg.OSGOperationFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideOsgOperationFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      platform = (Binding<Platform>) linker.requestBinding("@javax.inject.Named(\"osg\")/com.bridato.lcc.platform.Platform", SyncDriveModule.class, getClass().getClassLoader());
      osgConfiguration = (Binding<OsgConfiguration>) linker.requestBinding("com.bridato.syncdrive.android.model.osg.OsgConfiguration", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public OSGOperationFactory get() {
      return module.provideOsgOperationFactory(platform.get(), osgConfiguration.get());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(platform);
      getBindings.add(osgConfiguration);
    }
  }

  /**
   * Singleton DV operation factory built from the dv Platform and DvConfiguration. The dv Platform
   * is not cached, so this factory keeps only the Platform created during its first build, while
   * later direct injections of the dv Platform each get a newly built one.
   */
  public static final class ProvideDvOperationFactoryProvidesAdapter extends ProvidesBinding<DVOperationFactory> implements Provider<DVOperationFactory> {
    private final SyncDriveModule module;
    private Binding<Platform> platform;
    private Binding<DvConfiguration> dvConfiguration;

    public ProvideDvOperationFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.lcc.dv.DVOperationFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideDvOperationFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      platform = (Binding<Platform>) linker.requestBinding("@javax.inject.Named(\"dv\")/com.bridato.lcc.platform.Platform", SyncDriveModule.class, getClass().getClassLoader());
      dvConfiguration = (Binding<DvConfiguration>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.dv.DvConfiguration", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public DVOperationFactory get() {
      // One build here makes three module calls: provideDvAndroidPlatform, provideDvPlatform and
      // then this one. The linker does not call them again for this factory, because the factory
      // itself is cached.
      return module.provideDvOperationFactory(platform.get(), dvConfiguration.get());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(platform);
      getBindings.add(dvConfiguration);
    }
  }

  /**
   * Singleton CustomFileInputStreamFactory. It is a separate key from FileInputStreamFactory
   * below, with its own Impl.
   */
  public static final class ProvideCustomFileInputStreamFactoryProvidesAdapter extends ProvidesBinding<CustomFileInputStreamFactory> implements Provider<CustomFileInputStreamFactory> {
    private final SyncDriveModule module;
    private Binding<CustomFileInputStreamFactoryImpl> customFileInputStreamFactoryImpl;

    public ProvideCustomFileInputStreamFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.util.CustomFileInputStreamFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideCustomFileInputStreamFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      customFileInputStreamFactoryImpl = (Binding<CustomFileInputStreamFactoryImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.util.CustomFileInputStreamFactoryImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public CustomFileInputStreamFactory get() {
      return module.provideCustomFileInputStreamFactory(customFileInputStreamFactoryImpl.get());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(customFileInputStreamFactoryImpl);
    }
  }

  /**
   * Singleton RandomAccessFileFactory wrapping its Impl.
   */
  public static final class ProvideRandomAccessFileFactoryProvidesAdapter extends ProvidesBinding<RandomAccessFileFactory> implements Provider<RandomAccessFileFactory> {
    private final SyncDriveModule module;
    private Binding<RandomAccessFileFactoryImpl> randomAccessFileFactoryImpl;

    public ProvideRandomAccessFileFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.util.RandomAccessFileFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideRandomAccessFileFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      randomAccessFileFactoryImpl = (Binding<RandomAccessFileFactoryImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.util.RandomAccessFileFactoryImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public RandomAccessFileFactory get() {
      return module.provideRandomAccessFileFactory(randomAccessFileFactoryImpl.get());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(randomAccessFileFactoryImpl);
    }
  }

  /**
   * Singleton FileOutputStreamFactory wrapping its Impl.
   */
  public static final class ProvideFileOutputStreamFactoryProvidesAdapter extends ProvidesBinding<FileOutputStreamFactory> implements Provider<FileOutputStreamFactory> {
    private final SyncDriveModule module;
    private Binding<FileOutputStreamFactoryImpl> fileOutputStreamFactoryImpl;

    public ProvideFileOutputStreamFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.util.FileOutputStreamFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideFileOutputStreamFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      fileOutputStreamFactoryImpl = (Binding<FileOutputStreamFactoryImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.util.FileOutputStreamFactoryImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public FileOutputStreamFactory get() {
      return module.provideFileOutputStreamFactory(fileOutputStreamFactoryImpl.get());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(fileOutputStreamFactoryImpl);
    }
  }

  /**
   * Raw-typed adapter: get returns Object, and the linker hands that object to ShareVisitor
   * consumers without a compile-time type check. It is not cached, so each injection calls
   * provideShareVisitor again.
   */
  public static final class ProvideShareVisitorProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    private Binding<ShareVisitorImpl> shareVisitorImpl;

    public ProvideShareVisitorProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.visitor.ShareVisitor", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideShareVisitor");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      shareVisitorImpl = (Binding<ShareVisitorImpl>)linker.requestBinding("com.bridato.syncdrive.android.ui.description.visitor.ShareVisitorImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      return module.provideShareVisitor(shareVisitorImpl.get());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(shareVisitorImpl);
    }
  }

  /**
   * Raw-typed like ShareVisitor and not cached. Each DescriptionVisitor injection calls
   * provideDescriptionVisitor with the DescriptionVisitorImpl binding.
   */
  public static final class ProvideDescriptionVisitorProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    private Binding<DescriptionVisitorImpl> descriptionVisitorImpl;

    public ProvideDescriptionVisitorProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.visitor.DescriptionVisitor", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideDescriptionVisitor");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      descriptionVisitorImpl = (Binding<DescriptionVisitorImpl>)linker.requestBinding("com.bridato.syncdrive.android.ui.description.visitor.DescriptionVisitorImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      return module.provideDescriptionVisitor(descriptionVisitorImpl.get());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(descriptionVisitorImpl);
    }
  }

  /**
   * The unqualified RepositoryManager, built from RepositoryManagerImpl and not cached. The sync
   * variant below uses the same module method name with a different argument type.
   */
  public static final class ProvideRepositoryManagerProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    private Binding<RepositoryManagerImpl> repositoryManagerImpl;

    public ProvideRepositoryManagerProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.datalayer.api.dv.user.RepositoryManager", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideRepositoryManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      repositoryManagerImpl = (Binding<RepositoryManagerImpl>)linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.RepositoryManagerImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      return module.provideRepositoryManager(repositoryManagerImpl.get());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(repositoryManagerImpl);
    }
  }

  /**
   * The sync RepositoryManager from RepositoryManagerSyncImpl. The method name passed to super is
   * identical to the non-sync one, so an error message names provideRepositoryManager for either;
   * only the key tells them apart.
   */
  public static final class ProvideRepositoryManagerProvidesAdapter2 extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    private Binding<RepositoryManagerSyncImpl> repositoryManagerSyncImpl;

    public ProvideRepositoryManagerProvidesAdapter2(SyncDriveModule module) {
      super("@javax.inject.Named(\"sync\")/com.bridato.syncdrive.android.model.datalayer.api.dv.user.RepositoryManager", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideRepositoryManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      repositoryManagerSyncImpl = (Binding<RepositoryManagerSyncImpl>)linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.dv.RepositoryManagerSyncImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      // Java overloading selects the provideRepositoryManager that takes
      // RepositoryManagerSyncImpl, from the field's declared type. Changing that field type would
      // quietly route the call to the other overload if the types were compatible.
      return module.provideRepositoryManager(repositoryManagerSyncImpl.get());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(repositoryManagerSyncImpl);
    }
  }

  /**
   * The unqualified model SearchManager, from SearchManagerImpl and not cached. The class name
   * ends in 2 only because ProvideSearchManagerProvidesAdapter already names the android
   * SearchManager adapter.
   */
  public static final class ProvideSearchManagerProvidesAdapter2 extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    private Binding<SearchManagerImpl> searchManagerImpl;

    public ProvideSearchManagerProvidesAdapter2(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.datalayer.api.dv.user.SearchManager", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideSearchManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      searchManagerImpl = (Binding<SearchManagerImpl>)linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.SearchManagerImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      return module.provideSearchManager(searchManagerImpl.get());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(searchManagerImpl);
    }
  }

  /**
   * The sync SearchManager from SearchManagerSyncImpl, using an overload of provideSearchManager.
   * It is not cached.
   */
  public static final class ProvideSearchManagerProvidesAdapter3 extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    private Binding<SearchManagerSyncImpl> searchManagerSyncImpl;

    public ProvideSearchManagerProvidesAdapter3(SyncDriveModule module) {
      super("@javax.inject.Named(\"sync\")/com.bridato.syncdrive.android.model.datalayer.api.dv.user.SearchManager", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideSearchManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      searchManagerSyncImpl = (Binding<SearchManagerSyncImpl>)linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.dv.SearchManagerSyncImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      return module.provideSearchManager(searchManagerSyncImpl.get());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(searchManagerSyncImpl);
    }
  }

  /**
   * The sync RemoteFolderManagerEx from RemoteFolderManagerExSyncImpl, not cached. It is the only
   * binding this module gives for RemoteFolderManagerEx.
   */
  public static final class ProvideRemoteFolderManagerExProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    private Binding<RemoteFolderManagerExSyncImpl> remoteFolderManagerExSyncImpl;

    public ProvideRemoteFolderManagerExProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(\"sync\")/com.bridato.syncdrive.android.model.datalayer.api.dvext.user.RemoteFolderManagerEx", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideRemoteFolderManagerEx");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      remoteFolderManagerExSyncImpl = (Binding<RemoteFolderManagerExSyncImpl>)linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.dv.RemoteFolderManagerExSyncImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      return module.provideRemoteFolderManagerEx(remoteFolderManagerExSyncImpl.get());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(remoteFolderManagerExSyncImpl);
    }
  }

  /**
   * The dv Platform from the dvAndroid Platform, Log and Client, and not cached. Each request
   * makes two Platform builds, this one and dvAndroid's.
   */
  public static final class ProvideDvPlatformProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    private Binding<Platform> platform;

    private Binding<Log> log;

    private Binding<Client> client;

    public ProvideDvPlatformProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(\"dv\")/com.bridato.lcc.platform.Platform", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideDvPlatform");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      platform = (Binding<Platform>)linker.requestBinding("@javax.inject.Named(\"dvAndroid\")/com.bridato.lcc.platform.Platform", SyncDriveModule.class, getClass().getClassLoader());
      log = (Binding<Log>)linker.requestBinding("com.minonia.android.util.Log", SyncDriveModule.class, getClass().getClassLoader());
      client = (Binding<Client>)linker.requestBinding("com.bridato.syncdrive.android.model.configuration.Client", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      return module.provideDvPlatform(platform.get(), log.get(), client.get());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(platform);
      getBindings.add(log);
      getBindings.add(client);
    }
  }

  /**
   * dvAndroid Platform from DvConfiguration, not cached. DVOperationFactory also requests
   * DvConfiguration directly, and both consumers get whatever that key yields.
   */
  public static final class ProvideDvAndroidPlatformProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    private Binding<DvConfiguration> dvConfiguration;

    public ProvideDvAndroidPlatformProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(\"dvAndroid\")/com.bridato.lcc.platform.Platform", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideDvAndroidPlatform");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      dvConfiguration = (Binding<DvConfiguration>)linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.dv.DvConfiguration", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      return module.provideDvAndroidPlatform(dvConfiguration.get());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(dvConfiguration);
    }
  }

  /**
   * A handset-storage object built from Log, HandsetStorageOther, Context and the mockable
   * Environment, and not cached. Each injection runs the module method again with the same cached
   * Log, Context and Environment.
   */
  public static final class ProvideHandsetStorageMotorolaProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    private Binding<Log> log;

    private Binding<HandsetStorageOther> handsetStorageOther;

    private Binding<Context> context;

    private Binding<Environment> environment;

    public ProvideHandsetStorageMotorolaProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageMotorola", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideHandsetStorageMotorola");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      log = (Binding<Log>)linker.requestBinding("com.minonia.android.util.Log", SyncDriveModule.class, getClass().getClassLoader());
      handsetStorageOther = (Binding<HandsetStorageOther>)linker.requestBinding("com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageOther", SyncDriveModule.class, getClass().getClassLoader());
      context = (Binding<Context>)linker.requestBinding("android.content.Context", SyncDriveModule.class, getClass().getClassLoader());
      environment = (Binding<Environment>)linker.requestBinding("com.minonia.mockable.android.os.Environment", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      // Argument order follows provideHandsetStorageMotorola: Log, HandsetStorageOther, Context,
      // Environment.
      return module.provideHandsetStorageMotorola(log.get(), handsetStorageOther.get(), context.get(), environment.get());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(log);
      getBindings.add(handsetStorageOther);
      getBindings.add(context);
      getBindings.add(environment);
    }
  }

  /**
   * Singleton SlidesViewAdapterFactory wrapping its Impl.
   */
  public static final class ProvideSlidesViewAdapterFactoryProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    private Binding<SlidesViewAdapterFactoryImpl> slidesViewAdapterFactoryImpl;

    public ProvideSlidesViewAdapterFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.ui.adapters.SlidesViewAdapterFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideSlidesViewAdapterFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      slidesViewAdapterFactoryImpl = (Binding<SlidesViewAdapterFactoryImpl>)linker.requestBinding("com.bridato.syncdrive.android.ui.adapters.SlidesViewAdapterFactoryImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      return module.provideSlidesViewAdapterFactory(slidesViewAdapterFactoryImpl.get());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(slidesViewAdapterFactoryImpl);
    }
  }

  /**
   * Singleton ShareSlidesViewAdapterFactory, a separate key and Impl from the slides factory
   * above.
   */
  public static final class ProvideShareSlidesViewAdapterFactoryProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    private Binding<ShareSlidesViewAdapterFactoryImpl> shareSlidesViewAdapterFactoryImpl;

    public ProvideShareSlidesViewAdapterFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.ui.adapters.ShareSlidesViewAdapterFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideShareSlidesViewAdapterFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      shareSlidesViewAdapterFactoryImpl = (Binding<ShareSlidesViewAdapterFactoryImpl>)linker.requestBinding("com.bridato.syncdrive.android.ui.adapters.ShareSlidesViewAdapterFactoryImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      return module.provideShareSlidesViewAdapterFactory(shareSlidesViewAdapterFactoryImpl.get());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(shareSlidesViewAdapterFactoryImpl);
    }
  }

  /**
   * Singleton ShareListPagingMechanismFactory wrapping its Impl.
   */
  public static final class ProvideShareListPagingMechanismFactoryProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    private Binding<ShareListPagingMechanismFactoryImpl> shareListPagingMechanismFactoryImpl;

    public ProvideShareListPagingMechanismFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.ui.adapters.ShareListPagingMechanismFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideShareListPagingMechanismFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      shareListPagingMechanismFactoryImpl = (Binding<ShareListPagingMechanismFactoryImpl>)linker.requestBinding("com.bridato.syncdrive.android.ui.adapters.ShareListPagingMechanismFactoryImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      return module.provideShareListPagingMechanismFactory(shareListPagingMechanismFactoryImpl.get());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(shareListPagingMechanismFactoryImpl);
    }
  }

  /**
   * Singleton ShareResourceListPagingMechanismFactory wrapping its Impl.
   */
  public static final class ProvideShareResourceListPagingMechanismFactoryProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    private Binding<ShareResourceListPagingMechanismFactoryImpl> shareResourceListPagingMechanismFactoryImpl;

    public ProvideShareResourceListPagingMechanismFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.ui.adapters.ShareResourceListPagingMechanismFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideShareResourceListPagingMechanismFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      shareResourceListPagingMechanismFactoryImpl = (Binding<ShareResourceListPagingMechanismFactoryImpl>)linker.requestBinding("com.bridato.syncdrive.android.ui.adapters.ShareResourceListPagingMechanismFactoryImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      return module.provideShareResourceListPagingMechanismFactory(shareResourceListPagingMechanismFactoryImpl.get());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(shareResourceListPagingMechanismFactoryImpl);
    }
  }

  /**
   * Singleton NabContactsUtil wrapping NabContactsUtilImpl.
   */
  public static final class ProvideNabContactsUtilProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    private Binding<NabContactsUtilImpl> nabContactsUtilImpl;

    public ProvideNabContactsUtilProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.nab.utils.NabContactsUtil", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideNabContactsUtil");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      nabContactsUtilImpl = (Binding<NabContactsUtilImpl>)linker.requestBinding("com.bridato.syncdrive.android.model.nab.utils.NabContactsUtilImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      return module.provideNabContactsUtil(nabContactsUtilImpl.get());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(nabContactsUtilImpl);
    }
  }

  /**
   * Binds the RestoreTaskListener, a nested interface of RestoreTask in the ui datalayer package,
   * to RestoreTaskListenerImpl from the ui dialogs handlers package. As a singleton, every restore
   * task that injects the listener gets the same object.
   */
  public static final class ProvideRestoreTaskListenerProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    private Binding<RestoreTaskListenerImpl> restoreTaskListenerImpl;

    public ProvideRestoreTaskListenerProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.RestoreTask$RestoreTaskListener", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideRestoreTaskListener");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      restoreTaskListenerImpl = (Binding<RestoreTaskListenerImpl>)linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers.RestoreTaskListenerImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      return module.provideRestoreTaskListener(restoreTaskListenerImpl.get());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(restoreTaskListenerImpl);
    }
  }

  /**
   * FileDownloadController from its Impl and not cached, so each injection calls
   * provideFileDownloadController again.
   */
  public static final class ProvideFileDownloadControllerProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    private Binding<FileDownloadControllerImpl> fileDownloadControllerImpl;

    public ProvideFileDownloadControllerProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.workers.FileDownloadController", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideFileDownloadController");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      fileDownloadControllerImpl = (Binding<FileDownloadControllerImpl>)linker.requestBinding("com.bridato.syncdrive.android.model.workers.FileDownloadControllerImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      return module.provideFileDownloadController(fileDownloadControllerImpl.get());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(fileDownloadControllerImpl);
    }
  }

  /**
   * Singleton FileInputStreamFactory wrapping FileInputStreamFactoryImpl. It is distinct from the
   * CustomFileInputStreamFactory key.
   */
  public static final class ProvideFileInputStreamFactoryProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    private Binding<FileInputStreamFactoryImpl> fileInputStreamFactoryImpl;

    public ProvideFileInputStreamFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.util.FileInputStreamFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideFileInputStreamFactory");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      fileInputStreamFactoryImpl = (Binding<FileInputStreamFactoryImpl>)linker.requestBinding("com.bridato.syncdrive.android.model.util.FileInputStreamFactoryImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final Object get() {
      return module.provideFileInputStreamFactory(fileInputStreamFactoryImpl.get());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(fileInputStreamFactoryImpl);
    }
  }

	public static final class ProvideIntentActivityManagerProvidesAdapter
			extends ProvidesBinding<com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager>
			implements Provider<com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager> {
		/**
		 * Holds the module reference. This adapter spells its types by full name, but it behaves
		 * the same way as the adapters that use imports.
		 */
		private final SyncDriveModule module;

		/**
		 * The Impl lives in a ui package while the interface is in the model package. The key
		 * string below must name that ui class exactly.
		 */
		private Binding<com.bridato.syncdrive.android.ui.nativeintegration.IntentActivityManagerImpl> intentActivityManagerImplBinding;

		public ProvideIntentActivityManagerProvidesAdapter(SyncDriveModule module) {
			super("com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager",
					true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideIntentActivityManager");
			this.module = module;
			setLibrary(false);
		}

		@Override
		public void attach(Linker linker) {
			intentActivityManagerImplBinding = (Binding<com.bridato.syncdrive.android.ui.nativeintegration.IntentActivityManagerImpl>) linker.requestBinding(
					"com.bridato.syncdrive.android.ui.nativeintegration.IntentActivityManagerImpl",
					SyncDriveModule.class, getClass().getClassLoader());
		}

		@Override
		public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
			get.add(intentActivityManagerImplBinding);
		}

		@Override
		public com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager get() {
			// Singleton: the first call fixes the IntentActivityManager for every consumer.
			return module.provideIntentActivityManager(intentActivityManagerImplBinding.get());
		}
	}

	public static final class ProvideRemoteFolderManagerProvidesAdapter2
			extends ProvidesBinding<com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFolderManager>
			implements Provider<com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFolderManager> {
		/**
		 * Sync RemoteFolderManager adapter, not cached.
		 */
		private final SyncDriveModule module;

		private Binding<com.bridato.syncdrive.android.model.util.sync.dv.RemoteFolderManagerSyncImpl> remoteFolderManagerSyncImplBinding;

		public ProvideRemoteFolderManagerProvidesAdapter2(SyncDriveModule module) {
			super("@javax.inject.Named(\"sync\")/com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFolderManager",
					false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideRemoteFolderManager");
			this.module = module;
			setLibrary(false);
		}

		@Override
		public void attach(Linker linker) {
			remoteFolderManagerSyncImplBinding = (Binding<com.bridato.syncdrive.android.model.util.sync.dv.RemoteFolderManagerSyncImpl>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.util.sync.dv.RemoteFolderManagerSyncImpl",
					SyncDriveModule.class, getClass().getClassLoader());
		}

		@Override
		public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
			get.add(remoteFolderManagerSyncImplBinding);
		}

		@Override
		public com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFolderManager get() {
			// This call selects the provideRemoteFolderManager overload for
			// RemoteFolderManagerSyncImpl by the field's static type.
			return module.provideRemoteFolderManager(remoteFolderManagerSyncImplBinding.get());
		}
	}

	public static final class ProvideRemoteFolderManagerProvidesAdapter
			extends ProvidesBinding<com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFolderManager>
			implements Provider<com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFolderManager> {
		/**
		 * Non-sync RemoteFolderManager adapter, not cached, built from RemoteFolderManagerImpl.
		 */
		private final SyncDriveModule module;

		private Binding<com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.RemoteFolderManagerImpl> remoteFolderManagerImplBinding;

		public ProvideRemoteFolderManagerProvidesAdapter(SyncDriveModule module) {
			super("@javax.inject.Named(\"non-sync\")/com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFolderManager",
					false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideRemoteFolderManager");
			this.module = module;
			setLibrary(false);
		}

		@Override
		public void attach(Linker linker) {
			remoteFolderManagerImplBinding = (Binding<com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.RemoteFolderManagerImpl>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.RemoteFolderManagerImpl",
					SyncDriveModule.class, getClass().getClassLoader());
		}

		@Override
		public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
			get.add(remoteFolderManagerImplBinding);
		}

		@Override
		public com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFolderManager get() {
			// Same method name as the sync adapter, with the overload chosen by the
			// RemoteFolderManagerImpl argument.
			return module.provideRemoteFolderManager(remoteFolderManagerImplBinding.get());
		}
	}

	public static final class ProvidePlaylistDefinitionManagerProvidesAdapter
			extends ProvidesBinding<com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistDefinitionManager>
			implements Provider<com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistDefinitionManager> {
		/**
		 * Singleton PlaylistDefinitionManager wrapping its Impl from the dvext package.
		 */
		private final SyncDriveModule module;

		private Binding<com.bridato.syncdrive.android.model.datalayer.api.dvext.user.impl.PlaylistDefinitionManagerImpl> playlistDefinitionManagerImplBinding;

		public ProvidePlaylistDefinitionManagerProvidesAdapter(SyncDriveModule module) {
			super("com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistDefinitionManager",
					true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providePlaylistDefinitionManager");
			this.module = module;
			setLibrary(false);
		}

		@Override
		public void attach(Linker linker) {
			playlistDefinitionManagerImplBinding = (Binding<com.bridato.syncdrive.android.model.datalayer.api.dvext.user.impl.PlaylistDefinitionManagerImpl>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.datalayer.api.dvext.user.impl.PlaylistDefinitionManagerImpl",
					SyncDriveModule.class, getClass().getClassLoader());
		}

		@Override
		public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
			get.add(playlistDefinitionManagerImplBinding);
		}

		@Override
		public com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistDefinitionManager get() {
			return module.providePlaylistDefinitionManager(playlistDefinitionManagerImplBinding.get());
		}
	}

	public static final class ProvidesLocalMediaScannerProvidesAdapter
			extends ProvidesBinding<com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner>
			implements Provider<com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner> {
		/**
		 * The singleton LocalMediaScanner adapter, with seventeen dependencies, the most of any
		 * adapter here. Four of them (LocalDescriptionFactory, LocalDocumentsHandler,
		 * PermissionManager and ThreadFactory) are bindings of this module. The first request
		 * builds each of them if it is not already cached.
		 */
		private final SyncDriveModule module;

		private Binding<android.content.Context> contextBinding;
		private Binding<com.bridato.syncdrive.android.model.configuration.ApiConfigManager> apiConfigManagerBinding;
		private Binding<com.bridato.syncdrive.android.model.util.FilePathHashtableHandler> filePathHashtableHandlerBinding;
		private Binding<com.bridato.syncdrive.android.model.configuration.ExcludePathsHelper> excludePathsHelperBinding;
		private Binding<com.bridato.syncdrive.android.model.thumbnails.LocalFileCache> localFileCacheBinding;
		private Binding<com.bridato.syncdrive.android.model.configuration.Storage> storageBinding;
		private Binding<com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionFactory> localDescriptionFactoryBinding;
		private Binding<com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper> localDescriptionHelperBinding;
		private Binding<com.minonia.android.util.Log> logBinding;
		private Binding<com.bridato.syncdrive.android.model.util.TypeRecognizationUtils> typeRecognizationUtilsBinding;
		private Binding<com.bridato.syncdrive.android.model.util.PreferenceManager> preferenceManagerBinding;
		/**
		 * UploadQueue is taken through a Provider, so no UploadQueue is built when the scanner is;
		 * one is obtained only when the scanner's code calls get().
		 */
		private Binding<javax.inject.Provider<com.bridato.syncdrive.android.model.transport.UploadQueue>> uploadQueueProviderBinding;
		private Binding<com.bridato.syncdrive.android.model.gui.description.local.LocalDocumentsHandler> localDocumentsHandlerBinding;
		private Binding<com.bridato.syncdrive.android.model.permission.PermissionManager> permissionManagerBinding;
		private Binding<com.minonia.mockable.android.content.IntentFilterFactory> intentFilterFactoryBinding;
		private Binding<com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper> syncConfigurationPrefHelperBinding;
		private Binding<java.util.concurrent.ThreadFactory> threadFactoryBinding;

		public ProvidesLocalMediaScannerProvidesAdapter(SyncDriveModule module) {
			super("com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner",
					true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesLocalMediaScanner");
			this.module = module;
			setLibrary(false);
		}

		@Override
		public void attach(Linker linker) {
			contextBinding = (Binding<Context>) linker.requestBinding(
					"android.content.Context",
					SyncDriveModule.class, getClass().getClassLoader());
			apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.configuration.ApiConfigManager",
					SyncDriveModule.class, getClass().getClassLoader());
			filePathHashtableHandlerBinding = (Binding<FilePathHashtableHandler>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.util.FilePathHashtableHandler",
					SyncDriveModule.class, getClass().getClassLoader());
			excludePathsHelperBinding = (Binding<ExcludePathsHelper>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.configuration.ExcludePathsHelper",
					SyncDriveModule.class, getClass().getClassLoader());
			localFileCacheBinding = (Binding<LocalFileCache>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.thumbnails.LocalFileCache",
					SyncDriveModule.class, getClass().getClassLoader());
			storageBinding = (Binding<Storage>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.configuration.Storage",
					SyncDriveModule.class, getClass().getClassLoader());
			localDescriptionFactoryBinding = (Binding<LocalDescriptionFactory>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionFactory",
					SyncDriveModule.class, getClass().getClassLoader());
			localDescriptionHelperBinding = (Binding<LocalDescriptionHelper>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper",
					SyncDriveModule.class, getClass().getClassLoader());
			logBinding = (Binding<Log>) linker.requestBinding(
					"com.minonia.android.util.Log",
					SyncDriveModule.class, getClass().getClassLoader());
			typeRecognizationUtilsBinding = (Binding<TypeRecognizationUtils>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.util.TypeRecognizationUtils",
					SyncDriveModule.class, getClass().getClassLoader());
			preferenceManagerBinding = (Binding<PreferenceManager>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.util.PreferenceManager",
					SyncDriveModule.class, getClass().getClassLoader());
			// The Provider key wraps the UploadQueue key. The linker supplies a Provider whose
			// get() goes through UploadQueue's own binding and its caching rules.
			uploadQueueProviderBinding = (Binding<javax.inject.Provider<UploadQueue>>) linker.requestBinding(
					"javax.inject.Provider<com.bridato.syncdrive.android.model.transport.UploadQueue>",
					SyncDriveModule.class, getClass().getClassLoader());
			localDocumentsHandlerBinding = (Binding<LocalDocumentsHandler>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.gui.description.local.LocalDocumentsHandler",
					SyncDriveModule.class, getClass().getClassLoader());
			permissionManagerBinding = (Binding<PermissionManager>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.permission.PermissionManager",
					SyncDriveModule.class, getClass().getClassLoader());
			intentFilterFactoryBinding = (Binding<IntentFilterFactory>) linker.requestBinding(
					"com.minonia.mockable.android.content.IntentFilterFactory",
					SyncDriveModule.class, getClass().getClassLoader());
			syncConfigurationPrefHelperBinding = (Binding<SyncConfigurationPrefHelper>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper",
					SyncDriveModule.class, getClass().getClassLoader());
			// The concatenation is a compile-time constant equal to
			// java.util.concurrent.ThreadFactory. It therefore links to the same singleton
			// ThreadFactory as FileCacheManager does.
			threadFactoryBinding = (Binding<ThreadFactory>) linker.requestBinding(
					("java.util.concurrent" + ".ThreadFactory"),
					SyncDriveModule.class, getClass().getClassLoader());
		}

		@Override
		public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
			get.add(contextBinding);
			get.add(apiConfigManagerBinding);
			get.add(filePathHashtableHandlerBinding);
			get.add(excludePathsHelperBinding);
			get.add(localFileCacheBinding);
			get.add(storageBinding);
			get.add(localDescriptionFactoryBinding);
			get.add(localDescriptionHelperBinding);
			get.add(logBinding);
			get.add(typeRecognizationUtilsBinding);
			get.add(preferenceManagerBinding);
			get.add(uploadQueueProviderBinding);
			get.add(localDocumentsHandlerBinding);
			get.add(permissionManagerBinding);
			get.add(intentFilterFactoryBinding);
			get.add(syncConfigurationPrefHelperBinding);
			get.add(threadFactoryBinding);
		}

		@Override
		public LocalMediaScanner get() {
			// Arguments run in the exact parameter order of providesLocalMediaScanner. Several
			// share no type with each other, so a reorder fails to compile, but a reorder of two
			// same-typed parameters would not.
			return module.providesLocalMediaScanner(contextBinding.get(), apiConfigManagerBinding.get(),
					filePathHashtableHandlerBinding.get(), excludePathsHelperBinding.get(),
					localFileCacheBinding.get(), storageBinding.get(), localDescriptionFactoryBinding.get(),
					localDescriptionHelperBinding.get(), logBinding.get(), typeRecognizationUtilsBinding.get(),
					preferenceManagerBinding.get(), uploadQueueProviderBinding.get(),
					localDocumentsHandlerBinding.get(), permissionManagerBinding.get(),
					intentFilterFactoryBinding.get(), syncConfigurationPrefHelperBinding.get(),
					threadFactoryBinding.get());
		}
	}

	public static final class ProvideMediaUploadListenerProvidesAdapter
			extends ProvidesBinding<com.bridato.syncdrive.android.model.transport.UploadQueue.OnMediaUploadListener>
			implements Provider<com.bridato.syncdrive.android.model.transport.UploadQueue.OnMediaUploadListener> {
		/**
		 * Singleton OnMediaUploadListener derived from the singleton LocalMediaScanner.
		 */
		private final SyncDriveModule module;

		private Binding<com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner> localMediaScannerBinding;

		public ProvideMediaUploadListenerProvidesAdapter(SyncDriveModule module) {
			super("com.bridato.syncdrive.android.model.transport.UploadQueue$OnMediaUploadListener",
					true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideMediaUploadListener");
			this.module = module;
			setLibrary(false);
		}

		@Override
		public void attach(Linker linker) {
			localMediaScannerBinding = (Binding<com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner",
					SyncDriveModule.class, getClass().getClassLoader());
		}

		@Override
		public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
			get.add(localMediaScannerBinding);
		}

		@Override
		public com.bridato.syncdrive.android.model.transport.UploadQueue.OnMediaUploadListener get() {
			// The listener is built from the cached scanner, so upload events go to the scanner
			// instance that the rest of the graph shares.
			return module.provideMediaUploadListener(localMediaScannerBinding.get());
		}
	}

	public static final class ProvideRemoteDataEndPointProvidesAdapter
			extends ProvidesBinding<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint>
			implements Provider<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint> {
		/**
		 * RemoteDataEndPoint from its Impl and not cached.
		 */
		private final SyncDriveModule module;

		private Binding<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.RemoteDataEndPointImpl> remoteDataEndPointImplBinding;

		public ProvideRemoteDataEndPointProvidesAdapter(SyncDriveModule module) {
			super("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint",
					false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideRemoteDataEndPoint");
			this.module = module;
			setLibrary(false);
		}

		@Override
		public void attach(Linker linker) {
			remoteDataEndPointImplBinding = (Binding<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.RemoteDataEndPointImpl>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.RemoteDataEndPointImpl",
					SyncDriveModule.class, getClass().getClassLoader());
		}

		@Override
		public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
			get.add(remoteDataEndPointImplBinding);
		}

		@Override
		public com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint get() {
			return module.provideRemoteDataEndPoint(remoteDataEndPointImplBinding.get());
		}
	}

	public static final class ProvideDownloaderProvidesAdapter extends
			ProvidesBinding<com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.Downloader> implements
			Provider<com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.Downloader> {
		/**
		 * Singleton Downloader from DownloaderImpl. The ThumbnailCacheManager adapter requests it
		 * through a Provider, and each get() returns this cached object.
		 */
		private final SyncDriveModule module;

		private Binding<com.bridato.syncdrive.android.model.thumbnails.DownloaderImpl> downloaderImplBinding;

		public ProvideDownloaderProvidesAdapter(SyncDriveModule module) {
			super(
					"com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager$Downloader",
					true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideDownloader");
			this.module = module;
			setLibrary(false);
		}

		@Override
		public void attach(Linker linker) {
			downloaderImplBinding = (Binding<DownloaderImpl>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.thumbnails.DownloaderImpl", SyncDriveModule.class,
					getClass().getClassLoader());
		}

		@Override
		public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
			get.add(downloaderImplBinding);
		}

		@Override
		public com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.Downloader get() {
			return module.provideDownloader(downloaderImplBinding.get());
		}
	}

	public static final class ProvidePlaylistManagerProvidesAdapter
			extends ProvidesBinding<com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistManager>
			implements Provider<com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistManager> {
		/**
		 * Singleton PlaylistManager wrapping PlaylistManagerImpl.
		 */
		private final SyncDriveModule module;

		private Binding<com.bridato.syncdrive.android.model.datalayer.api.dvext.user.impl.PlaylistManagerImpl> playlistManagerImplBinding;

		public ProvidePlaylistManagerProvidesAdapter(SyncDriveModule module) {
			super("com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistManager",
					true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providePlaylistManager");
			this.module = module;
			setLibrary(false);
		}

		@Override
		public void attach(Linker linker) {
			playlistManagerImplBinding = (Binding<com.bridato.syncdrive.android.model.datalayer.api.dvext.user.impl.PlaylistManagerImpl>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.datalayer.api.dvext.user.impl.PlaylistManagerImpl",
					SyncDriveModule.class, getClass().getClassLoader());

		}

		@Override
		public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
			get.add(playlistManagerImplBinding);

		}

		@Override
		public com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistManager get() {
			return module.providePlaylistManager(playlistManagerImplBinding.get());
		}

	}

	public static final class ProvideOsgAndroidPlatformProvidesAdapter
			extends ProvidesBinding<com.bridato.lcc.platform.Platform> implements Provider<com.bridato.lcc.platform.Platform> {
		/**
		 * osgAndroid Platform from OsgConfiguration, cached. OSGOperationFactory asks for
		 * OsgConfiguration too, and so does this adapter.
		 */
		private final SyncDriveModule module;

		private Binding<com.bridato.syncdrive.android.model.osg.OsgConfiguration> osgConfigurationBinding;

		public ProvideOsgAndroidPlatformProvidesAdapter(SyncDriveModule module) {
			super("@javax.inject.Named(\"osgAndroid\")/com.bridato.lcc.platform.Platform",
					true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideOsgAndroidPlatform");
			this.module = module;
			setLibrary(false);
		}

		@Override
		public void attach(Linker linker) {
			osgConfigurationBinding = (Binding<com.bridato.syncdrive.android.model.osg.OsgConfiguration>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.osg.OsgConfiguration",
					SyncDriveModule.class, getClass().getClassLoader());
		}

		@Override
		public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
			get.add(osgConfigurationBinding);
		}

		@Override
		public com.bridato.lcc.platform.Platform get() {
			return module.provideOsgAndroidPlatform(osgConfigurationBinding.get());
		}
	}

	public static final class ProvideOsgPlatformProvidesAdapter
			extends ProvidesBinding<com.bridato.lcc.platform.Platform> implements Provider<com.bridato.lcc.platform.Platform> {
		/**
		 * The osg Platform, cached, built from the osgAndroid Platform, Log and Client in that
		 * argument order.
		 */
		private final SyncDriveModule module;

		private Binding<com.bridato.lcc.platform.Platform> osgAndroidPlatformBinding;
		private Binding<com.minonia.android.util.Log> logBinding;
		private Binding<com.bridato.syncdrive.android.model.configuration.Client> clientBinding;

		public ProvideOsgPlatformProvidesAdapter(SyncDriveModule module) {
			super("@javax.inject.Named(\"osg\")/com.bridato.lcc.platform.Platform",
					true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideOsgPlatform");
			this.module = module;
			setLibrary(false);
		}

		@Override
		public void attach(Linker linker) {
			osgAndroidPlatformBinding = (Binding<com.bridato.lcc.platform.Platform>) linker.requestBinding(
					"@javax.inject.Named(\"osgAndroid\")/com.bridato.lcc.platform.Platform",
					SyncDriveModule.class, getClass().getClassLoader());
			logBinding = (Binding<com.minonia.android.util.Log>) linker.requestBinding(
					"com.minonia.android.util.Log",
					SyncDriveModule.class, getClass().getClassLoader());
			clientBinding = (Binding<com.bridato.syncdrive.android.model.configuration.Client>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.configuration.Client",
					SyncDriveModule.class, getClass().getClassLoader());
		}

		@Override
		public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
			get.add(osgAndroidPlatformBinding);
			get.add(logBinding);
			get.add(clientBinding);
		}

		@Override
		public com.bridato.lcc.platform.Platform get() {
			// Because both osg Platform keys are cached, this runs once and the osgAndroid
			// Platform passed in is the same one any other consumer of that key sees.
			return module.provideOsgPlatform(osgAndroidPlatformBinding.get(),
					logBinding.get(), clientBinding.get());
		}
	}

	public static final class ProvideRemoteFileManagerProvidesAdapter2
			extends ProvidesBinding<com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager>
			implements Provider<com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager> {
		/**
		 * Sync RemoteFileManager adapter from RemoteFileManagerSyncImpl, not cached.
		 */
		private final SyncDriveModule module;

		private Binding<com.bridato.syncdrive.android.model.util.sync.dv.RemoteFileManagerSyncImpl> remoteFileManagerSyncImplBinding;

		public ProvideRemoteFileManagerProvidesAdapter2(SyncDriveModule module) {
			super("@javax.inject.Named(\"sync\")/com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager",
					false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideRemoteFileManager");
			this.module = module;
			setLibrary(false);
		}

		@Override
		public void attach(Linker linker) {
			remoteFileManagerSyncImplBinding = (Binding<com.bridato.syncdrive.android.model.util.sync.dv.RemoteFileManagerSyncImpl>) linker.requestBinding(
					"com.bridato.syncdrive.android.model.util.sync.dv.RemoteFileManagerSyncImpl",
					SyncDriveModule.class, getClass().getClassLoader());

		}

		@Override
		public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
			get.add(remoteFileManagerSyncImplBinding);

		}

		@Override
		public com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager get() {
			return module.provideRemoteFileManager(remoteFileManagerSyncImplBinding.get());
		}
	}

	public static final class ProvideRemoteFileManagerProvidesAdapter
			extends ProvidesBinding<com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager>
			implements Provider<com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager> {
		/**
		 * Non-sync RemoteFileManager adapter. Unlike the sync one it receives a
		 * RemoteFileManagerImplFactory rather than an implementation object, and the module method
		 * overload for that factory type produces the manager.
		 */
		private final SyncDriveModule module;

		private Binding<com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.RemoteFileManagerImplFactory> remoteFileManagerImplFactoryBinding;

		public ProvideRemoteFileManagerProvidesAdapter(SyncDriveModule module) {
			super("@javax.inject.Named(\"non-sync\")/com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager",
					false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideRemoteFileManager");
			this.module = module;
			setLibrary(false);
		}

		@Override
		public void attach(Linker linker) {
			remoteFileManagerImplFactoryBinding = (Binding<com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.RemoteFileManagerImplFactory>) linker
					.requestBinding("com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.RemoteFileManagerImplFactory",
							SyncDriveModule.class, getClass().getClassLoader());

		}

		@Override
		public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
			get.add(remoteFileManagerImplFactoryBinding);
		}

		@Override
		public com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager get() {
			return module.provideRemoteFileManager(remoteFileManagerImplFactoryBinding.get());
		}
	}

	public static final class ProvideMmsMessageStateDatabaseHelperProvidesAdapter
			extends
			ProvidesBinding<com.bridato.syncdrive.android.model.util.sync.mm.MessageStateDatabaseHelper> implements
			Provider<com.bridato.syncdrive.android.model.util.sync.mm.MessageStateDatabaseHelper> {
		/**
		 * Named mms MessageStateDatabaseHelper, not cached and without dependencies. The mms state
		 * store requests it once; other consumers would get a new call.
		 */
		private final SyncDriveModule module;

		public ProvideMmsMessageStateDatabaseHelperProvidesAdapter(SyncDriveModule module) {
			super(
"@javax.inject.Named(\"mms\")/com.bridato.syncdrive.android.model.util.sync.mm.MessageStateDatabaseHelper",
					false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule",
					"provideMmsMessageStateDatabaseHelper");
			this.module = module;
			setLibrary(false);
		}

		@Override
		public MessageStateDatabaseHelper get() {
			return module.provideMmsMessageStateDatabaseHelper();
		}
	}

	public static final class ProvideSmsMessageStateDatabaseHelperProvidesAdapter
			extends
			ProvidesBinding<com.bridato.syncdrive.android.model.util.sync.mm.MessageStateDatabaseHelper> implements
			Provider<com.bridato.syncdrive.android.model.util.sync.mm.MessageStateDatabaseHelper> {
		/**
		 * Named sms helper, matching the mms one in shape: no dependencies, not cached.
		 */
		private final SyncDriveModule module;

		public ProvideSmsMessageStateDatabaseHelperProvidesAdapter(SyncDriveModule module) {
			super(
"@javax.inject.Named(\"sms\")/com.bridato.syncdrive.android.model.util.sync.mm.MessageStateDatabaseHelper",
					false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule",
					"provideSmsMessageStateDatabaseHelper");
			this.module = module;
			setLibrary(false);
		}

		@Override
		public MessageStateDatabaseHelper get() {
			return module.provideSmsMessageStateDatabaseHelper();
		}
	}

  /**
   * A non-singleton binding that creates a call {@link MessageStateDatabaseHelper} instance.
   */
  public static final class ProvideCallMessageStateDatabaseHelperProvidesAdapter extends ProvidesBinding<MessageStateDatabaseHelper>
      implements Provider<MessageStateDatabaseHelper> {
    /**
     * Named call helper adapter. The call state store is its consumer in this file and requests it
     * once.
     */
    private final SyncDriveModule module;

    public ProvideCallMessageStateDatabaseHelperProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(\"call\")/com.bridato.syncdrive.android.model.util.sync.mm.MessageStateDatabaseHelper", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideCallMessageStateDatabaseHelper");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public MessageStateDatabaseHelper get() {
      return module.provideCallMessageStateDatabaseHelper();
    }
  }
  /**
   * A singleton binding that creates the MMS {@link MessageStateStore} instance.
   */
  public static final class ProvideMmsMessageStateStoreProvidesAdapter extends ProvidesBinding<MessageStateStore>
      implements Provider<MessageStateStore> {
    /**
     * The mms state store adapter. It takes the mms helper, the shared Log and ApiConfigManager,
     * and a Provider of ContentValues.
     */
    private final SyncDriveModule module;
    private Binding<Log> logBinding;
    private Binding<MessageStateDatabaseHelper> messageStateDatabaseHelperBinding;
    private Binding<ApiConfigManager> apiConfigManagerProvider;
    /**
     * A Provider lets the store obtain a new ContentValues on each get(), since the ContentValues
     * binding is not cached.
     */
    private Binding<Provider<ContentValues>> contentValuesProviderProvider;

    public ProvideMmsMessageStateStoreProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(\"mms\")/com.bridato.syncdrive.android.model.util.sync.mm.MessageStateStore", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideMmsMessageStateStore");
      this.module = module;
      setLibrary(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
      logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", SyncDriveModule.class, getClass().getClassLoader());
      // The helper key's Named value must match this store's type. Asking for the sms helper here
      // would compile and link, but would hand the mms store the sms database.
      messageStateDatabaseHelperBinding = (Binding<MessageStateDatabaseHelper>) linker.requestBinding("@javax.inject.Named(\"mms\")/com.bridato.syncdrive.android.model.util.sync.mm.MessageStateDatabaseHelper", SyncDriveModule.class, getClass().getClassLoader());
      apiConfigManagerProvider = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", SyncDriveModule.class, getClass().getClassLoader());
      contentValuesProviderProvider = (Binding<Provider<ContentValues>>) linker.requestBinding("javax.inject.Provider<android.content.ContentValues>", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(logBinding);
      get.add(messageStateDatabaseHelperBinding);
      get.add(apiConfigManagerProvider);
      get.add(contentValuesProviderProvider);
    }

    @Override
    public MessageStateStore get() {
      // Argument order follows provideMmsMessageStateStore: Log, helper, ApiConfigManager, then
      // the ContentValues Provider.
      return module.provideMmsMessageStateStore(logBinding.get(), messageStateDatabaseHelperBinding.get(), apiConfigManagerProvider.get(), contentValuesProviderProvider.get());
    }
  }
  /**
   * A singleton binding that creates the SMS {@link MessageStateStore} instance.
   */
  public static final class ProvideSmsMessageStateStoreProvidesAdapter extends ProvidesBinding<MessageStateStore>
      implements Provider<MessageStateStore> {
    /**
     * The sms state store adapter, matching the mms one but linked to the sms helper.
     */
    private final SyncDriveModule module;
    private Binding<Log> logBinding;
    private Binding<MessageStateDatabaseHelper> messageStateDatabaseHelperBinding;
    private Binding<ApiConfigManager> apiConfigManagerProvider;
    private Binding<Provider<ContentValues>> contentValuesProviderProvider;

    public ProvideSmsMessageStateStoreProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(\"sms\")/com.bridato.syncdrive.android.model.util.sync.mm.MessageStateStore", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideSmsMessageStateStore");
      this.module = module;
      setLibrary(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
      logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", SyncDriveModule.class, getClass().getClassLoader());
      // The Named sms qualifier here is what ties this store to the sms database helper.
      messageStateDatabaseHelperBinding = (Binding<MessageStateDatabaseHelper>) linker.requestBinding("@javax.inject.Named(\"sms\")/com.bridato.syncdrive.android.model.util.sync.mm.MessageStateDatabaseHelper", SyncDriveModule.class, getClass().getClassLoader());
      apiConfigManagerProvider = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", SyncDriveModule.class, getClass().getClassLoader());
      contentValuesProviderProvider = (Binding<Provider<ContentValues>>) linker.requestBinding("javax.inject.Provider<android.content.ContentValues>", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(logBinding);
      get.add(messageStateDatabaseHelperBinding);
      get.add(apiConfigManagerProvider);
      get.add(contentValuesProviderProvider);
    }

    @Override
    public MessageStateStore get() {
      return module.provideSmsMessageStateStore(logBinding.get(), messageStateDatabaseHelperBinding.get(), apiConfigManagerProvider.get(), contentValuesProviderProvider.get());
    }
  }
  /**
   * A singleton binding that creates the call {@link MessageStateStore} instance.
   */
  public static final class ProvideCallMessageStateStoreProvidesAdapter extends ProvidesBinding<MessageStateStore>
      implements Provider<MessageStateStore> {
    /**
     * The call state store adapter, linked to the call helper.
     */
    private final SyncDriveModule module;
    private Binding<Log> logBinding;
    private Binding<MessageStateDatabaseHelper> messageStateDatabaseHelperBinding;
    private Binding<ApiConfigManager> apiConfigManagerProvider;
    private Binding<Provider<ContentValues>> contentValuesProviderProvider;

    public ProvideCallMessageStateStoreProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(\"call\")/com.bridato.syncdrive.android.model.util.sync.mm.MessageStateStore", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideCallMessageStateStore");
      this.module = module;
      setLibrary(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
      logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", SyncDriveModule.class, getClass().getClassLoader());
      // Named call selects the call helper; the three store adapters differ only in these
      // qualifiers and their module methods.
      messageStateDatabaseHelperBinding = (Binding<MessageStateDatabaseHelper>) linker.requestBinding("@javax.inject.Named(\"call\")/com.bridato.syncdrive.android.model.util.sync.mm.MessageStateDatabaseHelper", SyncDriveModule.class, getClass().getClassLoader());
      apiConfigManagerProvider = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", SyncDriveModule.class, getClass().getClassLoader());
      contentValuesProviderProvider = (Binding<Provider<ContentValues>>) linker.requestBinding("javax.inject.Provider<android.content.ContentValues>", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(logBinding);
      get.add(messageStateDatabaseHelperBinding);
      get.add(apiConfigManagerProvider);
      get.add(contentValuesProviderProvider);
    }

    @Override
    public MessageStateStore get() {
      return module.provideCallMessageStateStore(logBinding.get(), messageStateDatabaseHelperBinding.get(), apiConfigManagerProvider.get(), contentValuesProviderProvider.get());
    }
  }
  /**
   * A singleton binding that creates the call {@link MessageTypeParameters} instance.
   */
  public static final class ProvideCallMessageTypeParametersProvidesAdapter extends ProvidesBinding<MessageTypeParameters>
      implements Provider<MessageTypeParameters> {
    /**
     * Call parameters: the call client message store, the call state store, and Providers for the
     * call delete and import page sizes.
     */
    private final SyncDriveModule module;
    private Binding<CallClientMessageStore> callMessageStoreBinding;
    private Binding<MessageStateStore> messageStateStoreBinding;
    /**
     * The page sizes come as Providers, and their bindings are not cached, so each get() reads a
     * new value from ApiConfigManager.
     */
    private Binding<Provider<Integer>> callDeleteSizeProvider;
    private Binding<Provider<Integer>> callImportSizeProvider;

    public ProvideCallMessageTypeParametersProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(\"call\")/com.bridato.syncdrive.android.model.util.sync.mm.MessageTypeParameters", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideCallMessageTypeParameters");
      this.module = module;
      setLibrary(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
      callMessageStoreBinding = (Binding<CallClientMessageStore>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.mm.call.CallClientMessageStore", SyncDriveModule.class, getClass().getClassLoader());
      messageStateStoreBinding = (Binding<MessageStateStore>) linker.requestBinding("@javax.inject.Named(\"call\")/com.bridato.syncdrive.android.model.util.sync.mm.MessageStateStore", SyncDriveModule.class, getClass().getClassLoader());
      // A qualified Provider key puts the qualifier before javax.inject.Provider. The linker
      // unwraps it to the callDelete Integer binding.
      callDeleteSizeProvider = (Binding<Provider<Integer>>) linker.requestBinding("@javax.inject.Named(\"callDelete\")/javax.inject.Provider<java.lang.Integer>", SyncDriveModule.class, getClass().getClassLoader());
      callImportSizeProvider = (Binding<Provider<Integer>>) linker.requestBinding("@javax.inject.Named(\"callImport\")/javax.inject.Provider<java.lang.Integer>", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(callMessageStoreBinding);
      get.add(messageStateStoreBinding);
      get.add(callDeleteSizeProvider);
      get.add(callImportSizeProvider);
    }

    @Override
    public MessageTypeParameters get() {
      // Argument order follows provideCallMessageTypeParameters: client store, state store, delete
      // size, import size.
      return module.provideCallMessageTypeParameters(callMessageStoreBinding.get(), messageStateStoreBinding.get(), callDeleteSizeProvider.get(), callImportSizeProvider.get());
    }
  }
  /**
   * A singleton binding that creates the SMS {@link MessageTypeParameters} instance.
   */
  public static final class ProvideSmsMessageTypeParametersProvidesAdapter extends ProvidesBinding<MessageTypeParameters>
      implements Provider<MessageTypeParameters> {
    /**
     * Sms parameters, shaped like the call ones, using SmsClientMessageStore and the sms-qualified
     * keys.
     */
    private final SyncDriveModule module;
    private Binding<SmsClientMessageStore> smsMessageStoreBinding;
    private Binding<MessageStateStore> messageStateStoreBinding;
    private Binding<Provider<Integer>> smsDeleteSizeProvider;
    private Binding<Provider<Integer>> smsImportSizeProvider;

    public ProvideSmsMessageTypeParametersProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(\"sms\")/com.bridato.syncdrive.android.model.util.sync.mm.MessageTypeParameters", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideSmsMessageTypeParameters");
      this.module = module;
      setLibrary(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
      smsMessageStoreBinding = (Binding<SmsClientMessageStore>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.mm.sms.SmsClientMessageStore", SyncDriveModule.class, getClass().getClassLoader());
      messageStateStoreBinding = (Binding<MessageStateStore>) linker.requestBinding("@javax.inject.Named(\"sms\")/com.bridato.syncdrive.android.model.util.sync.mm.MessageStateStore", SyncDriveModule.class, getClass().getClassLoader());
      smsDeleteSizeProvider = (Binding<Provider<Integer>>) linker.requestBinding("@javax.inject.Named(\"smsDelete\")/javax.inject.Provider<java.lang.Integer>", SyncDriveModule.class, getClass().getClassLoader());
      smsImportSizeProvider = (Binding<Provider<Integer>>) linker.requestBinding("@javax.inject.Named(\"smsImport\")/javax.inject.Provider<java.lang.Integer>", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(smsMessageStoreBinding);
      get.add(messageStateStoreBinding);
      get.add(smsDeleteSizeProvider);
      get.add(smsImportSizeProvider);
    }

    @Override
    public MessageTypeParameters get() {
      // Order matches provideSmsMessageTypeParameters; swapping the two Integer Providers would
      // still compile.
      return module.provideSmsMessageTypeParameters(smsMessageStoreBinding.get(), messageStateStoreBinding.get(), smsDeleteSizeProvider.get(), smsImportSizeProvider.get());
    }
  }
  /**
   * A provider method binding for the call import page size.
   */
  public static final class ProvideCallImportPageSizeProvidesAdapter extends ProvidesBinding<Integer>
      implements Provider<Integer> {
    private final SyncDriveModule module;
    /**
     * Every page-size adapter takes only ApiConfigManager. The callImport value is recomputed on
     * each request.
     */
    private Binding<ApiConfigManager> apiConfigManagerBinding;

    public ProvideCallImportPageSizeProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(\"callImport\")/java.lang.Integer", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideCallImportPageSize");
      this.module = module;
      setLibrary(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
      apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(apiConfigManagerBinding);
    }

    @Override
    public Integer get() {
      return module.provideCallImportPageSize(apiConfigManagerBinding.get());
    }
  }
  /**
   * A provider method binding for the call delete page size.
   */
  public static final class ProvideCallDeletePageSizeProvidesAdapter extends ProvidesBinding<Integer>
      implements Provider<Integer> {
    private final SyncDriveModule module;
    /**
     * callDelete value, read again from ApiConfigManager on every request.
     */
    private Binding<ApiConfigManager> apiConfigManagerBinding;

    public ProvideCallDeletePageSizeProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(\"callDelete\")/java.lang.Integer", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideCallDeletePageSize");
      this.module = module;
      setLibrary(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
      apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(apiConfigManagerBinding);
    }

    @Override
    public Integer get() {
      return module.provideCallDeletePageSize(apiConfigManagerBinding.get());
    }
  }
  /**
   * A provider method binding for the SMS import page size.
   */
  public static final class ProvideSmsImportPageSizeProvidesAdapter extends ProvidesBinding<Integer>
      implements Provider<Integer> {
    private final SyncDriveModule module;
    /**
     * smsImport value, recomputed each time like the others.
     */
    private Binding<ApiConfigManager> apiConfigManagerBinding;

    public ProvideSmsImportPageSizeProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(\"smsImport\")/java.lang.Integer", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideSmsImportPageSize");
      this.module = module;
      setLibrary(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
      apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(apiConfigManagerBinding);
    }

    @Override
    public Integer get() {
      return module.provideSmsImportPageSize(apiConfigManagerBinding.get());
    }
  }
  /**
   * A provider method binding for the SMS delete page size.
   */
  public static final class ProvideSmsDeletePageSizeProvidesAdapter extends ProvidesBinding<Integer>
      implements Provider<Integer> {
    private final SyncDriveModule module;
    /**
     * smsDelete value, recomputed each time.
     */
    private Binding<ApiConfigManager> apiConfigManagerBinding;

    public ProvideSmsDeletePageSizeProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(\"smsDelete\")/java.lang.Integer", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideSmsDeletePageSize");
      this.module = module;
      setLibrary(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
      apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(apiConfigManagerBinding);
    }

    @Override
    public Integer get() {
      return module.provideSmsDeletePageSize(apiConfigManagerBinding.get());
    }
  }
  /**
   * A provider method binding for the MMS import page size.
   */
  public static final class ProvideMmsImportPageSizeProvidesAdapter extends ProvidesBinding<Integer>
      implements Provider<Integer> {
    private final SyncDriveModule module;
    /**
     * mmsImport value, recomputed each time.
     */
    private Binding<ApiConfigManager> apiConfigManagerBinding;

    public ProvideMmsImportPageSizeProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(\"mmsImport\")/java.lang.Integer", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideMmsImportPageSize");
      this.module = module;
      setLibrary(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
      apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(apiConfigManagerBinding);
    }

    @Override
    public Integer get() {
      return module.provideMmsImportPageSize(apiConfigManagerBinding.get());
    }
  }
  /**
   * A provider method binding for the MMS delete page size.
   */
  public static final class ProvideMmsDeletePageSizeProvidesAdapter extends ProvidesBinding<Integer>
      implements Provider<Integer> {
    private final SyncDriveModule module;
    /**
     * mmsDelete value, recomputed each time.
     */
    private Binding<ApiConfigManager> apiConfigManagerBinding;

    public ProvideMmsDeletePageSizeProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(\"mmsDelete\")/java.lang.Integer", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideMmsDeletePageSize");
      this.module = module;
      setLibrary(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
      apiConfigManagerBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(apiConfigManagerBinding);
    }

    @Override
    public Integer get() {
      return module.provideMmsDeletePageSize(apiConfigManagerBinding.get());
    }
  }
  /**
   * A singleton binding that creates the MMS {@link MessageTypeParameters} instance.
   */
  public static final class ProvideMmsMessageTypeParametersProvidesAdapter extends ProvidesBinding<MessageTypeParameters>
      implements Provider<MessageTypeParameters> {
    /**
     * Mms parameters, shaped like call and sms, from MmsClientMessageStore and the mms-qualified
     * keys.
     */
    private final SyncDriveModule module;
    private Binding<MmsClientMessageStore> mmsMessageStoreBinding;
    private Binding<MessageStateStore> messageStateStoreBinding;
    private Binding<Provider<Integer>> mmsDeleteSizeProvider;
    private Binding<Provider<Integer>> mmsImportSizeProvider;

    public ProvideMmsMessageTypeParametersProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(\"mms\")/com.bridato.syncdrive.android.model.util.sync.mm.MessageTypeParameters", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideMmsMessageTypeParameters");
      this.module = module;
      setLibrary(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
      mmsMessageStoreBinding = (Binding<MmsClientMessageStore>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.mm.mms.MmsClientMessageStore", SyncDriveModule.class, getClass().getClassLoader());
      messageStateStoreBinding = (Binding<MessageStateStore>) linker.requestBinding("@javax.inject.Named(\"mms\")/com.bridato.syncdrive.android.model.util.sync.mm.MessageStateStore", SyncDriveModule.class, getClass().getClassLoader());
      mmsDeleteSizeProvider = (Binding<Provider<Integer>>) linker.requestBinding("@javax.inject.Named(\"mmsDelete\")/javax.inject.Provider<java.lang.Integer>", SyncDriveModule.class, getClass().getClassLoader());
      mmsImportSizeProvider = (Binding<Provider<Integer>>) linker.requestBinding("@javax.inject.Named(\"mmsImport\")/javax.inject.Provider<java.lang.Integer>", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(mmsMessageStoreBinding);
      get.add(messageStateStoreBinding);
      get.add(mmsDeleteSizeProvider);
      get.add(mmsImportSizeProvider);
    }

    @Override
    public MessageTypeParameters get() {
      // Order matches provideMmsMessageTypeParameters: client store, state store, delete size,
      // import size.
      return module.provideMmsMessageTypeParameters(mmsMessageStoreBinding.get(), messageStateStoreBinding.get(), mmsDeleteSizeProvider.get(), mmsImportSizeProvider.get());
    }
  }
  /**
   * A singleton binding that creates the map of {@link MessageTypeParameters} by {@link MessageType}.
   */
  public static final class ProvideMessageTypeParametersMapProvidesAdapter extends ProvidesBinding<Map<MessageType,MessageTypeParameters>>
      implements Provider<Map<MessageType,MessageTypeParameters>> {
    /**
     * The map adapter links the three named parameters bindings. Requesting the map builds all
     * three types' parameters, state stores and helpers the first time.
     */
    private final SyncDriveModule module;
    private Binding<MessageTypeParameters> callTypeParametersBinding;
    private Binding<MessageTypeParameters> smsTypeParametersBinding;
    private Binding<MessageTypeParameters> mmsTypeParametersBinding;

    public ProvideMessageTypeParametersMapProvidesAdapter(SyncDriveModule module) {
      super("java.util.Map<com.bridato.syncdrive.android.model.util.sync.mm.MessageType, com.bridato.syncdrive.android.model.util.sync.mm.MessageTypeParameters>", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideMessageTypeParametersMap");
      this.module = module;
      setLibrary(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
      callTypeParametersBinding = (Binding<MessageTypeParameters>) linker.requestBinding("@javax.inject.Named(\"call\")/com.bridato.syncdrive.android.model.util.sync.mm.MessageTypeParameters", SyncDriveModule.class, getClass().getClassLoader());
      smsTypeParametersBinding = (Binding<MessageTypeParameters>) linker.requestBinding("@javax.inject.Named(\"sms\")/com.bridato.syncdrive.android.model.util.sync.mm.MessageTypeParameters", SyncDriveModule.class, getClass().getClassLoader());
      mmsTypeParametersBinding = (Binding<MessageTypeParameters>) linker.requestBinding("@javax.inject.Named(\"mms\")/com.bridato.syncdrive.android.model.util.sync.mm.MessageTypeParameters", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(callTypeParametersBinding);
      get.add(smsTypeParametersBinding);
      get.add(mmsTypeParametersBinding);
    }

    @Override
    public Map<MessageType,MessageTypeParameters> get() {
      // Arguments go in the order call, sms, mms. The three share a type, so a misordered call
      // would compile and attach the wrong parameters to a message type.
      return module.provideMessageTypeParametersMap(callTypeParametersBinding.get(), smsTypeParametersBinding.get(), mmsTypeParametersBinding.get());
    }
  }
  /**
   * A singleton binding that creates a {@link SharedPreferences} instance.
   */
  public static final class ProvideMessageManagerSharedPreferencesProvidesAdapter extends ProvidesBinding<SharedPreferences>
      implements Provider<SharedPreferences> {
    /**
     * Named mm SharedPreferences, cached, with no dependencies.
     */
    private final SyncDriveModule module;

    public ProvideMessageManagerSharedPreferencesProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(\"mm\")/android.content.SharedPreferences", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideMessageManagerSharedPreferences");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public SharedPreferences get() {
      return module.provideMessageManagerSharedPreferences();
    }
  }
  /**
   * A singleton binding that creates a {@link Platform} instance.
   */
  public static final class ProvideMmAndroidPlatformProvidesAdapter extends ProvidesBinding<Platform>
      implements Provider<Platform> {
    /**
     * mmAndroid Platform from MmConfiguration, cached. The mm Platform requests it.
     */
    private final SyncDriveModule module;
    private Binding<MmConfiguration> mmConfigurationBinding;

    public ProvideMmAndroidPlatformProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(\"mmAndroid\")/com.bridato.lcc.platform.Platform", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideMmAndroidPlatform");
      this.module = module;
      setLibrary(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
      mmConfigurationBinding = (Binding<MmConfiguration>) linker.requestBinding("com.bridato.syncdrive.android.model.mm.MmConfiguration", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(mmConfigurationBinding);
    }

    @Override
    public Platform get() {
      return module.provideMmAndroidPlatform(mmConfigurationBinding.get());
    }
  }

  /**
   * Singleton UsageManager wrapping UsageManagerImpl; this adapter is raw-typed and returns
   * Object.
   */
  public static final class ProvideUsageManagerProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;
    private Binding<UsageManagerImpl> usageManager;

    public ProvideUsageManagerProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.datalayer.api.dv.user.UsageManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideUsageManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      usageManager = (Binding<UsageManagerImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.UsageManagerImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(usageManager);
    }

    @Override
    public final Object get() {
      return module.provideUsageManager(usageManager.get());
    }
  }

  /**
   * Singleton LocalDataEndPoint wrapping its Impl.
   */
  public static final class ProvideLocalDataEndPointProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;
    private Binding<LocalDataEndPointImpl> localDataEndPoint;

    public ProvideLocalDataEndPointProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.LocalDataEndPoint", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideLocalDataEndPoint");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      localDataEndPoint = (Binding<LocalDataEndPointImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.LocalDataEndPointImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(localDataEndPoint);
    }

    @Override
    public final Object get() {
      return module.provideLocalDataEndPoint(localDataEndPoint.get());
    }
  }

  /**
   * UserEndPoint from its Impl and not cached; each injection calls provideUserEndPoint again.
   */
  public static final class ProvideUserEndPointProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;
    private Binding<UserEndPointImpl> userEndPoint;

    public ProvideUserEndPointProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.UserEndPoint", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideUserEndPoint");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      userEndPoint = (Binding<UserEndPointImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.UserEndPointImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(userEndPoint);
    }

    @Override
    public final Object get() {
      return module.provideUserEndPoint(userEndPoint.get());
    }
  }

  /**
   * Singleton PreferencesEndPoint wrapping PreferencesEndPointImpl. MMCountHandler bypasses this
   * key and requests the Impl directly.
   */
  public static final class ProvidePreferencesEndPointProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;
    private Binding<PreferencesEndPointImpl> preferencesEndPoint;

    public ProvidePreferencesEndPointProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providePreferencesEndPoint");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      preferencesEndPoint = (Binding<PreferencesEndPointImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPointImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(preferencesEndPoint);
    }

    @Override
    public final Object get() {
      return module.providePreferencesEndPoint(preferencesEndPoint.get());
    }
  }

  /**
   * LocalFileManager from its Impl and not cached.
   */
  public static final class ProvideLocalFileManagerProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;
    private Binding<LocalFileManagerImpl> localFileManager;

    public ProvideLocalFileManagerProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.datalayer.store.LocalFileManager", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideLocalFileManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      localFileManager = (Binding<LocalFileManagerImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.LocalFileManagerImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(localFileManager);
    }

    @Override
    public final Object get() {
      return module.provideLocalFileManager(localFileManager.get());
    }
  }

  /**
   * Singleton Network wrapping NetworkImpl.
   */
  public static final class ProvideNetworkProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;
    private Binding<NetworkImpl> network;

    public ProvideNetworkProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.util.sync.mm.Network", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideNetwork");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      network = (Binding<NetworkImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.mm.NetworkImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(network);
    }

    @Override
    public final Object get() {
      return module.provideNetwork(network.get());
    }
  }

  /**
   * Singleton ServerMessageStore from its Impl. MMCountHandler requests this key and gets the
   * cached store.
   */
  public static final class ProvideServerMessageStoreProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;
    private Binding<ServerMessageStoreImpl> serverMessageStore;

    public ProvideServerMessageStoreProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.util.sync.mm.ServerMessageStore", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideServerMessageStore");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      serverMessageStore = (Binding<ServerMessageStoreImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.mm.ServerMessageStoreImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(serverMessageStore);
    }

    @Override
    public final Object get() {
      return module.provideServerMessageStore(serverMessageStore.get());
    }
  }

  /**
   * Singleton ListCacheManager wrapping its Impl.
   */
  public static final class ProvideListCacheManagerProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;
    private Binding<ListCacheManagerImpl> listCacheManager;

    public ProvideListCacheManagerProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.manager.ListCacheManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideListCacheManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      listCacheManager = (Binding<ListCacheManagerImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.manager.ListCacheManagerImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(listCacheManager);
    }

    @Override
    public final Object get() {
      return module.provideListCacheManager(listCacheManager.get());
    }
  }

  /**
   * Singleton FileCacheManager taking the shared ThreadFactory and FileCacheManagerImpl, in that
   * order.
   */
  public static final class ProvideFileCacheManagerProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;
    private Binding<ThreadFactory> threadFactory;
    private Binding<FileCacheManagerImpl> fileCacheManager;

    public ProvideFileCacheManagerProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.manager.FileCacheManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideFileCacheManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      threadFactory = (Binding<ThreadFactory>) linker.requestBinding("java.util.concurrent.ThreadFactory", SyncDriveModule.class, getClass().getClassLoader());
      fileCacheManager = (Binding<FileCacheManagerImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.manager.FileCacheManagerImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(threadFactory);
      getBindings.add(fileCacheManager);
    }

    @Override
    public final Object get() {
      return module.provideFileCacheManager(threadFactory.get(), fileCacheManager.get());
    }
  }

  /**
   * Singleton QueryMapper wrapping QueryMapperImpl.
   */
  public static final class ProvideQueryMapperProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;
    private Binding<QueryMapperImpl> queryMapper;

    public ProvideQueryMapperProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.mappers.QueryMapper", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideQueryMapper");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      queryMapper = (Binding<QueryMapperImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.mappers.QueryMapperImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(queryMapper);
    }

    @Override
    public final Object get() {
      return module.provideQueryMapper(queryMapper.get());
    }
  }

  /**
   * Singleton FileController wrapping FileControllerImpl.
   */
  public static final class ProvideFileControllerProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;
    private Binding<FileControllerImpl> fileController;

    public ProvideFileControllerProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.workers.FileController", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideFileController");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      fileController = (Binding<FileControllerImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.workers.FileControllerImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(fileController);
    }

    @Override
    public final Object get() {
      return module.provideFileController(fileController.get());
    }
  }

  /**
   * Singleton DeviceProperties wrapping DevicePropertiesImpl.
   */
  public static final class ProvideDevicePropertiesProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;
    private Binding<DevicePropertiesImpl> deviceProperties;

    public ProvideDevicePropertiesProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.configuration.DeviceProperties", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideDeviceProperties");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      deviceProperties = (Binding<DevicePropertiesImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.DevicePropertiesImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(deviceProperties);
    }

    @Override
    public final Object get() {
      return module.provideDeviceProperties(deviceProperties.get());
    }
  }

  /**
   * Singleton AuthenticationManager built from ATPAuthenticationManagerImpl.
   */
  public static final class ProvideAuthenticationManagerProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;
    private Binding<ATPAuthenticationManagerImpl> authenticationManager;

    public ProvideAuthenticationManagerProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.auth.AuthenticationManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideAuthenticationManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      authenticationManager = (Binding<ATPAuthenticationManagerImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.auth.atp.ATPAuthenticationManagerImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(authenticationManager);
    }

    @Override
    public final Object get() {
      return module.provideAuthenticationManager(authenticationManager.get());
    }
  }

  /**
   * Singleton MessageManager wrapping MessageManagerImpl.
   */
  public static final class ProvideMessageManagerProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;
    private Binding<MessageManagerImpl> messageManager;

    public ProvideMessageManagerProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.util.sync.mm.MessageManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideMessageManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      messageManager = (Binding<MessageManagerImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.mm.MessageManagerImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(messageManager);
    }

    @Override
    public final Object get() {
      return module.provideMessageManager(messageManager.get());
    }
  }

  /**
   * Cached applicationLabel String with no dependencies.
   */
  public static final class ProvideApplicationLabelProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    public ProvideApplicationLabelProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(\"applicationLabel\")/java.lang.String", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideApplicationLabel");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final Object get() {
      return module.provideApplicationLabel();
    }
  }

  /**
   * Cached applicationDebugFile String with no dependencies.
   */
  public static final class ProvideApplicationDebugFileProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    public ProvideApplicationDebugFileProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(\"applicationDebugFile\")/java.lang.String", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideApplicationDebugFile");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final Object get() {
      return module.provideApplicationDebugFile();
    }
  }

  /**
   * Cached atp Platform. The chain it requests is described in attach below.
   */
  public static final class ProvideAtpPlatformProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;
    private Binding<Platform> platform;
    private Binding<Log> log;
    private Binding<Client> client;

    public ProvideAtpPlatformProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(\"atp\")/com.bridato.lcc.platform.Platform", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideAtpPlatform");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      // One link in a chain: atp Platform needs atpAndroid Platform, which needs the atp
      // Configuration, which needs AtpConfiguration. Each requested key must match a provider key
      // character for character, including the "@javax.inject.Named(\"...\")/" prefix.
      platform = (Binding<Platform>) linker.requestBinding("@javax.inject.Named(\"atpAndroid\")/com.bridato.lcc.platform.Platform", SyncDriveModule.class, getClass().getClassLoader());
      log = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", SyncDriveModule.class, getClass().getClassLoader());
      client = (Binding<Client>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.Client", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(platform);
      getBindings.add(log);
      getBindings.add(client);
    }

    @Override
    public final Object get() {
      // Runs once per graph, so the atpAndroid Platform, Log and Client it receives are the cached
      // ones.
      return module.provideAtpPlatform(platform.get(), log.get(), client.get());
    }
  }

  /**
   * Cached atpAndroid Platform, built from the atp Configuration.
   */
  public static final class ProvideAtpAndroidPlatformProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;
    private Binding<Configuration> configuration;

    public ProvideAtpAndroidPlatformProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(\"atpAndroid\")/com.bridato.lcc.platform.Platform", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideAtpAndroidPlatform");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      configuration = (Binding<Configuration>) linker.requestBinding("@javax.inject.Named(\"atp\")/com.bridato.lcc.platform.Configuration", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(configuration);
    }

    @Override
    public final Object get() {
      return module.provideAtpAndroidPlatform(configuration.get());
    }
  }

  /**
   * Cached atp Configuration wrapping AtpConfiguration, which resolves outside this module.
   */
  public static final class ProvideAtpConfigurationProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;
    private Binding<AtpConfiguration> atpConfiguration;

    public ProvideAtpConfigurationProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(\"atp\")/com.bridato.lcc.platform.Configuration", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideAtpConfiguration");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      atpConfiguration = (Binding<AtpConfiguration>) linker.requestBinding("com.bridato.syncdrive.android.model.atp.AtpConfiguration", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(atpConfiguration);
    }

    @Override
    public final Object get() {
      return module.provideAtpConfiguration(atpConfiguration.get());
    }
  }

  /**
   * Cached mm Platform from mmAndroid, Log and Client.
   */
  public static final class ProvideMmPlatformProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;
    private Binding<Platform> platform;
    private Binding<Log> log;
    private Binding<Client> client;

    public ProvideMmPlatformProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(\"mm\")/com.bridato.lcc.platform.Platform", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideMmPlatform");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final void attach(Linker linker) {
      platform = (Binding<Platform>) linker.requestBinding("@javax.inject.Named(\"mmAndroid\")/com.bridato.lcc.platform.Platform", SyncDriveModule.class, getClass().getClassLoader());
      log = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", SyncDriveModule.class, getClass().getClassLoader());
      client = (Binding<Client>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.Client", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set getBindings, Set injectMembersBindings) {
      getBindings.add(platform);
      getBindings.add(log);
      getBindings.add(client);
    }

    @Override
    public final Object get() {
      return module.provideMmPlatform(platform.get(), log.get(), client.get());
    }
  }

  /**
   * Calendar without caching or dependencies.
   */
  public static final class ProvideCalendarProvidesAdapter extends ProvidesBinding implements Provider {
    private final SyncDriveModule module;

    public ProvideCalendarProvidesAdapter(SyncDriveModule module) {
      super("java.util.Calendar", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideCalendar");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public final Object get() {
      return module.provideCalendar();
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideContext()}.
   */
  public static final class ProvideContextProvidesAdapter extends ProvidesBinding<Context> 
      implements Provider<Context> {
    /**
     * Context, cached, with no dependencies; it is the base of many adapters here.
     */
    private final SyncDriveModule module;

    public ProvideContextProvidesAdapter(SyncDriveModule module) {
      super("android.content.Context", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideContext");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Context get() {
      return module.provideContext();
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideAssetManager()}.
   */
  public static final class ProvideAssetManagerProvidesAdapter extends ProvidesBinding<AssetManager> 
      implements Provider<AssetManager> {
    /**
     * Cached AssetManager, consumed by FontUtil.
     */
    private final SyncDriveModule module;

    public ProvideAssetManagerProvidesAdapter(SyncDriveModule module) {
      super("android.content.res.AssetManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideAssetManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public AssetManager get() {
      return module.provideAssetManager();
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideErrorListener()}.
   */
  public static final class ProvideErrorListenerProvidesAdapter extends ProvidesBinding<ErrorListener> 
      implements Provider<ErrorListener> {
    /**
     * Cached ErrorListener with no dependencies.
     */
    private final SyncDriveModule module;

    public ProvideErrorListenerProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.application.ErrorListener", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideErrorListener");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public ErrorListener get() {
      return module.provideErrorListener();
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideSyncListener()}.
   */
  public static final class ProvideSyncListenerProvidesAdapter extends ProvidesBinding<SyncListener> 
      implements Provider<SyncListener> {
    /**
     * Cached SyncListener with no dependencies.
     */
    private final SyncDriveModule module;

    public ProvideSyncListenerProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.application.SyncListener", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideSyncListener");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public SyncListener get() {
      return module.provideSyncListener();
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideHuxRetryHelper()}.
   */
  public static final class ProvideHuxRetryHelperProvidesAdapter extends ProvidesBinding<HuxRetryHelper> 
      implements Provider<HuxRetryHelper> {
    /**
     * Cached HuxRetryHelper with no dependencies.
     */
    private final SyncDriveModule module;

    public ProvideHuxRetryHelperProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.application.HuxRetryHelper", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideHuxRetryHelper");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public HuxRetryHelper get() {
      return module.provideHuxRetryHelper();
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideMmSyncValueMigrationListener()}.
   */
  public static final class ProvideMmSyncValueMigrationListenerProvidesAdapter extends ProvidesBinding<MmSyncValueMigrationListener> 
      implements Provider<MmSyncValueMigrationListener> {
    /**
     * Cached MmSyncValueMigrationListener, consumed by MMCountHandler.
     */
    private final SyncDriveModule module;

    public ProvideMmSyncValueMigrationListenerProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.util.sync.mm.MmSyncValueMigrationListener", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideMmSyncValueMigrationListener");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public MmSyncValueMigrationListener get() {
      return module.provideMmSyncValueMigrationListener();
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideNotificationCreator()}.
   */
  public static final class ProvideNotificationCreatorProvidesAdapter extends ProvidesBinding<NotificationCreator> 
      implements Provider<NotificationCreator> {
    /**
     * Cached NotificationCreator with no dependencies.
     */
    private final SyncDriveModule module;

    public ProvideNotificationCreatorProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.application.NotificationCreator", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideNotificationCreator");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public NotificationCreator get() {
      return module.provideNotificationCreator();
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideLcidChangeListener()}.
   */
  public static final class ProvideLcidChangeListenerProvidesAdapter extends ProvidesBinding<LcidChangeListener> 
      implements Provider<LcidChangeListener> {
    /**
     * Cached LcidChangeListener with no dependencies.
     */
    private final SyncDriveModule module;

    public ProvideLcidChangeListenerProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.application.LcidChangeListener", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideLcidChangeListener");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public LcidChangeListener get() {
      return module.provideLcidChangeListener();
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideAuthenticationListener()}.
   */
  public static final class ProvideAuthenticationListenerProvidesAdapter extends ProvidesBinding<AuthenticationListener> 
      implements Provider<AuthenticationListener> {
    /**
     * Cached AuthenticationListener with no dependencies.
     */
    private final SyncDriveModule module;

    public ProvideAuthenticationListenerProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.auth.AuthenticationListener", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideAuthenticationListener");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public AuthenticationListener get() {
      return module.provideAuthenticationListener();
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideResources()}.
   */
  public static final class ProvideResourcesProvidesAdapter extends ProvidesBinding<Resources> 
      implements Provider<Resources> {
    /**
     * Cached Resources, consumed by the android Configuration and PermissionRequestFactory
     * adapters.
     */
    private final SyncDriveModule module;

    public ProvideResourcesProvidesAdapter(SyncDriveModule module) {
      super("android.content.res.Resources", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideResources");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Resources get() {
      return module.provideResources();
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#providePackageManager()}.
   */
  public static final class ProvidePackageManagerProvidesAdapter extends ProvidesBinding<PackageManager> 
      implements Provider<PackageManager> {
    /**
     * Cached PackageManager with no dependencies.
     */
    private final SyncDriveModule module;

    public ProvidePackageManagerProvidesAdapter(SyncDriveModule module) {
      super("android.content.pm.PackageManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providePackageManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public PackageManager get() {
      return module.providePackageManager();
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideEnvironment()}.
   */
  public static final class ProvideEnvironmentProvidesAdapter extends ProvidesBinding<Environment> 
      implements Provider<Environment> {
    /**
     * Cached mockable Environment, consumed by the handset-storage adapter.
     */
    private final SyncDriveModule module;

    public ProvideEnvironmentProvidesAdapter(SyncDriveModule module) {
      super("com.minonia.mockable.android.os.Environment", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideEnvironment");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Environment get() {
      return module.provideEnvironment();
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideConfiguration}.
   */
  public static final class ProvideConfigurationProvidesAdapter extends ProvidesBinding<android.content.res.Configuration> 
      implements Provider<android.content.res.Configuration> {
    /**
     * The android Configuration adapter requests Resources and is cached, so screenLayout always
     * reads from the same Configuration object.
     */
    private Binding<Resources> resourcesBinding;
    private final SyncDriveModule module;

    public ProvideConfigurationProvidesAdapter(SyncDriveModule module) {
      super("android.content.res.Configuration", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideConfiguration");
      this.module = module;
      setLibrary(false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      resourcesBinding = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(resourcesBinding);
    }

    @Override
    public android.content.res.Configuration get() {
      // Runs once, with the cached Resources.
      return module.provideConfiguration(resourcesBinding.get());
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideScreenLayout}.
   */
  public static final class ProvideScreenLayoutProvidesAdapter extends ProvidesBinding<Integer> 
      implements Provider<Integer> {
    /**
     * screenLayout Integer from the cached android Configuration, not itself cached.
     */
    private Binding<android.content.res.Configuration> configurationBinding;
    private final SyncDriveModule module;

    public ProvideScreenLayoutProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(\"screenLayout\")/java.lang.Integer", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideScreenLayout");
      this.module = module;
      setLibrary(false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      configurationBinding = (Binding<android.content.res.Configuration>) linker.requestBinding("android.content.res.Configuration", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(configurationBinding);
    }

    @Override
    public Integer get() {
      // Each injection calls provideScreenLayout again on the one Configuration.
      return module.provideScreenLayout(configurationBinding.get());
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideConnectivityManager()}.
   */
  public static final class ProvideConnectivityManagerProvidesAdapter extends ProvidesBinding<ConnectivityManager> 
      implements Provider<ConnectivityManager> {
    /**
     * Cached ConnectivityManager with no dependencies.
     */
    private final SyncDriveModule module;

    public ProvideConnectivityManagerProvidesAdapter(SyncDriveModule module) {
      super("android.net.ConnectivityManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideConnectivityManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public ConnectivityManager get() {
      return module.provideConnectivityManager();
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideTelephonyManager()}.
   */
  public static final class ProvideTelephonyManagerProvidesAdapter extends ProvidesBinding<TelephonyManager> 
      implements Provider<TelephonyManager> {
    /**
     * Cached TelephonyManager with no dependencies.
     */
    private final SyncDriveModule module;

    public ProvideTelephonyManagerProvidesAdapter(SyncDriveModule module) {
      super("android.telephony.TelephonyManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideTelephonyManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public TelephonyManager get() {
      return module.provideTelephonyManager();
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideAudioManager()}.
   */
  public static final class ProvideAudioManagerProvidesAdapter extends ProvidesBinding<AudioManager> 
      implements Provider<AudioManager> {
    /**
     * Cached AudioManager with no dependencies.
     */
    private final SyncDriveModule module;

    public ProvideAudioManagerProvidesAdapter(SyncDriveModule module) {
      super("android.media.AudioManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideAudioManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public AudioManager get() {
      return module.provideAudioManager();
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#providePowerManager()}.
   */
  public static final class ProvidePowerManagerProvidesAdapter extends ProvidesBinding<PowerManager> 
      implements Provider<PowerManager> {
    /**
     * Cached PowerManager with no dependencies.
     */
    private final SyncDriveModule module;

    public ProvidePowerManagerProvidesAdapter(SyncDriveModule module) {
      super("android.os.PowerManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providePowerManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public PowerManager get() {
      return module.providePowerManager();
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideWifiManager()}.
   */
  public static final class ProvideWifiManagerProvidesAdapter extends ProvidesBinding<WifiManager> 
      implements Provider<WifiManager> {
    /**
     * Cached WifiManager with no dependencies.
     */
    private final SyncDriveModule module;

    public ProvideWifiManagerProvidesAdapter(SyncDriveModule module) {
      super("android.net.wifi.WifiManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideWifiManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public WifiManager get() {
      return module.provideWifiManager();
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideAlarmManager()}.
   */
  public static final class ProvideAlarmManagerProvidesAdapter extends ProvidesBinding<AlarmManager> 
      implements Provider<AlarmManager> {
    /**
     * Cached AlarmManager with no dependencies.
     */
    private final SyncDriveModule module;

    public ProvideAlarmManagerProvidesAdapter(SyncDriveModule module) {
      super("android.app.AlarmManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideAlarmManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public AlarmManager get() {
      return module.provideAlarmManager();
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideNotificationManager()}.
   */
  public static final class ProvideNotificationManagerProvidesAdapter extends ProvidesBinding<NotificationManager> 
      implements Provider<NotificationManager> {
    /**
     * Cached NotificationManager with no dependencies.
     */
    private final SyncDriveModule module;

    public ProvideNotificationManagerProvidesAdapter(SyncDriveModule module) {
      super("android.app.NotificationManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideNotificationManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public NotificationManager get() {
      return module.provideNotificationManager();
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideStorageManager()}.
   */
  public static final class ProvideStorageManagerProvidesAdapter extends ProvidesBinding<StorageManager> 
      implements Provider<StorageManager> {
    /**
     * Cached StorageManager with no dependencies.
     */
    private final SyncDriveModule module;

    public ProvideStorageManagerProvidesAdapter(SyncDriveModule module) {
      super("android.os.storage.StorageManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideStorageManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public StorageManager get() {
      return module.provideStorageManager();
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideLayoutInflater()}.
   */
  public static final class ProvideLayoutInflaterProvidesAdapter extends ProvidesBinding<LayoutInflater> 
      implements Provider<LayoutInflater> {
    /**
     * Cached LayoutInflater with no dependencies.
     */
    private final SyncDriveModule module;

    public ProvideLayoutInflaterProvidesAdapter(SyncDriveModule module) {
      super("android.view.LayoutInflater", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideLayoutInflater");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public LayoutInflater get() {
      return module.provideLayoutInflater();
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideInputMethodManager()}.
   */
  public static final class ProvideInputMethodManagerProvidesAdapter extends ProvidesBinding<InputMethodManager> 
      implements Provider<InputMethodManager> {
    /**
     * Cached InputMethodManager with no dependencies.
     */
    private final SyncDriveModule module;

    public ProvideInputMethodManagerProvidesAdapter(SyncDriveModule module) {
      super("android.view.inputmethod.InputMethodManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideInputMethodManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public InputMethodManager get() {
      return module.provideInputMethodManager();
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideSearchManager()}.
   */
  public static final class ProvideSearchManagerProvidesAdapter extends ProvidesBinding<SearchManager> 
      implements Provider<SearchManager> {
    /**
     * Cached android SearchManager with no dependencies.
     */
    private final SyncDriveModule module;

    public ProvideSearchManagerProvidesAdapter(SyncDriveModule module) {
      super("android.app.SearchManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideSearchManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public SearchManager get() {
      return module.provideSearchManager();
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideActivityManager()}.
   */
  public static final class ProvideActivityManagerProvidesAdapter extends ProvidesBinding<ActivityManager> 
      implements Provider<ActivityManager> {
    /**
     * Cached ActivityManager with no dependencies.
     */
    private final SyncDriveModule module;

    public ProvideActivityManagerProvidesAdapter(SyncDriveModule module) {
      super("android.app.ActivityManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideActivityManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public ActivityManager get() {
      return module.provideActivityManager();
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideAccountManager()}.
   */
  public static final class ProvideAccountManagerProvidesAdapter extends ProvidesBinding<AccountManager> 
      implements Provider<AccountManager> {
    /**
     * Cached AccountManager with no dependencies.
     */
    private final SyncDriveModule module;

    public ProvideAccountManagerProvidesAdapter(SyncDriveModule module) {
      super("android.accounts.AccountManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideAccountManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public AccountManager get() {
      return module.provideAccountManager();
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideClipboardManager()}.
   */
  public static final class ProvideClipboardManagerProvidesAdapter extends ProvidesBinding<ClipboardManager> 
      implements Provider<ClipboardManager> {
    /**
     * Cached ClipboardManager with no dependencies.
     */
    private final SyncDriveModule module;

    public ProvideClipboardManagerProvidesAdapter(SyncDriveModule module) {
      super("android.content.ClipboardManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideClipboardManager");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public ClipboardManager get() {
      return module.provideClipboardManager();
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideContentResolver()}.
   */
  public static final class ProvideContentResolverProvidesAdapter extends ProvidesBinding<ContentResolver> 
      implements Provider<ContentResolver> {
    /**
     * Cached ContentResolver with no dependencies.
     */
    private final SyncDriveModule module;

    public ProvideContentResolverProvidesAdapter(SyncDriveModule module) {
      super("android.content.ContentResolver", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideContentResolver");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public ContentResolver get() {
      return module.provideContentResolver();
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideMMCountHandler}.
   */
  public static final class ProvideMMCountHandlerProvidesAdapter extends ProvidesBinding<MMCountHandler> 
      implements Provider<MMCountHandler> {
    /**
     * Cached MMCountHandler taking the migration listener, Log, ServerMessageStore and
     * PreferencesEndPointImpl.
     */
    private Binding<MmSyncValueMigrationListener> mmSyncValueMigrationListenerBinding;
    private Binding<Log> logBinding;
    private Binding<ServerMessageStore> serverMessageStoreBinding;
    private Binding<PreferencesEndPointImpl> preferencesEndPointBinding;
    private final SyncDriveModule module;

    public ProvideMMCountHandlerProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.util.sync.mm.MMCountHandler", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideMMCountHandler");
      this.module = module;
      setLibrary(false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      mmSyncValueMigrationListenerBinding = (Binding<MmSyncValueMigrationListener>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.mm.MmSyncValueMigrationListener", SyncDriveModule.class, getClass().getClassLoader());
      logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", SyncDriveModule.class, getClass().getClassLoader());
      serverMessageStoreBinding = (Binding<ServerMessageStore>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.mm.ServerMessageStore", SyncDriveModule.class, getClass().getClassLoader());
      // The Impl key is requested here, not PreferencesEndPoint.
      preferencesEndPointBinding = (Binding<PreferencesEndPointImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPointImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(mmSyncValueMigrationListenerBinding);
      get.add(logBinding);
      get.add(serverMessageStoreBinding);
      get.add(preferencesEndPointBinding);
    }

    @Override
    public MMCountHandler get() {
      // Argument order follows provideMMCountHandler.
      return module.provideMMCountHandler(mmSyncValueMigrationListenerBinding.get(), logBinding.get(), serverMessageStoreBinding.get(), preferencesEndPointBinding.get());
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideLocalDocumentsBrowser}.
   */
  public static final class ProvideLocalDocumentsBrowserProvidesAdapter extends ProvidesBinding<LocalDocumentsBrowser> 
      implements Provider<LocalDocumentsBrowser> {
    /**
     * Cached LocalDocumentsBrowser wrapping its Impl.
     */
    private Binding<LocalDocumentsBrowserImpl> localDocumentsBrowserImplBinding;
    private final SyncDriveModule module;

    public ProvideLocalDocumentsBrowserProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.gui.description.local.LocalDocumentsBrowser", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideLocalDocumentsBrowser");
      this.module = module;
      setLibrary(false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      localDocumentsBrowserImplBinding = (Binding<LocalDocumentsBrowserImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.description.local.LocalDocumentsBrowserImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(localDocumentsBrowserImplBinding);
    }

    @Override
    public LocalDocumentsBrowser get() {
      return module.provideLocalDocumentsBrowser(localDocumentsBrowserImplBinding.get());
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideLocalDocumentsHandler}.
   */
  public static final class ProvideLocalDocumentsHandlerProvidesAdapter extends ProvidesBinding<LocalDocumentsHandler> 
      implements Provider<LocalDocumentsHandler> {
    /**
     * Cached LocalDocumentsHandler from Log, LocalDocumentsBrowser, LocalFileCache and Context.
     */
    private Binding<Log> logBinding;
    private Binding<LocalDocumentsBrowser> localDocumentsBrowserBinding;
    private Binding<LocalFileCache> localFileCacheBinding;
    private Binding<Context> contextBinding;
    private final SyncDriveModule module;

    public ProvideLocalDocumentsHandlerProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.gui.description.local.LocalDocumentsHandler", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideLocalDocumentsHandler");
      this.module = module;
      setLibrary(false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", SyncDriveModule.class, getClass().getClassLoader());
      localDocumentsBrowserBinding = (Binding<LocalDocumentsBrowser>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.description.local.LocalDocumentsBrowser", SyncDriveModule.class, getClass().getClassLoader());
      localFileCacheBinding = (Binding<LocalFileCache>) linker.requestBinding("com.bridato.syncdrive.android.model.thumbnails.LocalFileCache", SyncDriveModule.class, getClass().getClassLoader());
      contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(logBinding);
      get.add(localDocumentsBrowserBinding);
      get.add(localFileCacheBinding);
      get.add(contextBinding);
    }

    @Override
    public LocalDocumentsHandler get() {
      // Argument order follows provideLocalDocumentsHandler.
      return module.provideLocalDocumentsHandler(logBinding.get(), localDocumentsBrowserBinding.get(), localFileCacheBinding.get(), contextBinding.get());
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideLog}.
   */
  public static final class ProvideLogProvidesAdapter extends ProvidesBinding<Log> 
      implements Provider<Log> {
    /**
     * Cached Log wrapping LogImpl.
     */
    private Binding<LogImpl> logBinding;
    private final SyncDriveModule module;

    public ProvideLogProvidesAdapter(SyncDriveModule module) {
      super("com.minonia.android.util.Log", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideLog");
      this.module = module;
      setLibrary(false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      logBinding = (Binding<LogImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.util.LogImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(logBinding);
    }

    @Override
    public Log get() {
      // Runs once per graph, so every consumer of Log shares this one instance.
      return module.provideLog(logBinding.get());
    }
  }
}
