/*
 * Assembles a ContentManagerImpl from eight injected providers plus a TransportCallback supplied
 * by the caller. The providers are stored unresolved, and each one's get() is called once inside
 * every create call. A manager therefore receives whatever instance each binding yields at that
 * moment, not one fixed when the factory was built. The callback is the only per-call input and is
 * passed through unchanged.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl;

import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.ContentManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.TransportCallback;
import com.bridato.syncdrive.android.model.transport.OkHttp.RequestBuilder;
import com.bridato.syncdrive.android.model.transport.OkHttp.Transport;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestDataFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlContentParserFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlFileParserFactory;
import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Provider;

/** Builds a ContentManagerImpl for one transfer (its callback may be null). */
public class ContentManagerFactory {
    /**
     * There is one provider per ContentManagerImpl dependency, kept in the same order as that
     * constructor's parameters; none is resolved until create runs.
     */
    private final Provider<Log> logProvider;
    private final Provider<ApiConfigManager> apiConfigManagerProvider;
    private final Provider<AuthenticationManager> authenticationManagerProvider;
    private final Provider<Transport> transportProvider;
    private final Provider<RequestBuilder> requestBuilderProvider;
    private final Provider<HttpRequestDataFactory> requestDataFactoryProvider;
    private final Provider<XmlContentParserFactory> contentParserFactoryProvider;
    private final Provider<XmlFileParserFactory> fileParserFactoryProvider;

    /**
     * Only stores the providers, so building the factory builds none of the dependencies.
     */
    @Inject
    public ContentManagerFactory(Provider<Log> logProvider, Provider<ApiConfigManager> apiConfigManagerProvider,
            Provider<AuthenticationManager> authenticationManagerProvider, Provider<Transport> transportProvider,
            Provider<RequestBuilder> requestBuilderProvider,
            Provider<HttpRequestDataFactory> requestDataFactoryProvider,
            Provider<XmlContentParserFactory> contentParserFactoryProvider,
            Provider<XmlFileParserFactory> fileParserFactoryProvider) {
        this.logProvider = logProvider;
        this.apiConfigManagerProvider = apiConfigManagerProvider;
        this.authenticationManagerProvider = authenticationManagerProvider;
        this.transportProvider = transportProvider;
        this.requestBuilderProvider = requestBuilderProvider;
        this.requestDataFactoryProvider = requestDataFactoryProvider;
        this.contentParserFactoryProvider = contentParserFactoryProvider;
        this.fileParserFactoryProvider = fileParserFactoryProvider;
    }

    /**
     * Each call yields a separate ContentManagerImpl with its own cancelled flag, so cancelling
     * one manager leaves the others built here untouched.
     */
    public ContentManager create(TransportCallback callback) {
        // The arguments follow the constructor's order exactly, with the callback last.
        return new ContentManagerImpl(logProvider.get(), apiConfigManagerProvider.get(),
                authenticationManagerProvider.get(), transportProvider.get(), requestBuilderProvider.get(),
                requestDataFactoryProvider.get(), contentParserFactoryProvider.get(),
                fileParserFactoryProvider.get(), callback);
    }
}
