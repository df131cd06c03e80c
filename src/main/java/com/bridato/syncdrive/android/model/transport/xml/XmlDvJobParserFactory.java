/*
 * Creates an XmlDvJobParser for a stream, taking a Converter, a Log and an XmlFileParserFactory
 * from the injected providers on each call. Because the file parser factory comes from a provider
 * at create time, it is resolved only when a job parser is actually built.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import com.bridato.syncdrive.android.model.util.Converter;
import com.minonia.android.util.Log;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Provider;

public class XmlDvJobParserFactory {
    private final Provider<Converter> converterProvider;
    private final Provider<Log> logProvider;
    private final Provider<XmlFileParserFactory> fileParserFactoryProvider;

    @Inject
    public XmlDvJobParserFactory(Provider<Converter> converterProvider, Provider<Log> logProvider,
            Provider<XmlFileParserFactory> fileParserFactoryProvider) {

        this.converterProvider = converterProvider;
        this.logProvider = logProvider;
        this.fileParserFactoryProvider = fileParserFactoryProvider;
    }

    public final XmlDvJobParser create(InputStream stream) {
        return new XmlDvJobParser(converterProvider.get(), logProvider.get(), fileParserFactoryProvider.get(), stream);
    }
}
