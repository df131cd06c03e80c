/*
 * Fetches a document, checks it for a wrapper tag, and if one is found fetches the URL inside it.
 * This repeats until a document without the tag comes back or the wrapper count passes
 * maxRedirects. fetch does the HTTP GET, and unescapeXml decodes the URL when it is not in a CDATA
 * section.
 */
package com.garvevo.mobilesdk.publisher.vast.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a VAST document, following wrapper ads (their VASTAdTagURI) up to the redirect limit,
 * and returns the final document's text.
 */
public class VastRequester {
    /**
     * Captures the text of the first VASTAdTagURI element, trimmed, with an optional CDATA wrapper
     * stripped. DOTALL lets the URL span line breaks, and the lazy group stops at the first
     * closing tag.
     */
    private static final Pattern WRAPPED = Pattern.compile("<VASTAdTagURI>\\s*(?:<!\\[CDATA\\[)?\\s*(.*?)\\s*(?:\\]\\]>)?\\s*</VASTAdTagURI>", Pattern.DOTALL);
    /**
     * Default limit, replaced by setMaxRedirects before request runs.
     */
    private int maxRedirects = 5;

    public final void setMaxRedirects(int maxRedirects) {
        this.maxRedirects = maxRedirects;
    }

    public final String request(String url) throws IOException {
        String current = url;
        for (int redirects = 0; ; redirects++) {
            String document = fetch(current);
            Matcher wrapped = WRAPPED.matcher(document);
            // A document without a wrapper tag is taken as the final ad and returned as is.
            if (!wrapped.find()) {
                return document;
            }
            // With a limit of 5, five wrappers are followed and a sixth throws. A limit of 0
            // rejects any wrapper.
            if (redirects >= maxRedirects) {
                throw new IOException("More than " + maxRedirects + " VAST wrappers");
            }
            // group(0) is the whole match and is checked for CDATA. CDATA text is literal, while
            // plain element text is entity-escaped and needs decoding.
            current = wrapped.group(0).contains("<![CDATA[") ? wrapped.group(1) : unescapeXml(wrapped.group(1));
        }
    }

    private static String unescapeXml(String text) {
        // "&amp;" is replaced last so that "&amp;lt;" becomes "&lt;" and is not decoded twice into
        // "<".
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // Any status other than 200 fails, including 204.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                // The body is always decoded as UTF-8, whatever charset the response declares.
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
