/*
 * Wraps an input stream so it can be read as gzip-compressed data. The constructor reads the gzip
 * header at once, so a bad or unreadable header raises IOException here.
 */
package com.minonia.mockable.java.util.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class GZIPStreamFactory {
    @Inject
    public GZIPStreamFactory() {
    }

    public static GZIPInputStream createGZIPInputStream(InputStream in) throws IOException {
        return new GZIPInputStream(in);
    }
}
