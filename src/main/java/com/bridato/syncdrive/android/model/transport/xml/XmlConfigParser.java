package com.bridato.syncdrive.android.model.transport.xml;

import android.util.Xml;

import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.Config;
import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.SncConfig;
import com.bridato.syncdrive.android.model.datalayer.snc.FeatureFlag;
import com.bridato.syncdrive.android.model.datalayer.snc.PromoCardConfig;
import com.bridato.syncdrive.android.model.datalayer.snc.UserTextConfig;
import com.bridato.syncdrive.android.model.util.Converter;
import com.minonia.android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.inject.Provider;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the two configuration files the snc server hands out: the snc config
 * (<sncConfig><version/><carriers/><handsetConfig/></sncConfig>, the version and the addresses of
 * the carriers file and the handset configuration) and the handset (client) configuration, a
 * <config> element whose children each set one Config value.
 *
 * The service addresses of the handset configuration go to the Config values that
 * SncConfiguration hands on as its server URLs, without the trailing '/' that SncConfiguration
 * adds back: dvUrl is the primary URL (storage), mmUrl the secondary host URL (messages), osgUrl
 * the tertiary host URL (objects), csUrl the backup URL (shares); atpUrl is the OAuth URL, kept
 * as sent. Any other child sets the Config value of its name (the setter set + name, taking the
 * text as a String, int, long, float or boolean); children Config has no setter for are skipped.
 * A <promoCard> child's own children (<dismissInterval>7</dismissInterval> ...) are the values
 * of the PromoCardConfig; a configuration that holds one turns the "promoCard" feature flag on.
 */
public class XmlConfigParser extends BaseParser {

    private final Provider<PromoCardConfig> promoCardConfigProvider;
    private final Provider<UserTextConfig> userTextConfigProvider;
    private final Provider<Config> configProvider;
    private final Provider<FeatureFlag> featureFlagProvider;

    XmlConfigParser(Provider<PromoCardConfig> promoCardConfigProvider, Provider<UserTextConfig> userTextConfigProvider,
            Converter converter, Log log, Provider<Config> configProvider, Provider<FeatureFlag> featureFlagProvider,
            InputStream stream) {
        super(converter, log, stream);
        this.promoCardConfigProvider = promoCardConfigProvider;
        this.userTextConfigProvider = userTextConfigProvider;
        this.configProvider = configProvider;
        this.featureFlagProvider = featureFlagProvider;
    }

    /**
     * Returns null when the document holds no sncConfig element. Closes the stream.
     */
    public final SncConfig parseSncConfig() throws XmlPullParserException, IOException {
        log.verboseFormat("XmlConfigParser", "> parseSncConfig");
        XmlPullParser parser = getParser();
        SncConfig sncConfig = null;
        try {
            for (int eventType = parser.getEventType(); XmlPullParser.END_DOCUMENT != eventType; eventType = parser.next()) {
                if (XmlPullParser.START_TAG != eventType) {
                    continue;
                }
                String tag = parser.getName();
                if (tag.equalsIgnoreCase("sncConfig")) {
                    sncConfig = new SncConfig();
                } else if (sncConfig != null && tag.equalsIgnoreCase("version")) {
                    sncConfig.setVersion(parser.nextText().trim());
                } else if (sncConfig != null && tag.equalsIgnoreCase("carriers")) {
                    sncConfig.setCarriers(parser.nextText().trim());
                } else if (sncConfig != null && tag.equalsIgnoreCase("handsetConfig")) {
                    sncConfig.setHandsetConfig(parser.nextText().trim());
                }
            }
        } finally {
            closeStream();
        }
        log.verboseFormat("XmlConfigParser", "< parseSncConfig: %s", sncConfig);
        return sncConfig;
    }

    /**
     * Returns a Config from the provider, filled from the children of the root element. Closes
     * the stream.
     */
    public final Config parseClientConfig() throws XmlPullParserException, IOException {
        log.verboseFormat("XmlConfigParser", "> parseClientConfig");
        XmlPullParser parser = getParser();
        Config config = configProvider.get();
        try {
            for (int eventType = parser.getEventType(); XmlPullParser.END_DOCUMENT != eventType; eventType = parser.next()) {
                // the root's children sit at depth 2
                if (XmlPullParser.START_TAG != eventType || 2 != parser.getDepth()) {
                    continue;
                }
                String tag = parser.getName();
                if (tag.equalsIgnoreCase("promoCard")) {
                    PromoCardConfig promoCardConfig = promoCardConfigProvider.get();
                    featureFlagProvider.get().setFlag("promoCard", true);
                    while (XmlPullParser.START_TAG == parser.nextTag()) {
                        promoCardConfig.setValue(parser.getName(), parser.nextText().trim());
                    }
                    continue;
                }
                String text = parser.nextText().trim();
                if (tag.equalsIgnoreCase("dvUrl")) {
                    config.setPrimaryPort(withoutSlash(text));
                } else if (tag.equalsIgnoreCase("mmUrl")) {
                    config.setSecondaryHost(withoutSlash(text));
                } else if (tag.equalsIgnoreCase("osgUrl")) {
                    config.setTertiaryHost(withoutSlash(text));
                } else if (tag.equalsIgnoreCase("csUrl")) {
                    config.setTertiaryPort(withoutSlash(text));
                } else if (tag.equalsIgnoreCase("atpUrl")) {
                    config.setOauthUrl(text);
                } else if (!setValue(config, tag, text)) {
                    log.verboseFormat("XmlConfigParser", "parseClientConfig: no value %s", tag);
                }
            }
        } finally {
            closeStream();
        }
        log.verboseFormat("XmlConfigParser", "< parseClientConfig");
        return config;
    }

    private static String withoutSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Calls the Config setter named for the element with the text in the setter's type. Returns
     * false when there is no such setter; text that does not fit the setter's type throws
     * NumberFormatException.
     */
    private boolean setValue(Config config, String name, String text) {
        String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : Config.class.getMethods()) {
            if (!method.getName().equals(setterName) || method.getParameterTypes().length != 1
                    || java.lang.reflect.Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            Class<?> type = method.getParameterTypes()[0];
            Object value;
            if (type == String.class) {
                value = text;
            } else if (type == int.class) {
                value = Integer.parseInt(text);
            } else if (type == long.class) {
                value = Long.parseLong(text);
            } else if (type == float.class) {
                value = Float.parseFloat(text);
            } else if (type == boolean.class) {
                value = Boolean.parseBoolean(text);
            } else {
                continue;
            }
            try {
                method.invoke(config, value);
                return true;
            } catch (ReflectiveOperationException e) {
                log.warn("XmlConfigParser", "setValue(%s): %s", name, e);
                return false;
            }
        }
        return false;
    }
}
