/*
 * Injectable holder of providers for the converter, log and API configuration manager. The
 * constructor only stores them, so no provider is called when this factory is built.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.Converter;
import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Provider;

public class XmlSummaryParserFactory {

    private final Provider<Converter> converterProvider;
    private final Provider<Log> logProvider;
    private final Provider<ApiConfigManager> apiConfigManagerProvider;

    @Inject
    public XmlSummaryParserFactory(Provider<Converter> converterProvider, Provider<Log> logProvider, Provider<ApiConfigManager> apiConfigManagerProvider) {
        this.converterProvider = converterProvider;
        this.logProvider = logProvider;
        this.apiConfigManagerProvider = apiConfigManagerProvider;
    }

}
