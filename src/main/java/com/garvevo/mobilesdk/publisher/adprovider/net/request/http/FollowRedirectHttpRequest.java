/*
 * Downloads one URL into a file and handles each redirect hop by hand. Every response is checked
 * in turn: a 3xx with a Location header moves to the next URL, a 200 is streamed to disk, and
 * anything else fails with an IOException.
 */
package com.garvevo.mobilesdk.publisher.adprovider.net.request.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A GET that follows redirects, also from http to https and back (which HttpURLConnection does not
 * do by itself), up to a limit.
 */
public class FollowRedirectHttpRequest {
    /**
     * Counts the hops followed, not the requests made. Up to 5 redirects are followed, so at most
     * 6 requests are sent.
     */
    private static final int MAX_REDIRECTS = 5;
    private final String url;

    public FollowRedirectHttpRequest(String url) {
        this.url = url;
    }

    /**
     * Downloads into the directory, under the last segment of the final URL, and returns the
     * file's path.
     */
    public final String downloadToDirectory(String directory) throws IOException {
        URL current = new URL(url);
        // redirects is checked before each hop is followed. At redirects = 5, a sixth redirect
        // throws instead of opening another connection.
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            // Automatic following is turned off so that each 3xx reaches this loop and is counted
            // against the limit.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int status = connection.getResponseCode();
            if (status >= 300 && status < 400 && connection.getHeaderField("Location") != null) {
                if (redirects >= MAX_REDIRECTS) {
                    throw new IOException("Too many redirects: " + url);
                }
                // Resolving against the current URL lets a relative Location such as "/b/c.png"
                // keep the current host and scheme.
                current = new URL(current, connection.getHeaderField("Location"));
                connection.disconnect();
                continue;
            }
            // A 3xx without a Location header also ends up here and fails.
            if (status != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + status + " for " + current);
            }
            // Takes the last path segment: "/img/a.jpg" gives "a.jpg". A path ending in '/' gives
            // an empty name, which becomes "download". An existing file with that name is
            // overwritten.
            String name = current.getPath().substring(current.getPath().lastIndexOf('/') + 1);
            File file = new File(directory, name.isEmpty() ? "download" : name);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } finally {
                // The connection is released after the streams close, whether or not copying
                // failed.
                connection.disconnect();
            }
            return file.getPath();
        }
    }
}
