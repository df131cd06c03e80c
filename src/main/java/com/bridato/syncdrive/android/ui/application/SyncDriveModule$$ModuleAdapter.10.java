package com.bridato.syncdrive.android.ui.application;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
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
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPointImpl;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDocumentsBrowser;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDocumentsBrowserImpl;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDocumentsHandler;
import com.bridato.syncdrive.android.model.thumbnails.LocalFileCache;
import com.bridato.syncdrive.android.model.util.LogImpl;
import com.bridato.syncdrive.android.model.util.sync.mm.MMCountHandler;
import com.bridato.syncdrive.android.model.util.sync.mm.MmSyncValueMigrationListener;
import com.bridato.syncdrive.android.model.util.sync.mm.ServerMessageStore;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.Environment;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

/**
 * A manifest of {@code @Provides} methods for {@link SyncDriveModule}.
 */
public final class SyncDriveModule$$ModuleAdapter extends ModuleAdapter<SyncDriveModule> {

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideContext()}.
   */
  public static final class ProvideContextProvidesAdapter extends ProvidesBinding<Context> 
      implements Provider<Context> {
    private final SyncDriveModule module;

    public ProvideContextProvidesAdapter(SyncDriveModule module) {
      // The arguments are: the key, whether the result is cached as a singleton, the owning module
      // class, and the provide method name. The key must equal the fully qualified type name that
      // injection sites request.
      super("android.content.Context", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideContext");
      this.module = module;
      // false marks the binding as not coming from a library module. Full-graph validation can
      // then report it if nothing consumes it.
      setLibrary(false);
    }

    @Override
    public Context get() {
      // No caching happens in this method itself. The singleton flag passed to super() decides
      // whether Dagger reuses the returned value.
      return module.provideContext();
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideAssetManager()}.
   */
  public static final class ProvideAssetManagerProvidesAdapter extends ProvidesBinding<AssetManager> 
      implements Provider<AssetManager> {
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
    private Binding<Resources> resourcesBinding;
    private final SyncDriveModule module;

    public ProvideConfigurationProvidesAdapter(SyncDriveModule module) {
      super("android.content.res.Configuration", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideConfiguration");
      this.module = module;
      setLibrary(false);
    }

    /**
     * The unchecked cast is safe only while the key string names the same type as the field's
     * generic parameter. The linker returns an untyped Binding.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // This adapter looks up Resources by its exact key string, and
      // ProvideResourcesProvidesAdapter publishes it under that key. If the key text changes on
      // either side, linking fails to resolve the dependency.
      resourcesBinding = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", SyncDriveModule.class, getClass().getClassLoader());
    }

    /**
     * Only the "get" set is filled. These dependencies are constructor-style arguments to the
     * provide method, not members injected into an existing object.
     */
    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(resourcesBinding);
    }

    @Override
    public android.content.res.Configuration get() {
      // resourcesBinding is filled in by attach(), so the linker must attach this binding before
      // get() runs. Calling it earlier dereferences a null field.
      return module.provideConfiguration(resourcesBinding.get());
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideScreenLayout}.
   */
  public static final class ProvideScreenLayoutProvidesAdapter extends ProvidesBinding<Integer> 
      implements Provider<Integer> {
    private Binding<android.content.res.Configuration> configurationBinding;
    private final SyncDriveModule module;

    public ProvideScreenLayoutProvidesAdapter(SyncDriveModule module) {
      // Unlike every other adapter here, this one passes false as the singleton flag, so
      // provideScreenLayout runs on every injection instead of being cached. Its key carries the
      // @Named("screenLayout") qualifier as a prefix. Only injection points annotated
      // @Named("screenLayout") Integer resolve to it; a plain Integer request does not.
      super("@javax.inject.Named(value=screenLayout)/java.lang.Integer", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideScreenLayout");
      this.module = module;
      setLibrary(false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // This forms a chain, ScreenLayout -> Configuration -> Resources. Each step is resolved by
      // key through the linker, not by calling the other adapters directly.
      configurationBinding = (Binding<android.content.res.Configuration>) linker.requestBinding("android.content.res.Configuration", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(configurationBinding);
    }

    @Override
    public Integer get() {
      // The layout is derived from whatever Configuration the binding returns. Configuration is a
      // singleton, so it is fetched once per graph, and repeated calls here reuse that cached
      // instance rather than rereading it.
      return module.provideScreenLayout(configurationBinding.get());
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideConnectivityManager()}.
   */
  public static final class ProvideConnectivityManagerProvidesAdapter extends ProvidesBinding<ConnectivityManager> 
      implements Provider<ConnectivityManager> {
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
      // MmSyncValueMigrationListener is provided by this same module, through
      // ProvideMmSyncValueMigrationListenerProvidesAdapter. Because of that, the linker resolves
      // this request within the module's own bindings.
      mmSyncValueMigrationListenerBinding = (Binding<MmSyncValueMigrationListener>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.mm.MmSyncValueMigrationListener", SyncDriveModule.class, getClass().getClassLoader());
      logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", SyncDriveModule.class, getClass().getClassLoader());
      serverMessageStoreBinding = (Binding<ServerMessageStore>) linker.requestBinding("com.bridato.syncdrive.android.model.util.sync.mm.ServerMessageStore", SyncDriveModule.class, getClass().getClassLoader());
      // The dependency is requested as the concrete PreferencesEndPointImpl, not an interface key.
      // Whatever binds that exact class is what gets passed in.
      preferencesEndPointBinding = (Binding<PreferencesEndPointImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPointImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      // Every binding requested in attach() must be reported here. Graph validation uses this set
      // to detect missing or cyclic dependencies, so leaving one out hides it from those checks.
      get.add(mmSyncValueMigrationListenerBinding);
      get.add(logBinding);
      get.add(serverMessageStoreBinding);
      get.add(preferencesEndPointBinding);
    }

    @Override
    public MMCountHandler get() {
      // The arguments must match the parameter order of SyncDriveModule.provideMMCountHandler.
      // Each get() call resolves its dependency through that dependency's own binding, which may
      // be cached or created fresh.
      return module.provideMMCountHandler(mmSyncValueMigrationListenerBinding.get(), logBinding.get(), serverMessageStoreBinding.get(), preferencesEndPointBinding.get());
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideLocalDocumentsBrowser}.
   */
  public static final class ProvideLocalDocumentsBrowserProvidesAdapter extends ProvidesBinding<LocalDocumentsBrowser> 
      implements Provider<LocalDocumentsBrowser> {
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
      // This requests the concrete LocalDocumentsBrowserImpl by its class key.
      // provideLocalDocumentsBrowser then exposes it under the LocalDocumentsBrowser interface
      // key.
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
      // The class loader of this adapter is passed, so keys that have no explicit binding can be
      // resolved just in time, from classes visible to the module.
      logBinding = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", SyncDriveModule.class, getClass().getClassLoader());
      // This is satisfied by ProvideLocalDocumentsBrowserProvidesAdapter in this module. Building
      // a handler therefore also requires LocalDocumentsBrowserImpl to be resolvable.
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
      // The arguments are passed in the order provideLocalDocumentsHandler declares them: log,
      // browser, file cache, context. Reordering the bindings here without changing that method
      // would mismatch types at compile time.
      return module.provideLocalDocumentsHandler(logBinding.get(), localDocumentsBrowserBinding.get(), localFileCacheBinding.get(), contextBinding.get());
    }
  }

  /**
   * Provides the implementation for {@link com.bridato.syncdrive.android.ui.application.SyncDriveModule#provideLog}.
   */
  public static final class ProvideLogProvidesAdapter extends ProvidesBinding<Log> 
      implements Provider<Log> {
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
      // Log is provided by adapting the LogImpl binding. Any code that injects Log therefore also
      // depends on LogImpl being resolvable. Other adapters here request Log, not LogImpl.
      logBinding = (Binding<LogImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.util.LogImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
      get.add(logBinding);
    }

    @Override
    public Log get() {
      // This is a singleton binding, so Log is built once per graph. Every consumer of the Log key
      // in this module shares that one instance.
      return module.provideLog(logBinding.get());
    }
  }
}
