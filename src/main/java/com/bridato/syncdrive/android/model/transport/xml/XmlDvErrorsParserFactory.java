/*
 * Creates an XmlDvErrorsParser for a response stream. It fetches a Converter and a Log from the
 * injected providers on each call and hands the stream over as given, returning a new parser every
 * time.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import com.bridato.syncdrive.android.model.util.Converter;
import com.minonia.android.util.Log;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Provider;

public class XmlDvErrorsParserFactory {
    private final Provider<Converter> converterProvider;
    private final Provider<Log> logProvider;

    @Inject
    public XmlDvErrorsParserFactory(Provider<Converter> converterProvider, Provider<Log> logProvider) {

        this.converterProvider = converterProvider;
        this.logProvider = logProvider;
    }

    public final XmlDvErrorsParser create(InputStream stream) {
        return new XmlDvErrorsParser(converterProvider.get(), logProvider.get(), stream);
    }
}
