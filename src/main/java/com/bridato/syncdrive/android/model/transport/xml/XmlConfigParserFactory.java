/*
 * Builds an XmlConfigParser for a given stream from injected providers, and also exposes the promo
 * card configuration. Converter and Log are resolved on each create call. The PromoCardConfig,
 * UserTextConfig, Config and FeatureFlag providers are handed over uncalled, so the parser decides
 * when to fetch them.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.Config;
import com.bridato.syncdrive.android.model.datalayer.snc.FeatureFlag;
import com.bridato.syncdrive.android.model.datalayer.snc.PromoCardConfig;
import com.bridato.syncdrive.android.model.datalayer.snc.UserTextConfig;
import com.bridato.syncdrive.android.model.util.Converter;
import com.minonia.android.util.Log;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Provider;

public class XmlConfigParserFactory {
    private final Provider<PromoCardConfig> promoCardConfigProvider;
    private final Provider<UserTextConfig> userTextConfigProvider;
    private final Provider<Converter> converterProvider;
    private final Provider<Log> logProvider;
    private final Provider<Config> configProvider;
    private final Provider<FeatureFlag> featureFlagProvider;

    @Inject
    public XmlConfigParserFactory(Provider<PromoCardConfig> promoCardConfigProvider,
            Provider<UserTextConfig> userTextConfigProvider, Provider<Converter> converterProvider,
            Provider<Log> logProvider, Provider<Config> configProvider, Provider<FeatureFlag> featureFlagProvider) {

        this.promoCardConfigProvider = promoCardConfigProvider;
        this.userTextConfigProvider = userTextConfigProvider;
        this.converterProvider = converterProvider;
        this.logProvider = logProvider;
        this.configProvider = configProvider;
        this.featureFlagProvider = featureFlagProvider;
    }

    /** The promo card configuration the parsers fill. */
    public final PromoCardConfig getPromoCardConfig() { return promoCardConfigProvider.get(); }

    /**
     * Each call returns a new parser bound to the stream it is given.
     */
    public final XmlConfigParser create(InputStream stream) {
        return new XmlConfigParser(promoCardConfigProvider, userTextConfigProvider, converterProvider.get(), logProvider.get(),
                configProvider, featureFlagProvider, stream);
    }
}
