/*
 * Hand-written factory for XmlFolderListParser. It calls get() on its Converter and Log providers
 * for every parser it creates, and passes through the caller's stream, folder path and base URL
 * unchanged.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import com.bridato.syncdrive.android.model.util.Converter;
import com.minonia.android.util.Log;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Provider;

public class XmlFolderListParserFactory {

    private final Provider<Converter> converterProvider;
    private final Provider<Log> logProvider;

    @Inject
    public XmlFolderListParserFactory(Provider<Converter> converterProvider, Provider<Log> logProvider) {
        this.converterProvider = converterProvider;
        this.logProvider = logProvider;
    }

    public final XmlFolderListParser createParser(InputStream stream, String folderPath, String baseUrl) {
        return new XmlFolderListParser(converterProvider.get(), logProvider.get(), stream, folderPath, baseUrl);
    }
}
