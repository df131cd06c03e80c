package com.bridato.http;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds a resource URI from path segments joined by single slashes. A segment may hold
 * placeholders such as {userUid}, filled URL-encoded from the path parameters when the URI is
 * built; query parameters, when given, are appended.
 */
public class UriBuilder {
    private final HttpUtils httpUtils;
    private final Vector segments = new Vector();

    public UriBuilder(HttpUtils httpUtils) {
        this.httpUtils = httpUtils;
    }

    public final void addPathSegment(String segment) {
        segments.addElement(segment);
    }

    /**
     * A placeholder without a value stays in the URI as written.
     */
    public final String buildUri(Hashtable pathParams, Hashtable queryParams) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < segments.size(); i++) {
            String segment = (String) segments.elementAt(i);
            if (segment == null || segment.length() == 0) {
                continue;
            }
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '/') {
                sb.append('/');
            }
            sb.append(sb.length() > 0 && segment.startsWith("/") ? segment.substring(1) : segment);
        }
        String uri = sb.toString();
        if (pathParams != null) {
            for (Enumeration keys = pathParams.keys(); keys.hasMoreElements(); ) {
                String key = (String) keys.nextElement();
                uri = uri.replace("{" + key + "}", httpUtils.encode(pathParams.get(key).toString()));
            }
        }
        if (queryParams != null && !queryParams.isEmpty()) {
            StringBuilder q = new StringBuilder();
            for (Enumeration keys = queryParams.keys(); keys.hasMoreElements(); ) {
                String key = (String) keys.nextElement();
                q.append(q.length() == 0 ? (uri.indexOf('?') < 0 ? "?" : "&") : "&");
                q.append(httpUtils.encode(key)).append('=').append(httpUtils.encode(queryParams.get(key).toString()));
            }
            uri = uri + q;
        }
        return uri;
    }
}
