/*
 * Builds XmlPlaylistParser instances. It takes the converter, log, API configuration and
 * authentication manager from injected providers and passes through the per-call stream and the
 * four values that are copied onto each playlist element. The providers are read on each create
 * call rather than at injection, so each parser gets whatever the providers return at that moment.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.Converter;
import com.minonia.android.util.Log;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Provider;

public class XmlPlaylistParserFactory {

    private final Provider<AuthenticationManager> authenticationManagerProvider;
    private final Provider<ApiConfigManager> apiConfigManagerProvider;
    private final Provider<Converter> converterProvider;
    private final Provider<Log> logProvider;

    @Inject
    public XmlPlaylistParserFactory(Provider<Converter> converterProvider,
                                    Provider<Log> logProvider,
                                    Provider<ApiConfigManager> apiConfigManagerProvider,
                                    Provider<AuthenticationManager> authenticationManagerProvider) {
        this.converterProvider = converterProvider;
        this.logProvider = logProvider;
        this.apiConfigManagerProvider = apiConfigManagerProvider;
        this.authenticationManagerProvider = authenticationManagerProvider;
    }

    /**
     * Each call makes a new parser over the given stream, with arguments passed in constructor
     * order.
     */
    public final XmlPlaylistParser create(InputStream stream, String baseUrl, String ownerId, String parentId, String deviceId) {
        return new XmlPlaylistParser(converterProvider.get(), logProvider.get(), apiConfigManagerProvider.get(), authenticationManagerProvider.get(), stream, baseUrl, ownerId, parentId, deviceId);
    }

}
