package com.torsavio.android.wsg;

import com.torsavio.android.DeviceProperties;
import com.torsavio.syncml.sdk.transport.NabRequest;

import java.util.Hashtable;
import java.util.Map;

/**
 * One request to the WSG server: its method, full URL, headers and XML body. The inherited server
 * URL is the server's base address (Host and X-F1-Loc are taken from it).
 */
public class WsgRequest extends NabRequest {

    private String url;

    private String requestType;

    private String body;

    private final Hashtable<String, String> headers = new Hashtable<>();

    public final String getUrl() {
        return url;
    }

    public final String getRequestType() {
        return requestType;
    }

    public final String getBody() {
        return body;
    }

    public final Hashtable<String, String> getHeaders() {
        return headers;
    }

    /**
     * Builds a request. A task's builder starts with the server URL and the device headers, then
     * the task sets method, URL, its own headers and body. build() hands out a copy, so the builder
     * may be reused.
     */
    public static class Builder {

        private String serverUrl;

        private String url;

        private String requestType = "GET";

        private final StringBuilder body = new StringBuilder();

        private final Hashtable<String, String> headers = new Hashtable<>();

        public final Builder setServerUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        /**
         * The device's Authorization (Basic, from the account's token) and its model, software
         * version and platform.
         */
        public final Builder addDeviceHeaders(DeviceProperties deviceProperties, String authorization) {
            headers.put("Authorization", "Basic " + authorization);
            putIfSet("X-SNCR-Client-Model-Mapping", deviceProperties.getDeviceModel());
            putIfSet("X-SNCR-Client-Version", deviceProperties.getSoftwareVersion());
            putIfSet("X-SNCR-Client-Platform", DeviceProperties.getDeviceType());
            return this;
        }

        public final Builder setRequestType(String requestType) {
            this.requestType = requestType;
            return this;
        }

        public final Builder setMethod(String method) {
            return setRequestType(method);
        }

        public final Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        /**
         * Adds the headers; a null value leaves the header out.
         */
        public final Builder addHeaders(Map<String, String> newHeaders) {
            for (Map.Entry<String, String> header : newHeaders.entrySet()) {
                putIfSet(header.getKey(), header.getValue());
            }
            return this;
        }

        public final Builder addHeader(String name, String value) {
            putIfSet(name, value);
            return this;
        }

        public final Builder setBody(String text) {
            body.setLength(0);
            body.append(text);
            return this;
        }

        public final Builder appendBody(String text) {
            body.append(text);
            return this;
        }

        public final WsgRequest build() {
            WsgRequest request = new WsgRequest();
            request.setUrl(serverUrl);
            request.setContentType("application/xml");
            request.url = url;
            request.requestType = requestType;
            request.body = body.toString();
            request.headers.putAll(headers);
            return request;
        }

        private void putIfSet(String name, String value) {
            if (value != null) {
                headers.put(name, value);
            }
        }
    }
}
