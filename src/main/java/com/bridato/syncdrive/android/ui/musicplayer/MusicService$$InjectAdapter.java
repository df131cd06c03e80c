/*
 * Injects MusicService's dependencies for a Dagger 1 object graph. attach asks the Linker for one
 * binding per injected field, keyed by the fully qualified name of the field's type, and keeps
 * each binding in a field here. getDependencies then reports them all as members-injection
 * dependencies, so the graph can link and check them. get builds a service with the no-argument
 * constructor and passes it to injectMembers, which copies each binding's value into the matching
 * service field and then hands the object to the superclass's members binding. attach must run
 * before get or injectMembers, because every binding field is null until it does.
 */
package com.bridato.syncdrive.android.ui.musicplayer;

import android.app.NotificationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;

import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.application.InjectedService;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.PlayNowTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailRetryHash;
import com.bridato.syncdrive.android.model.transport.AdHocDownloader;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.util.PictureHelper;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.listeners.TelephonyState;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidatorFactory;
import com.bridato.syncdrive.android.ui.cast.CastController;
import com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoActionFactory;
import com.bridato.syncdrive.android.ui.util.PlayableUrlHelper;
import com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.app.NotificationBuilderFactory;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.widget.ToastFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * {@link Binding} inject adapter for {@link MusicService}.
 */
public final class MusicService$$InjectAdapter extends Binding<MusicService> implements MembersInjector<MusicService>, Provider<MusicService> {
  /**
   * Each field holds the binding for one injected MusicService field; attach sets it and
   * injectMembers reads it. When a dependency is added or removed, the field, its key string in
   * attach, its entry in getDependencies and its assignment in injectMembers must change together.
   */
  private Binding<CastController> castControllerBinding;
  private Binding<Log> logBinding;
  private Binding<PreferencesEndPoint> preferencesBinding;
  private Binding<NotificationUtils> notificationUtilsBinding;
  private Binding<WifiStatusProvider> wifiStatusBinding;
  private Binding<PlayNowTaskFactory> playNowTaskFactoryBinding;
  private Binding<TelephonyState> telephonyStateBinding;
  private Binding<AuthenticationManager> authManagerBinding;
  private Binding<AuthenticationStorage> authStorageBinding;
  private Binding<PictureHelper> pictureHelperBinding;
  /**
   * The key names the Provider type itself, so the service receives a Provider it can call later.
   * This binding is separate from the plain BundleHelper binding held in bundleHelperBinding.
   */
  private Binding<Provider<BundleHelper>> bundleHelperProviderBinding;
  private Binding<ToastFactory> toastFactoryBinding;
  private Binding<UpdateItemInfoActionFactory> updateItemInfoFactoryBinding;
  private Binding<AdHocDownloader> adHocDownloaderBinding;
  private Binding<WifiManager> wifiManagerBinding;
  /**
   * Also keyed by the Provider type. MusicService nulls the injected provider in onDestroy and
   * checks it for null before each use.
   */
  private Binding<Provider<ThumbnailCacheManager>> thumbnailProviderBinding;
  private Binding<LocalCacheValidatorFactory> localCacheFactoryBinding;
  private Binding<BundleHelper> bundleHelperBinding;
  private Binding<ActivityRuntimeState> activityStateBinding;
  private Binding<Appenrich> appenrichBinding;
  private Binding<PlayableUrlHelper> playableUrlBinding;
  private Binding<ApiConfigManager> apiConfigBinding;
  private Binding<ThumbnailRetryHash> thumbnailRetryBinding;
  private Binding<LooperUtils> looperUtilsBinding;
  private Binding<Analytics> analyticsBinding;
  private Binding<AudioManager> audioManagerBinding;
  private Binding<NotificationManager> notificationManagerBinding;
  private Binding<NotificationBuilderFactory> notificationBuilderFactoryBinding;
  /**
   * Members-only binding for the InjectedService superclass, so its own injected fields are filled
   * on the same object.
   */
  private Binding<InjectedService> injectedServiceBinding;

  public MusicService$$InjectAdapter() {
    // The first key is the provide key, used when something asks for a MusicService instance. The
    // second is the members key, used for field injection alone. false marks the binding as not
    // singleton, so each get call makes a new service, and MusicService.class is recorded as the
    // class that requires it.
    super("com.bridato.syncdrive.android.ui.musicplayer.MusicService", "members/com.bridato.syncdrive.android.ui.musicplayer.MusicService", false, MusicService.class);
  }

  /**
   * Every binding field stays null until this runs, so get and injectMembers must not be called
   * before the Linker has attached this adapter.
   */
  @Override
  public void attach(Linker linker) {
    // Each request passes MusicService.class as the requiring class, which the Linker can name
    // when a key has no binding. It also passes this adapter's class loader, which is used to load
    // the dependency's classes.
    castControllerBinding = (Binding<CastController>) linker.requestBinding("com.bridato.syncdrive.android.ui.cast.CastController", MusicService.class, getClass().getClassLoader());
    logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", MusicService.class, getClass().getClassLoader());
    preferencesBinding = (Binding<PreferencesEndPoint>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint", MusicService.class, getClass().getClassLoader());
    notificationUtilsBinding = (Binding<NotificationUtils>) linker.requestBinding("com.bridato.syncdrive.android.model.util.NotificationUtils", MusicService.class, getClass().getClassLoader());
    wifiStatusBinding = (Binding<WifiStatusProvider>) linker.requestBinding("com.bridato.syncdrive.android.model.util.WifiStatusProvider", MusicService.class, getClass().getClassLoader());
    playNowTaskFactoryBinding = (Binding<PlayNowTaskFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.PlayNowTaskFactory", MusicService.class, getClass().getClassLoader());
    telephonyStateBinding = (Binding<TelephonyState>) linker.requestBinding("com.bridato.syncdrive.android.model.util.listeners.TelephonyState", MusicService.class, getClass().getClassLoader());
    authManagerBinding = (Binding<AuthenticationManager>) linker.requestBinding("com.bridato.syncdrive.android.model.auth.AuthenticationManager", MusicService.class, getClass().getClassLoader());
    authStorageBinding = (Binding<AuthenticationStorage>) linker.requestBinding("com.bridato.syncdrive.android.model.util.AuthenticationStorage", MusicService.class, getClass().getClassLoader());
    pictureHelperBinding = (Binding<PictureHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.PictureHelper", MusicService.class, getClass().getClassLoader());
    // Generic keys spell out the type argument, so a Provider of BundleHelper and a BundleHelper
    // resolve to two different bindings.
    bundleHelperProviderBinding = (Binding<Provider<BundleHelper>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper>", MusicService.class, getClass().getClassLoader());
    toastFactoryBinding = (Binding<ToastFactory>) linker.requestBinding("com.minonia.mockable.android.widget.ToastFactory", MusicService.class, getClass().getClassLoader());
    updateItemInfoFactoryBinding = (Binding<UpdateItemInfoActionFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoActionFactory", MusicService.class, getClass().getClassLoader());
    adHocDownloaderBinding = (Binding<AdHocDownloader>) linker.requestBinding("com.bridato.syncdrive.android.model.transport.AdHocDownloader", MusicService.class, getClass().getClassLoader());
    wifiManagerBinding = (Binding<WifiManager>) linker.requestBinding("android.net.wifi.WifiManager", MusicService.class, getClass().getClassLoader());
    thumbnailProviderBinding = (Binding<Provider<ThumbnailCacheManager>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager>", MusicService.class, getClass().getClassLoader());
    localCacheFactoryBinding = (Binding<LocalCacheValidatorFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.visitor.LocalCacheValidatorFactory", MusicService.class, getClass().getClassLoader());
    bundleHelperBinding = (Binding<BundleHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper", MusicService.class, getClass().getClassLoader());
    activityStateBinding = (Binding<ActivityRuntimeState>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState", MusicService.class, getClass().getClassLoader());
    appenrichBinding = (Binding<Appenrich>) linker.requestBinding("com.bridato.syncdrive.android.model.appenrich.Appenrich", MusicService.class, getClass().getClassLoader());
    playableUrlBinding = (Binding<PlayableUrlHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.util.PlayableUrlHelper", MusicService.class, getClass().getClassLoader());
    apiConfigBinding = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", MusicService.class, getClass().getClassLoader());
    thumbnailRetryBinding = (Binding<ThumbnailRetryHash>) linker.requestBinding("com.bridato.syncdrive.android.model.thumbnails.ThumbnailRetryHash", MusicService.class, getClass().getClassLoader());
    looperUtilsBinding = (Binding<LooperUtils>) linker.requestBinding("com.minonia.mockable.android.os.LooperUtils", MusicService.class, getClass().getClassLoader());
    analyticsBinding = (Binding<Analytics>) linker.requestBinding("com.minonia.android.analytics.Analytics", MusicService.class, getClass().getClassLoader());
    audioManagerBinding = (Binding<AudioManager>) linker.requestBinding("android.media.AudioManager", MusicService.class, getClass().getClassLoader());
    notificationManagerBinding = (Binding<NotificationManager>) linker.requestBinding("android.app.NotificationManager", MusicService.class, getClass().getClassLoader());
    notificationBuilderFactoryBinding = (Binding<NotificationBuilderFactory>) linker.requestBinding("com.minonia.mockable.android.app.NotificationBuilderFactory", MusicService.class, getClass().getClassLoader());
    // The members/ prefix requests the superclass's field injector rather than a provider, so no
    // InjectedService instance is ever built here. The two extra boolean flags are passed only on
    // this request.
    injectedServiceBinding = (Binding<InjectedService>) linker.requestBinding("members/com.bridato.syncdrive.android.model.application.InjectedService", MusicService.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(castControllerBinding);
    injectMembersBindings.add(logBinding);
    injectMembersBindings.add(preferencesBinding);
    injectMembersBindings.add(notificationUtilsBinding);
    injectMembersBindings.add(wifiStatusBinding);
    injectMembersBindings.add(playNowTaskFactoryBinding);
    injectMembersBindings.add(telephonyStateBinding);
    injectMembersBindings.add(authManagerBinding);
    injectMembersBindings.add(authStorageBinding);
    injectMembersBindings.add(pictureHelperBinding);
    injectMembersBindings.add(bundleHelperProviderBinding);
    injectMembersBindings.add(toastFactoryBinding);
    injectMembersBindings.add(updateItemInfoFactoryBinding);
    injectMembersBindings.add(adHocDownloaderBinding);
    injectMembersBindings.add(wifiManagerBinding);
    injectMembersBindings.add(thumbnailProviderBinding);
    injectMembersBindings.add(localCacheFactoryBinding);
    injectMembersBindings.add(bundleHelperBinding);
    injectMembersBindings.add(activityStateBinding);
    injectMembersBindings.add(appenrichBinding);
    injectMembersBindings.add(playableUrlBinding);
    injectMembersBindings.add(apiConfigBinding);
    injectMembersBindings.add(thumbnailRetryBinding);
    injectMembersBindings.add(looperUtilsBinding);
    injectMembersBindings.add(analyticsBinding);
    injectMembersBindings.add(audioManagerBinding);
    injectMembersBindings.add(notificationManagerBinding);
    injectMembersBindings.add(notificationBuilderFactoryBinding);
    injectMembersBindings.add(injectedServiceBinding);
  }

  /**
   * Provider entry point, used when MusicService is requested by its provide key; it always
   * returns a newly constructed and fully injected instance.
   */
  @Override
  public MusicService get() {
    // The object is constructed first and injected second, so no injected field is set yet while
    // the MusicService constructor and its field initialisers run.
    MusicService result = new MusicService();
    injectMembers(result);
    return result;
  }

  /**
   * MembersInjector entry point, also used by get. It fills a MusicService that was created
   * elsewhere without constructing anything.
   */
  @Override
  public void injectMembers(MusicService object) {
    // Each get call reads the value from the linked binding. Whether that value is a shared or a
    // fresh object is decided by that binding, not here.
    object.castController = castControllerBinding.get();
    object.mLog = logBinding.get();
    object.preferences = preferencesBinding.get();
    object.notificationUtils = notificationUtilsBinding.get();
    object.wifiStatusProvider = wifiStatusBinding.get();
    object.playNowTaskFactory = playNowTaskFactoryBinding.get();
    object.telephonyState = telephonyStateBinding.get();
    object.authenticationManager = authManagerBinding.get();
    object.authenticationStorage = authStorageBinding.get();
    object.pictureHelper = pictureHelperBinding.get();
    // The service receives the Provider object itself, not a BundleHelper; calling get on it is
    // left to MusicService.
    object.bundleHelperProvider = bundleHelperProviderBinding.get();
    object.toastFactory = toastFactoryBinding.get();
    object.updateItemInfoActionFactory = updateItemInfoFactoryBinding.get();
    object.adHocDownloader = adHocDownloaderBinding.get();
    object.wifiManager = wifiManagerBinding.get();
    object.thumbnailCacheManagerProvider = thumbnailProviderBinding.get();
    object.localCacheValidatorFactory = localCacheFactoryBinding.get();
    object.bundleHelper = bundleHelperBinding.get();
    object.activityRuntimeState = activityStateBinding.get();
    object.appenrich = appenrichBinding.get();
    object.playableUrlHelper = playableUrlBinding.get();
    object.apiConfigManager = apiConfigBinding.get();
    object.thumbnailRetryHash = thumbnailRetryBinding.get();
    object.looperUtils = looperUtilsBinding.get();
    object.analytics = analyticsBinding.get();
    object.audioManager = audioManagerBinding.get();
    object.notificationManager = notificationManagerBinding.get();
    object.notificationBuilderFactory = notificationBuilderFactoryBinding.get();
    // Runs last, after all of MusicService's own fields are set, and fills the inherited fields
    // through the superclass binding.
    injectedServiceBinding.injectMembers(object);
  }
}
