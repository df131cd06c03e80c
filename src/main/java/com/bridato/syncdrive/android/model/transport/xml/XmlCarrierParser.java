/*
 * Reads a carriers document into a Config. Each carrier element becomes a CarrierDetails, filled
 * from its attributes and child elements and handed to the Config when the carrier closes.
 * parseConfig fills the Config it is given, or one taken from configProvider when the argument is
 * null. It also writes one flag into a FeatureFlag, fetched from its provider on first use. It
 * returns as soon as the closing carriers tag has been handled; closeStream is called only on the
 * path where the document ends first.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import android.util.Xml;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.configuration.CarrierDetails;
import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.Config;
import com.bridato.syncdrive.android.model.datalayer.snc.FeatureFlag;
import com.bridato.syncdrive.android.model.util.Converter;
import com.minonia.android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Provider;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@AutoFactory
public class XmlCarrierParser extends BaseParser {

    private final Provider<Config> configProvider;
    private final Provider<FeatureFlag> featureFlagProvider;

    /**
     * Package-visible and filled lazily. A FeatureFlag set before parseConfig is kept, the
     * provider is asked only while the field is null, and the value stays across calls.
     */
    FeatureFlag featureFlag;

    XmlCarrierParser(@Provided Converter converter, @Provided Log log, @Provided Provider<Config> configProvider,
            @Provided Provider<FeatureFlag> featureFlagProvider, InputStream stream) {
        super(converter, log, stream);
        this.configProvider = configProvider;
        this.featureFlagProvider = featureFlagProvider;
    }

    /**
     * A null config is replaced by configProvider.get() before any reading starts. Carriers found
     * are passed to addCarrierDetails on whichever Config is in use, and that same object is
     * returned.
     */
    public final Config parseConfig(Config config) throws XmlPullParserException, IOException {
        log.verboseFormat("XmlCarrierParser", "> parseConfig");
        // A new parser is built here instead of calling getParser, so the base class's cached
        // parser plays no part in this method.
        XmlPullParser parser = Xml.newPullParser();

        if (config == null) {
            config = configProvider.get();
        }
        if (featureFlag == null) {
            featureFlag = featureFlagProvider.get();
        }

        parser.setInput(stream, null);

        // The outer loop only looks for the carriers start tag and skips everything before it.
        // getName is null for text and document events, but only the START_TAG and END_TAG
        // branches use tag.
        for (int eventType = parser.getEventType(); XmlPullParser.END_DOCUMENT != eventType; eventType = parser.next()) {
            String tag = parser.getName();
            switch (eventType) {
            case XmlPullParser.START_TAG:

                if (tag.equalsIgnoreCase("carriers")) {
                    log.info("XmlCarrierParser", "parsing CarrierDetails");
                    // The inner loop takes every event itself until the closing carriers tag, so
                    // the outer loop never sees the carrier elements.
                    boolean parsing = true;

                    // Holds the carrier being read. Each closing carrier tag adds this object to
                    // config and starts a new one, so no fields carry over from an earlier
                    // carrier.
                    CarrierDetails details = new CarrierDetails();
                    while (parsing) {
                        int carrierEventType = parser.next();
                        tag = parser.getName();
                        switch (carrierEventType) {
                        case XmlPullParser.START_TAG:
                            if (tag.equalsIgnoreCase("carrier")) {
                                // Attribute names match regardless of case. Name, OpCo and service
                                // are stored as read. atpUrl, helpURL, tandcURL and privpolURL go
                                // through readAttribute and are URL-decoded.
                                int numAttributes = parser.getAttributeCount();
                                for (int i = 0; i < numAttributes; i++) {
                                    if (parser.getAttributeName(i).equalsIgnoreCase("Name")) {
                                        details.setCarrierName(parser.getAttributeValue(i));
                                    } else if (parser.getAttributeName(i).equalsIgnoreCase("OpCo")) {
                                        details.setServerUrl(parser.getAttributeValue(i));
                                    } else if (parser.getAttributeName(i).equalsIgnoreCase("service")) {
                                        details.setUploadUrl(parser.getAttributeValue(i));
                                    } else if (parser.getAttributeName(i).equalsIgnoreCase("atpUrl")) {
                                        details.setDownloadUrl(readAttribute(parser, i));
                                    } else if (parser.getAttributeName(i).equalsIgnoreCase("helpURL")) {
                                        details.setWebUrl(readAttribute(parser, i));
                                    } else if (parser.getAttributeName(i).equalsIgnoreCase("tandcURL")) {
                                        details.setContentUrl(readAttribute(parser, i));
                                    } else if (parser.getAttributeName(i).equalsIgnoreCase("privpolURL")) {
                                        details.setHelpUrl(readAttribute(parser, i));
                                    } else {
                                        // Any attribute not listed above is logged and otherwise
                                        // ignored.
                                        log.info("XmlCarrierParser", "Parsing unknown attribute: %s",
                                                parser.getAttributeName(i));
                                    }
                                }
                            } else if (tag.equalsIgnoreCase("photos")) {
                                // The selected attribute is optional; when it is absent, the
                                // Selected setter is not called. It must be read before nextText,
                                // because nextText moves the parser off this start tag and its
                                // attributes.
                                String selected = parser.getAttributeValue(null, "selected");
                                if (selected != null) {
                                    details.setPhotosSelected(Boolean.parseBoolean(selected));
                                }
                                // Boolean.parseBoolean returns true only for "true" in any letter
                                // case, so "TRUE" gives true while "yes" or empty text gives
                                // false. The same rule applies to each media element below.
                                details.setPhotosEnabled(Boolean.parseBoolean(parser.nextText()));
                            } else if (tag.equalsIgnoreCase("videos")) {
                                String selected = parser.getAttributeValue(null, "selected");
                                if (selected != null) {
                                    details.setVideosSelected(Boolean.parseBoolean(selected));
                                }
                                details.setVideosEnabled(Boolean.parseBoolean(parser.nextText()));
                            } else if (tag.equalsIgnoreCase("music")) {
                                String selected = parser.getAttributeValue(null, "selected");
                                if (selected != null) {
                                    details.setMusicSelected(Boolean.parseBoolean(selected));
                                }
                                details.setMusicEnabled(Boolean.parseBoolean(parser.nextText()));
                            } else if (tag.equalsIgnoreCase("documents")) {
                                String selected = parser.getAttributeValue(null, "selected");
                                if (selected != null) {
                                    details.setDocumentsSelected(Boolean.parseBoolean(selected));
                                }
                                details.setDocumentsEnabled(Boolean.parseBoolean(parser.nextText()));
                            } else if (tag.equalsIgnoreCase("contacts")) {
                                String selected = parser.getAttributeValue(null, "selected");
                                if (selected != null) {
                                    details.setContactsSelected(Boolean.parseBoolean(selected));
                                }
                                details.setContactsEnabled(Boolean.parseBoolean(parser.nextText()));

                            } else if (tag.equalsIgnoreCase("messages")) {
                                String selected = parser.getAttributeValue(null, "selected");
                                if (selected != null) {
                                    details.setMessagesSelected(Boolean.parseBoolean(selected));
                                }
                                details.setMessagesEnabled(Boolean.parseBoolean(parser.nextText()));
                            } else if (tag.equalsIgnoreCase("calls")) {
                                String selected = parser.getAttributeValue(null, "selected");
                                if (selected != null) {
                                    details.setCallsSelected(Boolean.parseBoolean(selected));
                                }
                                details.setCallsEnabled(Boolean.parseBoolean(parser.nextText()));
                            } else if (tag.equalsIgnoreCase("whenToBackup")) {
                                // These text elements are stored as read, with no URL decoding.
                                details.setSyncFrequency(parser.nextText());
                            } else if (tag.equalsIgnoreCase("unversionedConfigUrl")) {
                                details.setCarrierId(parser.nextText());
                            } else if (tag.equalsIgnoreCase("samlFeatureEnabled")) {
                                // This value goes to the FeatureFlag object, not to the current
                                // carrier. The new CarrierDetails created at each closing carrier
                                // tag therefore does not reset it.
                                featureFlag.setFlag("samlFeatureEnabled", Boolean.parseBoolean(parser.nextText()));
                            } else if (tag.equalsIgnoreCase("samlResponseUrlPath")) {
                                details.setSsoPath(parser.nextText());
                            } else if (tag.equalsIgnoreCase("samlTimeoutValue")) {
                                // Long.parseLong throws NumberFormatException on empty or
                                // non-numeric text, and that exception leaves parseConfig.
                                details.setSamlTimeoutValue(Long.parseLong(parser.nextText()));
                            } else if (tag.equalsIgnoreCase("samlLoginUrlPath")) {
                                details.setLoginPath(parser.nextText());
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            // Leaving the inner loop keeps the parser on </carriers>, and tag
                            // still holds "carriers". Control then falls into the END_TAG case
                            // below, which returns config.
                            if (tag.equalsIgnoreCase("carriers")) {
                                parsing = false;
                            } else if (tag.equalsIgnoreCase("carrier")) {
                                config.addCarrierDetails(details);
                                details = new CarrierDetails();
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }
                // falls through: after the carriers block the closing tag is checked below
            case XmlPullParser.END_TAG:
                // This check is reached in two ways: from a plain END_TAG event, or by falling
                // through from START_TAG. In the fall-through case, a start tag other than
                // carriers simply fails the check and the loop goes on.
                if (tag.equalsIgnoreCase("carriers")) {
                    log.info("XmlCarrierParser", "parsing node, END_TAG: %s", "carriers");
                    log.verboseFormat("XmlCarrierParser", "< parseConfig, return config");
                    return config;
                }
                break;
            default:
                break;
            }
        }
        // Reached only when the document ends before any closing carriers tag. The Config,
        // possibly with no carriers added, is returned after the stream is closed.
        closeStream();
        log.verboseFormat("XmlCarrierParser", "< parseConfig, return null");
        return config;
    }
}
