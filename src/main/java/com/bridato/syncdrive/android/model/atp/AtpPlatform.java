/*
 * Implements Platform by forwarding every call to a wrapped Platform, except getHttpManager, which
 * hands out an AtpHttpManager built around the wrapped platform's own HttpManager. The wrapper is
 * created on the first getHttpManager call and cached in a field, so later calls return that same
 * instance, and the injected Log and Client are used only by that wrapper.
 */
package com.bridato.syncdrive.android.model.atp;

import com.bridato.lcc.platform.BufferedInputStreamFactory;
import com.bridato.lcc.platform.BufferedOutputStreamFactory;
import com.bridato.lcc.platform.DateFormatter;
import com.bridato.lcc.platform.Encoder;
import com.bridato.lcc.platform.FileFactory;
import com.bridato.lcc.platform.FileStreamFactory;
import com.bridato.lcc.platform.HttpManager;
import com.bridato.lcc.platform.MessageDigest;
import com.bridato.lcc.platform.Platform;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.minonia.android.util.Log;

import javax.inject.Inject;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AtpPlatform implements Platform {

    private final Platform platform;
    /**
     * Not final because it starts null and is filled on demand by getHttpManager.
     */
    private HttpManager httpManager;
    private final Log log;
    private final Client client;

    @Inject
    public AtpPlatform(Platform platform, Log log, Client client) {
        this.platform = platform;
        this.log = log;
        this.client = client;

    }

    @Override
    public final MessageDigest getMessageDigest(String type) {
        return platform.getMessageDigest(type);
    }

    @Override
    public final FileStreamFactory getFileStreamFactory() {
        return platform.getFileStreamFactory();
    }

    @Override
    public final HttpManager getHttpManager() {
        // The null check means the wrapper is built once per AtpPlatform; every request made
        // through the returned manager passes through AtpHttpManager.modifyHeaders.
        if (httpManager == null) {
            httpManager = new AtpHttpManager(platform.getHttpManager(), log, client);
        }
        return httpManager;
    }

    @Override
    public final Encoder getEncoder() {
        return platform.getEncoder();
    }

    @Override
    public final com.bridato.lcc.platform.Log getLog() {
        // Returns the wrapped platform's Log, not the Log injected into this class.
        return platform.getLog();
    }

    @Override
    public final DateFormatter getDateFormatter() {
        return platform.getDateFormatter();
    }

    @Override
    public final XmlPullParserFactory getXmlPullParserFactory(String type) throws
            XmlPullParserException {
        return platform.getXmlPullParserFactory(type);
    }

    @Override
    public final FileFactory getFileFactory() {
        return platform.getFileFactory();
    }

    @Override
    public final BufferedOutputStreamFactory getBufferedOutputStreamFactory() {
        return platform.getBufferedOutputStreamFactory();
    }

    @Override
    public final BufferedInputStreamFactory getBufferedInputStreamFactory() {
        return platform.getBufferedInputStreamFactory();
    }
}
