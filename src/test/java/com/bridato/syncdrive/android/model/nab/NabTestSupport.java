package com.bridato.syncdrive.android.model.nab;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract;

import com.bridato.syncdrive.android.model.application.SyncListener;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageOther;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageSamsung;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageSony;
import com.bridato.syncdrive.android.model.datalayer.snc.FeatureFlag;
import com.bridato.syncdrive.android.model.datalayer.snc.SncConfiguration;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.FileInputStreamFactoryImpl;
import com.bridato.syncdrive.android.model.util.PackageNameHelper;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.di.Injector;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.HandlerFactory;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.support.v4.content.LocalBroadcastManager;
import com.minonia.mockable.android.widget.ToastFactory;
import com.minonia.mockable.java.io.FileFactory;
import com.torsavio.android.sync.service.impl.SyncManagerImpl;
import com.torsavio.syncml.sdk.utils.Encryption;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import wsg.WsgServer;

/** The set-up the nab tests share: the injecting application, the app's wiring and the stand-in servers. */
public final class NabTestSupport {

    private NabTestSupport() {
    }

    /** The program's application injects the services by field name. */
    public static class App extends Application implements Injector {
        public static final Map<String, Object> services = new HashMap<>();

        @Override
        public void inject(Object object) {
            for (Class<?> type = object.getClass(); type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (services.containsKey(field.getName())) {
                        try {
                            field.setAccessible(true);
                            field.set(object, services.get(field.getName()));
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        }
    }

    public static <T> T silent(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getReturnType() == int.class ? Integer.valueOf(0)
                        : method.getReturnType() == boolean.class ? Boolean.FALSE : null));
    }

    public static Encryption plainEncryption() {
        return new Encryption() {
            @Override
            public String encrypt(String s) {
                return s;
            }

            @Override
            public String decrypt(String s) {
                return s;
            }
        };
    }

    /** A log that prints only when the system property nab.debug is set. */
    public static Log log() {
        return (Log) Proxy.newProxyInstance(Log.class.getClassLoader(), new Class<?>[] {Log.class},
                (proxy, method, args) -> {
                    if (System.getProperty("nab.debug") != null) {
                        System.out.println("LOG " + method.getName() + " " + java.util.Arrays.deepToString(args));
                        for (Object arg : args) {
                            if (arg instanceof Throwable) {
                                ((Throwable) arg).printStackTrace(System.out);
                            }
                        }
                    }
                    return method.getReturnType() == int.class ? Integer.valueOf(0)
                            : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
    }

    public static LocalBroadcastManager localBroadcastManager(Context context) throws Exception {
        java.lang.reflect.Constructor<LocalBroadcastManager> broadcasts = LocalBroadcastManager.class.getDeclaredConstructor(Context.class);
        broadcasts.setAccessible(true);
        return broadcasts.newInstance(context);
    }

    /** Puts the contacts engine and the services' log under the names the app's classes inject. */
    public static void putEngine(Context app, Log log, Encryption plain) throws Exception {
        App.services.put("syncManager", new SyncManagerImpl(app, log, silent(Analytics.class), plain));
        App.services.put("mNabUtil", new NabUtil(app, log, plain));
        App.services.put("mLog", log);
        App.services.put("log", log);
    }

    /** The app's configuration objects, built as its graph builds them. */
    public static final class Wiring {
        public final Log log = log();
        public final Encryption plain = plainEncryption();
        public final NabUtil nabUtil;
        public final LocalBroadcastManager localBroadcastManager;
        public final Storage storage;
        public final PreferenceManager preferenceManager;
        public final SncConfiguration sncConfiguration;
        public final ApiConfigManager apiConfigManager;

        public Wiring(Application app) throws Exception {
            nabUtil = new NabUtil(app, log, plain);
            localBroadcastManager = localBroadcastManager(app);
            FileFactory fileFactory = new FileFactory();
            com.minonia.mockable.android.os.Environment environment = new com.minonia.mockable.android.os.Environment();
            HandsetStorageOther other = new HandsetStorageOther(log, environment, app,
                    (android.os.storage.StorageManager) app.getSystemService(Context.STORAGE_SERVICE));
            storage = new Storage(new HandsetStorageHandler(log,
                    new HandsetStorageSamsung(log, other, environment, app, fileFactory),
                    new HandsetStorageSony(log, environment, app, fileFactory, other), other), log);
            DebugProperties debugProperties = new DebugProperties(app, fileFactory, new FileInputStreamFactoryImpl(),
                    "syncdrive_debug.properties", storage, new ToastFactory(app), new HandlerFactory(), Properties::new);
            FeatureFlag featureFlag = new FeatureFlag();
            Field flagsProperties = FeatureFlag.class.getDeclaredField("debugProperties");
            flagsProperties.setAccessible(true);
            flagsProperties.set(featureFlag, debugProperties);
            Converter converter = new Converter(app, log);
            preferenceManager = new PreferenceManager(log, new PackageNameHelper(app), app);
            sncConfiguration = new SncConfiguration(null, log, app, preferenceManager, null, null, null,
                    () -> new com.bridato.syncdrive.android.model.datalayer.api.sng.resp.Config(converter, debugProperties), () -> featureFlag, debugProperties, null,
                    new LooperUtils(), new SyncManagerClientHelperFactory(LooperUtils::new, () -> log), null, null, null,
                    null);
            apiConfigManager = new ApiConfigManager(log, sncConfiguration, featureFlag, debugProperties);
        }

        /** Puts what SyncManagerService injects under its field names. */
        public void putService(Application app, SyncListener listener) throws Exception {
            App.services.put("syncManager", new SyncManagerImpl(app, log, silent(Analytics.class), plain));
            App.services.put("mNabUtil", nabUtil);
            App.services.put("mApiConfigManager", apiConfigManager);
            App.services.put("mSynclistener", listener);
            App.services.put("localBroadcastManager", localBroadcastManager);
            App.services.put("mLog", log);
        }
    }

    /** Starts the wsg stand-in with the account 15550001 and points the app at it. */
    public static WsgServer startWsg() throws Exception {
        WsgServer wsg = WsgServer.start();
        wsg.putAccount("15550001", "tok-1", "alice@example.org", true);
        System.setProperty("wsg_connection_url", wsg.baseUrl());
        return wsg;
    }

    public static void stopWsg(WsgServer wsg) {
        System.clearProperty("wsg_connection_url");
        wsg.stop();
    }

    /** Inserts a contact of the phone's own account with a name and a mobile number. */
    public static void addDeviceContact(Context app, String family, String given, String mobile) {
        ContentResolver resolver = app.getContentResolver();
        ContentValues raw = new ContentValues();
        raw.put("account_name", "Phone");
        raw.put("account_type", "com.android.localphone");
        long rawId = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, raw));
        ContentValues name = new ContentValues();
        name.put("raw_contact_id", rawId);
        name.put("mimetype", "vnd.android.cursor.item/name");
        name.put("data2", given);
        name.put("data3", family);
        resolver.insert(ContactsContract.Data.CONTENT_URI, name);
        ContentValues phone = new ContentValues();
        phone.put("raw_contact_id", rawId);
        phone.put("mimetype", "vnd.android.cursor.item/phone_v2");
        phone.put("data1", mobile);
        phone.put("data2", "2");
        resolver.insert(ContactsContract.Data.CONTENT_URI, phone);
    }
}
