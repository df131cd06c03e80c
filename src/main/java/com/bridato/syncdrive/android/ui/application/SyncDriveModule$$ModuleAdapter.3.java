package com.bridato.syncdrive.android.ui.application;
import android.content.Context;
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
import com.bridato.syncdrive.android.ui.description.visitor.util.PicassoDownloader;
import com.bridato.syncdrive.android.ui.nab.util.TermsOfServicesManager;
import com.squareup.picasso.Picasso;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.support.v4.app.ActivityCompat;
import com.minonia.mockable.android.support.v4.content.ContextCompat;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit.RestAdapter;
import retrofit.client.Client;

public final class SyncDriveModule$$ModuleAdapter extends ModuleAdapter<SyncDriveModule> {
    private static final Class<?>[] staticInjections = new Class[0];

    private static final Class<?>[] includes = new Class[0];


    public SyncDriveModule$$ModuleAdapter() {
        // No includes and no static injections. The module adapter is marked complete and not
        // overriding, so its keys are plain bindings that must not clash with the same key bound
        // elsewhere in the graph.
        super(SyncDriveModule.class, injectMemberKeys, staticInjections, false /*overrides*/, includes, true /*complete*/, false /*library*/);
    }

    /**
     * Not a singleton (second constructor argument false), so providesBaseController runs again,
     * with the current Context, on every injection.
     */
    public static final class ProvidesBaseControllerProvidesAdapter extends ProvidesBinding<com.pelvatix.smartview.controller.BaseController> implements javax.inject.Provider<com.pelvatix.smartview.controller.BaseController> {
        private final SyncDriveModule module;
        private Binding<Context> contextBinding;

        public ProvidesBaseControllerProvidesAdapter(SyncDriveModule module) {
            super("com.pelvatix.smartview.controller.BaseController", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesBaseController");
            this.module = module;
            setLibrary(false);
        }
        @Override
        public void attach(Linker linker) {
            // The linker fills this in before get() is called. Calling get() on an adapter that
            // was never attached would dereference a null binding.
            contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", SyncDriveModule.class, getClass().getClassLoader());
        }
        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMemberBindings) {
            // Declaring the Context dependency here lets graph validation report a missing Context
            // binding up front instead of failing at first use.
            getBindings.add(contextBinding);
        }
        @Override
        public com.pelvatix.smartview.controller.BaseController get() {
            return module.providesBaseController(contextBinding.get());
        }
    }

    /**
     * Not a singleton, so each injection calls providesCastObjectFactory again.
     */
    public static final class ProvidesCastObjectFactoryProvidesAdapter extends ProvidesBinding<com.bridato.syncdrive.android.ui.cast.object.CastObjectFactory> implements javax.inject.Provider<com.bridato.syncdrive.android.ui.cast.object.CastObjectFactory> {
        private final SyncDriveModule module;
        private Binding<Context> contextBinding;

        public ProvidesCastObjectFactoryProvidesAdapter(SyncDriveModule module) {
            super("com.bridato.syncdrive.android.ui.cast.object.CastObjectFactory", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesCastObjectFactory");
            this.module = module;
            setLibrary(false);
        }
        @Override
        public void attach(Linker linker) {
            contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", SyncDriveModule.class, getClass().getClassLoader());
        }
        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMemberBindings) {
            getBindings.add(contextBinding);
        }
        @Override
        public com.bridato.syncdrive.android.ui.cast.object.CastObjectFactory get() {
            return module.providesCastObjectFactory(contextBinding.get());
        }
    }

    /**
     * Not a singleton and has no dependencies. Every injection of ScheduledExecutorService calls
     * module.scheduledExecutorService() again instead of reusing one result.
     */
    public static final class ScheduledExecutorServiceProvidesAdapter extends ProvidesBinding<ScheduledExecutorService> implements Provider<ScheduledExecutorService> {
        private final SyncDriveModule module;

        public ScheduledExecutorServiceProvidesAdapter(SyncDriveModule module) {
            super("java.util.concurrent.ScheduledExecutorService", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "scheduledExecutorService");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public ScheduledExecutorService get() {
            return module.scheduledExecutorService();
        }

    }

    /**
     * Singleton bound only under the "Stories" name. An unqualified Picasso injection will not
     * resolve to this binding.
     */
    public static final class ProvidePicassoProvidesAdapter extends ProvidesBinding<Picasso> implements Provider<Picasso> {
        private final SyncDriveModule module;
        private Binding<PicassoDownloader> downloaderBinding;

        public ProvidePicassoProvidesAdapter(SyncDriveModule module) {
            super("@javax.inject.Named(value=Stories)/com.squareup.picasso.Picasso", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providePicasso");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public void attach(Linker linker) {
            // The downloader is requested unqualified, so whatever binds PicassoDownloader without
            // a name feeds this Picasso.
            downloaderBinding = (Binding<PicassoDownloader>) linker.requestBinding("com.bridato.syncdrive.android.ui.description.visitor.util.PicassoDownloader", SyncDriveModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMemberBindings) {
            getBindings.add(downloaderBinding);
        }

        @Override
        public Picasso get() {
            return module.providePicasso(downloaderBinding.get());
        }

    }

    /**
     * One of two SharedPreferences bindings in this module. They differ only in the Named value
     * ("analytics" here, "jsonStore" below), so the qualifier picks which one is injected.
     */
    public static final class ProvidesAnalyticsPreferencesProvidesAdapter extends ProvidesBinding<SharedPreferences> implements Provider<SharedPreferences> {
        private final SyncDriveModule module;

        public ProvidesAnalyticsPreferencesProvidesAdapter(SyncDriveModule module) {
            super("@javax.inject.Named(value=analytics)/android.content.SharedPreferences", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesAnalyticsPreferences");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public SharedPreferences get() {
            return module.providesAnalyticsPreferences();
        }

    }

    /**
     * Two different types share the simple name TermsOfServicesManager. This binding is keyed by
     * the com.minonia.android.tos one, while the import and the dependency refer to the
     * ui.nab.util one. Not a singleton, so providesTosManager runs on every injection.
     */
    public static final class ProvidesTosManagerProvidesAdapter extends ProvidesBinding<com.minonia.android.tos.TermsOfServicesManager> implements Provider<com.minonia.android.tos.TermsOfServicesManager> {
        private final SyncDriveModule module;
        private Binding<TermsOfServicesManager> termsOfServicesManagerBinding;

        public ProvidesTosManagerProvidesAdapter(SyncDriveModule module) {
            super("com.minonia.android.tos.TermsOfServicesManager", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesTosManager");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public void attach(Linker linker) {
            termsOfServicesManagerBinding = (Binding<TermsOfServicesManager>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.TermsOfServicesManager", SyncDriveModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMemberBindings) {
            getBindings.add(termsOfServicesManagerBinding);
        }

        @Override
        public com.minonia.android.tos.TermsOfServicesManager get() {
            return module.providesTosManager(termsOfServicesManagerBinding.get());
        }

    }

    /**
     * Not a singleton. providesEncryption is called per injection, but its DataEncryption argument
     * comes from the singleton binding below, so every Encryption is built from the same
     * DataEncryption instance.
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
            // This key is the unqualified DataEncryption, which is the key
            // providesPasswordEncryption is bound under.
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
     * Singleton under the unqualified DataEncryption key. Any plain DataEncryption injection in
     * the graph receives this instance.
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
     * Singleton Gson under the "jsonStore" name. It shares that name with the SharedPreferences
     * binding below, but the keys stay distinct because the types differ.
     */
    public static final class ProvidesChPrefGsonProvidesAdapter extends ProvidesBinding<Gson> implements Provider<Gson> {
        private final SyncDriveModule module;

        public ProvidesChPrefGsonProvidesAdapter(SyncDriveModule module) {
            super("@javax.inject.Named(value=jsonStore)/com.google.gson.Gson", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesChPrefGson");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public Gson get() {
            return module.providesChPrefGson();
        }

    }

    /**
     * Singleton, so every injection receives the same RestAdapter.Builder. Settings applied to it
     * by one caller are seen by the others.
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
     * Singleton Retrofit Client with no dependencies.
     */
    public static final class ProvidesRetrofitClientProvidesAdapter extends ProvidesBinding<Client> implements Provider<Client> {
        private final SyncDriveModule module;

        public ProvidesRetrofitClientProvidesAdapter(SyncDriveModule module) {
            super("retrofit.client.Client", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesRetrofitClient");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public Client get() {
            return module.providesRetrofitClient();
        }

    }

    /**
     * Singleton SharedPreferences under the "jsonStore" name. It is separate from the "analytics"
     * preferences above.
     */
    public static final class ProvidesChPreferencesProvidesAdapter extends ProvidesBinding<SharedPreferences> implements Provider<SharedPreferences> {
        private final SyncDriveModule module;

        public ProvidesChPreferencesProvidesAdapter(SyncDriveModule module) {
            super("@javax.inject.Named(value=jsonStore)/android.content.SharedPreferences", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesChPreferences");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public SharedPreferences get() {
            return module.providesChPreferences();
        }

    }

    /**
     * Binds the Transport interface to CloudTransport as a singleton. Code that injects Transport
     * receives whatever provideCloudTransport makes of the CloudTransport binding.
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
     * Derived from the "Cloud" client rather than built from scratch. The Cloud binding is a
     * singleton, so this client and the "chunkUploads" client both start from the same base
     * instance.
     */
    public static final class ProvidesPicassoOKHttpClientProvidesAdapter extends ProvidesBinding<OkHttpClient> implements Provider<OkHttpClient> {
        private final SyncDriveModule module;
        private Binding<OkHttpClient> cloudClientBinding;

        public ProvidesPicassoOKHttpClientProvidesAdapter(SyncDriveModule module) {
            super("@javax.inject.Named(value=picasso)/okhttp3.OkHttpClient", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesPicassoOKHttpClient");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public void attach(Linker linker) {
            // Requires the "Cloud" qualifier. An unqualified OkHttpClient key would not match
            // providesCloudOKHttpClient.
            cloudClientBinding = (Binding<OkHttpClient>) linker.requestBinding("@javax.inject.Named(value=Cloud)/okhttp3.OkHttpClient", SyncDriveModule.class, getClass().getClassLoader());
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
     * Also derived from the "Cloud" client. It is keyed "chunkUploads", so injection sites must
     * use that name to get it and not the picasso or cloud variant.
     */
    public static final class ProvidesChunkOKHttpClientProvidesAdapter extends ProvidesBinding<OkHttpClient> implements Provider<OkHttpClient> {
        private final SyncDriveModule module;
        private Binding<OkHttpClient> cloudClientBinding;

        public ProvidesChunkOKHttpClientProvidesAdapter(SyncDriveModule module) {
            super("@javax.inject.Named(value=chunkUploads)/okhttp3.OkHttpClient", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesChunkOKHttpClient");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public void attach(Linker linker) {
            cloudClientBinding = (Binding<OkHttpClient>) linker.requestBinding("@javax.inject.Named(value=Cloud)/okhttp3.OkHttpClient", SyncDriveModule.class, getClass().getClassLoader());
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
     * Root of the OkHttpClient chain in this module. The order is Log, then
     * HttpLoggingInterceptor, then the "Cloud" client, then the "picasso" and "chunkUploads"
     * clients. Changing this key breaks both derived clients.
     */
    public static final class ProvidesCloudOKHttpClientProvidesAdapter extends ProvidesBinding<OkHttpClient> implements Provider<OkHttpClient> {
        private final SyncDriveModule module;
        private Binding<HttpLoggingInterceptor> loggingInterceptorBinding;

        public ProvidesCloudOKHttpClientProvidesAdapter(SyncDriveModule module) {
            super("@javax.inject.Named(value=Cloud)/okhttp3.OkHttpClient", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesCloudOKHttpClient");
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
     * Singleton interceptor. Because the Cloud client is also a singleton, this single interceptor
     * instance is the one passed to providesCloudOKHttpClient.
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
     * Singleton. It depends on ApiConfigManager, so creating it first resolves that manager.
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
     * Singleton with the same ApiConfigManager dependency as the ActivityCompat binding above.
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
     * Binds the ISyncManager interface to the SyncManagerImpl binding as a singleton. Callers of
     * ISyncManager all share one instance.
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
     * Not a singleton, so each injection calls providesUriBuilder again and callers do not share
     * one builder's accumulated state.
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
     * Not a singleton. The String is re-obtained from the module on each injection and is
     * reachable only through the "fileProviderAuthority" name.
     */
    public static final class ProvidesFileProviderAuthorityProvidesAdapter extends ProvidesBinding<String> implements Provider<String> {
        private final SyncDriveModule module;

        public ProvidesFileProviderAuthorityProvidesAdapter(SyncDriveModule module) {
            super("@javax.inject.Named(value=fileProviderAuthority)/java.lang.String", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesFileProviderAuthority");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public String get() {
            return module.providesFileProviderAuthority();
        }

    }

    /**
     * Not a singleton, reachable only through the "fileProviderScheme" name. Both are String keys,
     * so the Named value is the only thing telling them apart.
     */
    public static final class ProvidesFileProviderSchemeProvidesAdapter extends ProvidesBinding<String> implements Provider<String> {
        private final SyncDriveModule module;

        public ProvidesFileProviderSchemeProvidesAdapter(SyncDriveModule module) {
            super("@javax.inject.Named(value=fileProviderScheme)/java.lang.String", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesFileProviderScheme");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public String get() {
            return module.providesFileProviderScheme();
        }

    }

    /**
     * Not a singleton. providesMainLooper is called on every injection of the "main" Looper.
     */
    public static final class ProvidesMainLooperProvidesAdapter extends ProvidesBinding<Looper> implements Provider<Looper> {
        private final SyncDriveModule module;

        public ProvidesMainLooperProvidesAdapter(SyncDriveModule module) {
            super("@javax.inject.Named(value=main)/android.os.Looper", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesMainLooper");
            this.module = module;
            setLibrary(false);
        }

        @Override
        public Looper get() {
            return module.providesMainLooper();
        }

    }

    /**
     * Binds the SavedStoryEndPoint interface to the SavedStoryEndPointImpl binding as a singleton.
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
     * Singleton that takes two dependencies. Both must be bound before the graph validates.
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
            // Requests the Platform named "cs". This differs from the "csAndroid" key that this
            // module provides below, so the two names are not interchangeable.
            platformBinding = (Binding<Platform>) linker.requestBinding("@javax.inject.Named(value=cs)/com.bridato.lcc.platform.Platform", SyncDriveModule.class, getClass().getClassLoader());
            configBinding = (Binding<CsConfiguration>) linker.requestBinding("com.bridato.syncdrive.android.model.cs.CsConfiguration", SyncDriveModule.class, getClass().getClassLoader());
        }

        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMemberBindings) {
            // Both dependencies are reported so validation covers each. Leaving one out would hide
            // a missing binding until get() runs.
            getBindings.add(platformBinding);
            getBindings.add(configBinding);
        }

        @Override
        public CSOperationFactory get() {
            return module.provideCsOperationFactory(platformBinding.get(), configBinding.get());
        }

    }

    /**
     * Not a singleton, so provideCsAndroidPlatform runs with the current CsConfiguration on every
     * injection of the "csAndroid" Platform.
     */
    public static final class ProvideCsAndroidPlatformProvidesAdapter extends ProvidesBinding<Platform> implements Provider<Platform> {
        private final SyncDriveModule module;
        private Binding<CsConfiguration> configBinding;

        public ProvideCsAndroidPlatformProvidesAdapter(SyncDriveModule module) {
            super("@javax.inject.Named(value=csAndroid)/com.bridato.lcc.platform.Platform", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideCsAndroidPlatform");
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

}
