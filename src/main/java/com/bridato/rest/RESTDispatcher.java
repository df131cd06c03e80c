/*
 * Turns REST calls into deferred HTTP operations and turns their responses into RESTResponse
 * objects. Each request method returns a RESTOperation that does nothing until run(); run builds
 * the HttpOperation through the shared HttpManager and hands it a RESTHttpCallback. That callback
 * passes the HttpResponse to handleResponse. From the method, the length headers, the expected
 * type and the allowed prefixes, handleResponse deserializes an XML body into an LCCObject with
 * the shared serializer, exposes the raw stream, or fails. A response whose object is of
 * failureType, or whose status is 400 or above, becomes a RESTException delivered to onError.
 */
package com.bridato.rest;

import com.bridato.lcc.LCCObject;
import com.bridato.lcc.platform.HttpCallback;
import com.bridato.lcc.platform.HttpManager;
import com.bridato.lcc.platform.HttpOperation;
import com.bridato.lcc.platform.HttpResponse;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.lcc.platform.Log;
import com.bridato.serialization.DataModelSerializer;
import com.bridato.serialization.LCCObjectInputStream;
import com.bridato.serialization.PropertyInfo;

import java.io.InputStream;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RESTDispatcher {
    /**
     * Media-type prefixes that handleResponse may deserialize as XML; any other expected type gets
     * the raw stream. Must be non-null, since isAllowedPrefix reads its length.
     */
    private String[] contentTypePrefixes;
    /**
     * Namespace handed both to the serializer when reading responses and to LCCObjectInputStream
     * when writing request bodies.
     */
    String namespace;
    HttpManager httpManager;
    public DataModelSerializer serializer;
    XmlPullParserFactory parserFactory;
    private Log log;
    /**
     * When non-null, a deserialized response object of this class turns even a 2xx response into a
     * RESTException.
     */
    private Class failureType;

    public RESTDispatcher(HttpManager httpManager,
                          LCCObject[] entities,
                          Class failureType,
                          XmlPullParserFactory parserFactory,
                          String[] contentTypePrefixes,
                          String namespace,
                          Log log) {
        this.failureType = failureType;
        // The serializer is built from the known entities and shared by request serialization and
        // response parsing.
        this.serializer = new DataModelSerializer(entities, log);
        this.httpManager = httpManager;
        this.parserFactory = parserFactory;
        this.contentTypePrefixes = contentTypePrefixes;
        this.namespace = namespace;
        this.log = log;
    }

    /**
     * Base of every operation returned here: it defers building the HTTP request to run(), so
     * creating an operation sends nothing.
     */
    abstract class RESTOperationImpl implements RESTOperation {
        protected RESTOperationImpl(RESTCallback callback) {
            this.callback = callback;
        }

        /**
         * Cancels only the HttpOperation created by run; before run, or if createOperation threw,
         * there is nothing to cancel and the call does nothing.
         */
        @Override
        public final void cancel() {
            if (this.operation != null) {
                this.operation.cancel();
            }
        }

        @Override
        public void run() {
            // Any Throwable from building or running the request, including serialization errors,
            // goes to the callback's onError instead of out of run.
            try {
                // Stored before running, so a later cancel reaches the request while it is in
                // progress.
                this.operation = createOperation();
                this.operation.run();
            } catch (Throwable t) {
                this.callback.onError(t);
            }
        }

        /**
         * Subclasses build the HttpOperation here, passing a RESTHttpCallback so the response is
         * checked by handleResponse.
         */
        protected abstract HttpOperation createOperation() throws Throwable;

        private HttpOperation operation;
        /**
         * Package-visible so that subclasses whose constructors pass null, such as
         * PutObjectOperation, can set it afterwards.
         */
        com.bridato.rest.RESTCallback callback;
    }

    /**
     * Form-style POST: params, url and headers go straight to HttpManager.post, and the response
     * is handled as a POST.
     */
    public final RESTOperation post(final boolean secure,
                                    final KeyValuePair[] params,
                                    final String url,
                                    final KeyValuePair[] headers,
                                    final String expectedType,
                                    final String encoding,
                                    final Object asyncData,
                                    final RESTCallback callback) {
        return new RESTOperationImpl(callback) {
            @Override
            public final HttpOperation createOperation() throws Throwable {
                return RESTDispatcher.this.httpManager.post(secure, params, url, headers, expectedType,
                        encoding, asyncData,
                        RESTDispatcher.this.new RESTHttpCallback(callback, expectedType, "POST"));
            }
        };
    }

    /**
     * POST of a stream body of the given length; when url is null, expectedType is passed in the
     * url's place.
     */
    public final RESTOperation postStream(final boolean secure,
                                          final InputStream is,
                                          final int contentLength,
                                          final String url,
                                          final KeyValuePair[] headers,
                                          final String contentType,
                                          final KeyValuePair[] params,
                                          final String expectedType,
                                          final String encoding,
                                          final Object asyncData,
                                          final RESTCallback callback) {
        return new RESTOperationImpl(callback) {
            @Override
            public final HttpOperation createOperation() throws Throwable {
                return RESTDispatcher.this.httpManager.post(secure, is, contentLength, url != null ? url : expectedType,
                        headers, contentType, params, expectedType,
                        encoding, asyncData,
                        RESTDispatcher.this.new RESTHttpCallback(callback, expectedType, "POST"));
            }
        };
    }

    /**
     * POST of a byte array with mimeType as its content type; as in postStream, a null url is
     * replaced by expectedType.
     */
    public final RESTOperation postBytes(final boolean secure,
                                         final byte[] bytes,
                                         final String url,
                                         final KeyValuePair[] headers,
                                         final String mimeType,
                                         final KeyValuePair[] params,
                                         final String expectedType,
                                         final String encoding,
                                         final Object asyncData,
                                         final RESTCallback callback) {
        return new RESTOperationImpl(callback) {
            @Override
            public final HttpOperation createOperation() throws Throwable {
                return RESTDispatcher.this.httpManager.post(secure, bytes, url != null ? url : expectedType, headers,
                        mimeType, params, expectedType, encoding, asyncData,
                        RESTDispatcher.this.new RESTHttpCallback(callback, expectedType, "POST"));
            }
        };
    }

    /**
     * Serializes objectToPost with the shared serializer and namespace when the operation runs,
     * not when this method is called, so changes made to the object before run are included.
     */
    public final RESTOperation postObject(final boolean secure,
                                          final LCCObject objectToPost,
                                          final KeyValuePair[] params,
                                          final String url,
                                          final KeyValuePair[] headers,
                                          final String expectedType,
                                          final String encoding,
                                          final Object asyncData,
                                          final RESTCallback callback) {
        return new RESTOperationImpl(callback) {
            @Override
            public final HttpOperation createOperation() throws Throwable {
                LCCObjectInputStream is = new LCCObjectInputStream(parserFactory, serializer, namespace, objectToPost);
                byte[] bytes = is.toByteArray();
                return RESTDispatcher.this.httpManager.post(secure, bytes, expectedType, params, url,
                        headers, expectedType, encoding, asyncData,
                        RESTDispatcher.this.new RESTHttpCallback(callback, expectedType, "POST"));
            }
        };
    }

    /**
     * GET with query params; the response is parsed as for any other method.
     */
    public final RESTOperation get(final boolean secure,
                                   final KeyValuePair[] params,
                                   final String url,
                                   final KeyValuePair[] headers,
                                   final String expectedType,
                                   final String encoding,
                                   final Object asyncData,
                                   final RESTCallback callback) {
        return new RESTOperationImpl(callback) {
            @Override
            public final HttpOperation createOperation() throws Throwable {
                return RESTDispatcher.this.httpManager.get(secure, params, url, headers, expectedType,
                        encoding, asyncData,
                        RESTDispatcher.this.new RESTHttpCallback(callback, expectedType, "GET"));
            }
        };
    }

    /**
     * PUT carrying params rather than a byte or stream body; it mirrors post.
     */
    public final RESTOperation put(final boolean secure,
                                   final KeyValuePair[] params,
                                   final String url,
                                   final KeyValuePair[] headers,
                                   final String expectedType,
                                   final String encoding,
                                   final Object asyncData,
                                   final RESTCallback callback) {
        return new RESTOperationImpl(callback) {
            @Override
            public final HttpOperation createOperation() throws Throwable {
                return RESTDispatcher.this.httpManager.put(secure, params, url, headers, expectedType,
                        encoding, asyncData,
                        RESTDispatcher.this.new RESTHttpCallback(callback, expectedType, "PUT"));
            }
        };
    }

    /**
     * PUT of a stream body; a null url is replaced by expectedType, as in postStream.
     */
    public final RESTOperation putStream(final boolean secure,
                                         final InputStream is,
                                         final int contentLength,
                                         final String url,
                                         final KeyValuePair[] headers,
                                         final String contentType,
                                         final KeyValuePair[] params,
                                         final String expectedType,
                                         final String encoding,
                                         final Object asyncData,
                                         final RESTCallback callback) {
        return new RESTOperationImpl(callback) {
            @Override
            public final HttpOperation createOperation() throws Throwable {
                return RESTDispatcher.this.httpManager.put(secure, is, contentLength, url != null ? url : expectedType,
                        headers, contentType, params, expectedType,
                        encoding, asyncData,
                        RESTDispatcher.this.new RESTHttpCallback(callback, expectedType, "PUT"));
            }
        };
    }

    /**
     * PUT of a serialized object, through PutObjectOperation. The body goes with expectedType as its
     * media type.
     */
    public final RESTOperation putObject(boolean secure,
                                         LCCObject objectToPut,
                                         KeyValuePair[] params,
                                         String url,
                                         KeyValuePair[] headers,
                                         String expectedType,
                                         String encoding,
                                         Object asyncData,
                                         RESTCallback callback) {
        // Unlike the other methods, this builds a named PutObjectOperation and fills its fields,
        // so serialization still waits for run. That class declares its own callback field, which
        // hides the inherited one: the cast sets the field that run uses for errors, and the next
        // line sets the one given to RESTHttpCallback. Dropping either assignment leaves a null
        // callback on that path.
        PutObjectOperation operation = new PutObjectOperation(this);
        ((RESTOperationImpl) operation).callback = callback;
        operation.callback = callback;
        operation.object = objectToPut;
        operation.secure = secure;
        // PutObjectOperation hands its fields on by position: url in the body type's place (null:
        // expectedType), headers in the parameters' place, contentType in the url's and params in
        // the headers'.
        operation.url = null;
        operation.headers = params;
        operation.contentType = url;
        operation.params = headers;
        operation.expectedType = expectedType;
        operation.encoding = encoding;
        operation.extra = asyncData;
        return operation;
    }

    /**
     * DELETE; a 2xx response to it is never read for a body (see handleResponse).
     */
    public final RESTOperation delete(final boolean secure,
                                      final KeyValuePair[] params,
                                      final String url,
                                      final KeyValuePair[] headers,
                                      final String expectedType,
                                      final String encoding,
                                      final Object asyncData,
                                      final RESTCallback callback) {
        return new RESTOperationImpl(callback) {
            @Override
            public final HttpOperation createOperation() throws Throwable {
                return RESTDispatcher.this.httpManager.delete(secure, params, url, headers, expectedType,
                        encoding, asyncData,
                        RESTDispatcher.this.new RESTHttpCallback(callback, expectedType, "DELETE"));
            }
        };
    }

    /**
     * HEAD request; a body is read only if the response has one, meaning Content-Length is absent
     * or non-zero, or the transfer is chunked.
     */
    public final RESTOperation head(final boolean secure,
                                    final KeyValuePair[] params,
                                    final String url,
                                    final KeyValuePair[] headers,
                                    final String expectedType,
                                    final String encoding,
                                    final Object asyncData,
                                    final RESTCallback callback) {
        return new RESTOperationImpl(callback) {
            @Override
            public final HttpOperation createOperation() throws Throwable {
                return RESTDispatcher.this.httpManager.head(secure, params, url, headers, expectedType,
                        encoding, asyncData,
                        RESTDispatcher.this.new RESTHttpCallback(callback, expectedType, "HEAD"));
            }
        };
    }

    /**
     * Adapts HttpManager's callback to RESTCallback: raw responses are converted by
     * handleResponse, using the expected type and method captured here.
     */
    class RESTHttpCallback implements HttpCallback {
        private RESTCallback callback;
        private String expectedType;
        private String method;

        public RESTHttpCallback(RESTCallback callback, String expectedType, String method) {
            this.callback = callback;
            this.expectedType = expectedType;
            this.method = method;
        }

        @Override
        public final void onResponse(HttpResponse response) {
            try {
                // A RESTException from handleResponse becomes onError; other unchecked exceptions,
                // such as the IllegalArgumentException for a null expectedType, are not caught
                // here and leave onResponse.
                this.callback.onResponse(handleResponse(response, this.expectedType, this.method));
            } catch (RESTException e) {
                this.callback.onError(e);
            }
        }

        @Override
        public final void onError(Throwable t) {
            this.callback.onError(t);
        }
    }

    private boolean isContentType(HttpResponse response, String expectedType) {
        boolean retval = true;

        if (!"*/*".equals(expectedType)) {
            String contentType = findHeader(response.getHeaders(), "Content-Type");
            if ((contentType == null) || (!contentType.startsWith(expectedType))) {
                retval = false;
            }
        }

        return retval;
    }

    /**
     * Builds a RESTResponse from the status and headers, then sets either a deserialized object or
     * the raw stream. Any failure inside the body handling, including a non-numeric
     * Content-Length, is logged and rethrown as a RESTException carrying the partly filled
     * response.
     */
    public final RESTResponse handleResponse(HttpResponse response, String expectedType, String method)
            throws RESTException {
        log.debug("RESTDispatcher", "handleResponse");

        // Checked before the try, so this is thrown as is rather than wrapped.
        if (expectedType == null) {
            throw new IllegalArgumentException("expectedType must not be null");
        }

        RESTResponse restResponse = new RESTResponse(response.getStatusCode(), response.getHeaders());

        try {
            InputStream is = response.getInputStream();
            // With no stream there is no body, and the response goes straight to the status checks
            // below.
            if (is != null) {
                int statusCode = response.getStatusCode();
                boolean bodyExpected = true;

                // A successful response to a DELETE does not contain any body
                if ("DELETE".equalsIgnoreCase(method) &&
                        (statusCode >= 200 && statusCode < 300)) {
                    // For example, a DELETE answered 204 or 200 leaves both object and stream
                    // unset, while a DELETE answered 404 still has its body read.
                    bodyExpected = false ;
                }

                if(bodyExpected) {
                    String contentLength = findHeader(response.getHeaders(), "Content-Length");
                    // A missing Content-Length counts as possibly non-zero, and "0" means no body
                    // unless the transfer is chunked. Integer.parseInt throws on a malformed
                    // value, which the catch below wraps.
                    boolean contentLengthNonzero = (contentLength == null ||
                            Integer.parseInt(contentLength) != 0);

                    String transferEncoding = findHeader(response.getHeaders(), "Transfer-Encoding");
                    // Only an exact "chunked" value, in any case, counts; a list such as "gzip,
                    // chunked" does not.
                    boolean transferEncodingChunked = (transferEncoding != null &&
                            "chunked".equalsIgnoreCase(transferEncoding));

                    // If a body may be present, try to get a data model object.
                    // This can fail if the content type is not in the list of allowed
                    // prefixes, in which case we deliver a raw InputStream.
                    if (contentLengthNonzero || transferEncodingChunked) {
                        // Types outside the allowed prefixes are never parsed. The stream is
                        // attached first, so the caller still gets it, either on the returned
                        // response or inside the RESTException when the content type does not
                        // match.
                        if (isAllowedPrefix(expectedType) == false) {
                            // protect against unexpected 'expectedType'
                            restResponse.setInputStream(is);
                            if (!isContentType(response, expectedType)) {
                                throw new RESTException(restResponse, null);
                            }
                        } else if (parserFactory != null) {
                            // Try to get a DMO back
                            if (isContentType(response, expectedType)) {
                                // Parses with namespace processing on and reads the stream as
                                // UTF-8 whatever the response charset. It moves to the first start
                                // tag so the serializer sees the root element's name and
                                // namespace.
                                XmlPullParser parser = parserFactory.newPullParser();
                                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                                parser.setInput(is, "UTF-8");
                                parser.nextTag();

                                PropertyInfo info = new PropertyInfo();
                                // The root element's namespace and name select what is
                                // deserialized, and the dispatcher's namespace is passed as well.
                                // The result is cast to LCCObject, so any other type raises a
                                // ClassCastException, which is wrapped below.
                                restResponse.setObject((LCCObject) serializer.deserialize(
                                        parser, null,
                                        parser.getNamespace(),
                                        parser.getName(),
                                        namespace));

                                // Drains and logs any bytes left after the root element, one log
                                // line per byte, so the stream ends fully read.
                                int b = is.read();
                                while (b != -1) {
                                    log.info("RESTDispatcher", "Extra byte read: " + b);
                                    b = is.read();
                                }
                            } else {
                                // We get here if we know what to do with
                                // the content type but it is not the type we expected.
                                log.warn("RESTDispatcher", "Unexpected mime type");
                                // An allowed type with the wrong Content-Type is an error, and on
                                // this path the stream is not attached to the response.
                                throw new RESTException(restResponse, null);
                            }
                        } else {
                            // Without a parser factory, allowed types fall back to the raw stream,
                            // with no Content-Type check.
                            restResponse.setInputStream(is);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            log.error("RESTDispatcher", e.getMessage(), e);
            // RESTExceptions thrown above pass through unchanged, so they are not wrapped twice.
            if (e instanceof RESTException) {
                throw (RESTException)e;
            } else {
                throw new RESTException(restResponse, e);
            }
        }

        // The failure checks run after the body is handled, so the exception carries the parsed
        // object or stream. failureType is tested first: an object of that class fails even with
        // status 200, and a status of 400 or more fails even when parsing succeeded.
        if (this.failureType != null && this.failureType.isInstance(restResponse.getObject())) {
            throw new RESTException(restResponse, null);
        } else if (restResponse.getStatusCode() >= 400) {
            throw new RESTException(restResponse, null);
        } else {
            return restResponse;
        }
    }

    /**
     * True when expectedType starts with any listed prefix; for example, the prefix "application/"
     * accepts "application/xml". An empty array allows nothing.
     */
    private boolean isAllowedPrefix(String expectedType) {
        boolean retval = false;

        for (int i = 0; i < contentTypePrefixes.length; i++) {
            if (expectedType.startsWith(contentTypePrefixes[i])) {
                retval = true;
                break;
            }
        }

        return retval;
    }

    /**
     * Header names compare case-insensitively; with several matches the last one's value wins, and
     * null means there was none. For "Content-Type: a" followed by "content-type: b", it returns
     * b.
     */
    private String findHeader(KeyValuePair[] headers, String name) {
        String retval = null;

        Vector matchingHeaders = new Vector();
        for (int i = 0; i < headers.length; i++) {
            if (headers[i].getKey().equalsIgnoreCase(name)) {
                matchingHeaders.addElement(headers[i]);
            }
        }

        // In case of duplicate headers, return the last one
        if (!matchingHeaders.isEmpty()) {
            retval = ((KeyValuePair)matchingHeaders.elementAt(
                    matchingHeaders.size() - 1)).getValue();
        }

        return retval;
    }
}
