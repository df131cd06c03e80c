/*
 * Lists the services an implementation must supply. The three default methods are aliases that
 * forward to getHttpManager and getXmlPullParserFactory, so an implementer overrides only the
 * abstract ones.
 */
package com.bridato.lcc.platform;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * What the library takes from the platform it runs on: HTTP, log, files, hashes, dates and XML.
 */
public interface Platform {
    MessageDigest getMessageDigest(String type);

    FileStreamFactory getFileStreamFactory();

    HttpManager getHttpManager();

    Encoder getEncoder();

    Log getLog();

    DateFormatter getDateFormatter();

    /**
     * Both parser aliases pass on the XmlPullParserException this declares.
     */
    XmlPullParserFactory getXmlPullParserFactory(String type) throws XmlPullParserException;

    FileFactory getFileFactory();

    BufferedOutputStreamFactory getBufferedOutputStreamFactory();

    BufferedInputStreamFactory getBufferedInputStreamFactory();

    /**
     * If an alias alone were overridden, it would disagree with the method it forwards to.
     */
    default HttpManager getHttpClient() {
        return getHttpManager();
    }

    default XmlPullParserFactory newXmlPullParserFactory(String type) throws XmlPullParserException {
        return getXmlPullParserFactory(type);
    }

    default XmlPullParserFactory getParserFactory(String type) throws XmlPullParserException {
        return getXmlPullParserFactory(type);
    }
}
