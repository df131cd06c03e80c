/*
 * Builds an XmlFolderParser for a given stream, pulling a fresh Converter and Log from the
 * injected providers on each create call.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import com.bridato.syncdrive.android.model.util.Converter;
import com.minonia.android.util.Log;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Provider;

public class XmlFolderParserFactory {
    private final Provider<Converter> converterProvider;
    private final Provider<Log> logProvider;

    @Inject
    public XmlFolderParserFactory(Provider<Converter> converterProvider, Provider<Log> logProvider) {
        this.converterProvider = converterProvider;
        this.logProvider = logProvider;
    }

    public final XmlFolderParser create(InputStream stream) {
        // Each call constructs a new parser, which also resets the shared total count.
        return new XmlFolderParser(converterProvider.get(), logProvider.get(), stream);
    }
}
