package com.bridato.syncdrive.android.model.transport.xml;

import com.bridato.syncdrive.android.model.util.Converter;
import com.minonia.android.util.Log;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Creates one XmlContentParser per stream, resolving converter and log from their providers on
 * each call.
 */
public class XmlContentParserFactory {
    private final Provider<Converter> converterProvider;
    private final Provider<Log> logProvider;

    @Inject
    public XmlContentParserFactory(Provider<Converter> converterProvider, Provider<Log> logProvider) {

        this.converterProvider = converterProvider;
        this.logProvider = logProvider;
    }

    public final XmlContentParser create(InputStream stream) {
        return new XmlContentParser(converterProvider.get(), logProvider.get(), stream);
    }
}
