/*
 * Builds an XmlCarrierParser for a given stream, with the other dependencies supplied by
 * injection.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.Config;
import com.bridato.syncdrive.android.model.datalayer.snc.FeatureFlag;
import com.bridato.syncdrive.android.model.util.Converter;
import com.minonia.android.util.Log;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Provider;

public class XmlCarrierParserFactory {
    private final Provider<Converter> converterProvider;
    private final Provider<Log> logProvider;
    private final Provider<Config> configProvider;
    private final Provider<FeatureFlag> featureFlagProvider;

    @Inject
    public XmlCarrierParserFactory(Provider<Converter> converterProvider, Provider<Log> logProvider,
            Provider<Config> configProvider, Provider<FeatureFlag> featureFlagProvider) {

        this.converterProvider = converterProvider;
        this.logProvider = logProvider;
        this.configProvider = configProvider;
        this.featureFlagProvider = featureFlagProvider;
    }

    /**
     * Converter and Log are taken from their providers on every call. The Config and FeatureFlag
     * providers are passed on uncalled, so the parser fetches those objects only when parseConfig
     * needs them.
     */
    public final XmlCarrierParser create(InputStream stream) {
        return new XmlCarrierParser(converterProvider.get(), logProvider.get(), configProvider, featureFlagProvider,
                stream);
    }
}
