package com.bridato.syncdrive.android.model.datalayer.snc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.storage.StorageManager;

import com.bridato.lcc.MapConfiguration;
import com.bridato.lcc.atp.ATPOperationFactory;
import com.bridato.lcc.platform.android.AndroidPlatformFactory;
import com.bridato.syncdrive.android.model.atp.AtpHelper;
import com.bridato.syncdrive.android.model.atp.AtpPlatform;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigUpdater;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageOther;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageSamsung;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageSony;
import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.Config;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.nab.SyncManagerClientHelperFactory;
import com.bridato.syncdrive.android.model.schedulers.IntentsBuilder;
import com.bridato.syncdrive.android.model.transport.OkHttp.CloudTransport;
import com.bridato.syncdrive.android.model.transport.OkHttp.RequestBuilder;
import com.bridato.syncdrive.android.model.transport.OkHttp.StreamUtil;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestDataFactory;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestHelper;
import com.bridato.syncdrive.android.model.transport.xml.XmlCarrierParserFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlConfigParserFactory;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.CustomFileInputStreamFactoryImpl;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.FileInputStreamFactoryImpl;
import com.bridato.syncdrive.android.model.util.FileOutputStreamFactoryImpl;
import com.bridato.syncdrive.android.model.util.LogImpl;
import com.bridato.syncdrive.android.model.util.PackageNameHelper;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.StreamInputCollection;
import com.bridato.syncdrive.android.model.util.StreamOutputCollection;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.listeners.BatteryState;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.app.PendingIntentFactory;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.Build;
import com.minonia.mockable.android.os.Environment;
import com.minonia.mockable.android.os.HandlerFactory;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.os.StatFsFactory;
import com.minonia.mockable.android.text.TextUtils;
import com.minonia.mockable.android.widget.ToastFactory;
import com.minonia.mockable.java.io.FileFactory;
import com.minonia.mockable.java.lang.ThreadUtils;

import android.os.Looper;

import java.util.Properties;

import okhttp3.OkHttpClient;

import org.robolectric.RuntimeEnvironment;

/**
 * The model's configuration and cloud transport wired by hand as the app's module binds them
 * (the module is not in the build yet): the snc configuration, the api configuration and its
 * updater, the OkHttp cloud transport with its request builder and the stored credentials.
 */
public final class CloudModelGraph {

    public final Context context = RuntimeEnvironment.getApplication();
    public final Log log = new LogImpl(new ThreadUtils(), context);
    public final Converter converter = new Converter(context, log);
    public final FileFactory fileFactory = new FileFactory();
    public final Storage storage;
    public final DebugProperties debugProperties;
    public final DataStorage dataStorage;
    public final PreferenceManager preferenceManager;
    public final AuthenticationStorage authenticationStorage;
    public final FeatureFlag featureFlag = new FeatureFlag();
    public final HttpRequestDataFactory requestDataFactory = new HttpRequestDataFactory(() -> converter);
    public final XmlConfigParserFactory configParserFactory;
    public final XmlCarrierParserFactory carrierParserFactory;
    public final WifiStatusProvider wifiStatusProvider;
    public final RequestBuilder requestBuilder;
    public final CloudTransport transport;
    public final StreamUtil streamUtil = new StreamUtil();
    public final SncConfiguration sncConfiguration;
    public final ApiConfigManager apiConfigManager;
    public final ApiConfigUpdater apiConfigUpdater;

    public CloudModelGraph() {
        Environment environment = new Environment();
        HandsetStorageOther other = new HandsetStorageOther(log, environment, context,
                (StorageManager) context.getSystemService(Context.STORAGE_SERVICE));
        storage = new Storage(new HandsetStorageHandler(log,
                new HandsetStorageSamsung(log, other, environment, context, fileFactory),
                new HandsetStorageSony(log, environment, context, fileFactory, other), other), log);
        debugProperties = new DebugProperties(context, fileFactory, new FileInputStreamFactoryImpl(),
                "syncdrive_debug.properties", storage, new ToastFactory(context), new HandlerFactory(), Properties::new);
        featureFlag.debugProperties = debugProperties;
        dataStorage = new DataStorage(log, storage, converter, new StatFsFactory(), fileFactory,
                new FileOutputStreamFactoryImpl(new StreamOutputCollection()),
                new CustomFileInputStreamFactoryImpl(new StreamInputCollection()), context, errorCode -> { },
                new Config(converter, debugProperties));
        dataStorage.initConfigPaths(context);
        preferenceManager = new PreferenceManager(log, new PackageNameHelper(context), context);
        authenticationStorage = new AuthenticationStorage(preferenceManager, log);
        configParserFactory = new XmlConfigParserFactory(PromoCardConfig::new, UserTextConfig::new, () -> converter,
                () -> log, () -> new Config(converter, debugProperties), () -> featureFlag);
        carrierParserFactory = new XmlCarrierParserFactory(() -> converter, () -> log,
                () -> new Config(converter, debugProperties), () -> featureFlag);
        wifiStatusProvider = new WifiStatusProvider(null,
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE), null, log,
                context.getContentResolver(), new Build());
        OfflineModeManager offlineModeManager = new OfflineModeManager(context, () -> null, wifiStatusProvider,
                authenticationStorage, log, preferenceManager, new LooperUtils(), new HandlerFactory());
        Client client = new Client(context.getResources());
        // the application's start names the session (SyncDrive: the user agent NabUtil makes)
        client.setSessionId("SyncDrive/test");
        requestBuilder = new RequestBuilder(log, client, authenticationStorage, debugProperties, new TextUtils());
        transport = new CloudTransport(requestBuilder, offlineModeManager, log, converter, wifiStatusProvider,
                new ThreadUtils(), new HttpRequestHelper(log, authenticationStorage), new OkHttpClient(),
                new OkHttpClient());
        sncConfiguration = new SncConfiguration(dataStorage, log, context, preferenceManager, requestDataFactory,
                configParserFactory, carrierParserFactory, () -> new Config(converter, debugProperties),
                () -> featureFlag, debugProperties, new FileInputStreamFactoryImpl(), new LooperUtils(),
                new SyncManagerClientHelperFactory(LooperUtils::new, () -> log), transport, streamUtil,
                new IntentsBuilder(context, new PendingIntentFactory(), new IntentFactory()), () -> null);
        apiConfigManager = new ApiConfigManager(log, sncConfiguration, featureFlag, debugProperties);
        apiConfigUpdater = new ApiConfigUpdater(apiConfigManager, log, sncConfiguration, dataStorage, converter,
                new BatteryState(context, log, apiConfigManager, Looper.getMainLooper()), preferenceManager,
                new TextUtils());
    }

    /** The app's ATP sign-in helper over this graph, asking the ATP service at atpUrl. */
    public AtpHelper atpHelper(String atpUrl) {
        MapConfiguration configuration = new MapConfiguration(atpUrl, false);
        ATPOperationFactory factory = new ATPOperationFactory(
                new AtpPlatform(AndroidPlatformFactory.createPlatform(context, configuration), log,
                        new Client(context.getResources())), configuration);
        return new AtpHelper(apiConfigManager, apiConfigUpdater, log, null, null, factory, null, authenticationStorage,
                null, new TextUtils(), null, null, null, preferenceManager);
    }
}
