package com.bridato.http;

import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.lcc.platform.Platform;

import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * What the resource classes share to build a request: URL encoding, name/value lists and the
 * signed Authorization value for clients that hold an auth key and secret.
 */
public class HttpUtils {
    private final Platform platform;

    public HttpUtils(Platform platform) {
        this.platform = platform;
    }

    /**
     * value encoded for a URL by the platform's encoder, a space as %20.
     */
    public final String encode(String value) {
        return platform.getEncoder().urlEncode(value).replace("+", "%20");
    }

    /**
     * Names and values alternate; a value may be a String or a String[] (one pair each). Null
     * values are left out, and no pair at all gives null.
     */
    public static KeyValuePair[] pairs(Object... namesAndValues) {
        Vector list = new Vector();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            String name = (String) namesAndValues[i];
            Object value = namesAndValues[i + 1];
            if (value instanceof String[]) {
                String[] values = (String[]) value;
                for (int j = 0; j < values.length; j++) {
                    if (values[j] != null) {
                        list.addElement(new KeyValuePair(name, values[j]));
                    }
                }
            } else if (value != null) {
                list.addElement(new KeyValuePair(name, value.toString()));
            }
        }
        if (list.isEmpty()) {
            return null;
        }
        KeyValuePair[] result = new KeyValuePair[list.size()];
        list.copyInto(result);
        return result;
    }

    /**
     * uri with the pairs appended as its query.
     */
    public final String withQuery(String uri, KeyValuePair[] queryParams) {
        StringBuilder sb = new StringBuilder(uri);
        if (queryParams != null) {
            for (int i = 0; i < queryParams.length; i++) {
                sb.append(i == 0 && uri.indexOf('?') < 0 ? '?' : '&');
                sb.append(encode(queryParams[i].getKey())).append('=').append(encode(queryParams[i].getValue()));
            }
        }
        return sb.toString();
    }

    /**
     * Headers given as "Name: value" lines, with the named headers after them.
     */
    public static KeyValuePair[] headers(String[] lines, Object... namesAndValues) {
        Vector list = new Vector();
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                int colon = lines[i] != null ? lines[i].indexOf(':') : -1;
                if (colon > 0) {
                    list.addElement(new KeyValuePair(lines[i].substring(0, colon).trim(),
                            lines[i].substring(colon + 1).trim()));
                }
            }
        }
        KeyValuePair[] named = pairs(namesAndValues);
        if (named != null) {
            for (int i = 0; i < named.length; i++) {
                list.addElement(named[i]);
            }
        }
        if (list.isEmpty()) {
            return null;
        }
        KeyValuePair[] result = new KeyValuePair[list.size()];
        list.copyInto(result);
        return result;
    }

    /**
     * The Authorization value of a request signed with the client's key and secret: HMAC-SHA256
     * over method, URI and query pairs. Null when the client has no key or secret.
     */
    public final String buildAuthorization(String method, String uri, KeyValuePair[] queryParams, String authKey,
                                           String authSecret) {
        if (authKey == null || authSecret == null) {
            return null;
        }
        StringBuilder base = new StringBuilder(method).append('&').append(encode(uri));
        if (queryParams != null) {
            for (int i = 0; i < queryParams.length; i++) {
                base.append('&').append(encode(queryParams[i].getKey())).append('=')
                        .append(encode(queryParams[i].getValue()));
            }
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(authSecret.getBytes("UTF-8"), "HmacSHA256"));
            return "HMAC key=\"" + authKey + "\" signature=\""
                    + Hex.encode(mac.doFinal(base.toString().getBytes("UTF-8")), false) + "\"";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
