/*
 * Creates XmlRepoParser instances, taking the converter and log from injected providers on each
 * create call and passing the stream straight through.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import com.bridato.syncdrive.android.model.util.Converter;
import com.minonia.android.util.Log;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Provider;

public class XmlRepoParserFactory {

    private final Provider<Converter> converterProvider;
    private final Provider<Log> logProvider;

    @Inject
    public XmlRepoParserFactory(Provider<Converter> converterProvider, Provider<Log> logProvider) {
        this.converterProvider = converterProvider;
        this.logProvider = logProvider;

    }

    public final XmlRepoParser create(InputStream stream) {
        return new XmlRepoParser(converterProvider.get(), logProvider.get(), stream);
    }

}
