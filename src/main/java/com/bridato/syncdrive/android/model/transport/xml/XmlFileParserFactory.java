/*
 * Hand-written factory for XmlFileParser. It keeps providers for Converter and Log, calls get() on
 * each one every time a parser is created, and pairs the results with the stream or pull parser
 * the caller passes in.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import com.bridato.syncdrive.android.model.util.Converter;
import com.minonia.android.util.Log;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Provider;

import org.xmlpull.v1.XmlPullParser;

public class XmlFileParserFactory {
    private final Provider<Converter> converterProvider;
    private final Provider<Log> logProvider;

    @Inject
    public XmlFileParserFactory(Provider<Converter> converterProvider, Provider<Log> logProvider) {
        this.converterProvider = converterProvider;
        this.logProvider = logProvider;
    }

    public final XmlFileParser createFromStream(InputStream stream) {
        return new XmlFileParser(converterProvider.get(), logProvider.get(), stream);
    }

    public final XmlFileParser createFromParser(XmlPullParser parser) {
        return new XmlFileParser(converterProvider.get(), logProvider.get(), parser);
    }
}
