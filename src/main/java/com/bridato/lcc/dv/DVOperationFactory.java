package com.bridato.lcc.dv;

import com.bridato.http.Hex;
import com.bridato.http.HttpUtils;
import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCObject;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.dv.model.DVObject;
import com.bridato.lcc.dv.model.Errors;
import com.bridato.lcc.dv.model.Files;
import com.bridato.lcc.dv.repository.Sysattr;
import com.bridato.lcc.dv.user.useruid.Repository;
import com.bridato.lcc.dv.user.useruid.repository.repository.Changes;
import com.bridato.lcc.dv.user.useruid.repository.repository.Fullsync;
import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.FileInputStream;
import com.bridato.lcc.platform.HttpManager;
import com.bridato.lcc.platform.Log;
import com.bridato.lcc.platform.MessageDigest;
import com.bridato.lcc.platform.Platform;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTException;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResponse;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Builds LCCOperation objects for the DV REST API. Every operation shares the dispatcher,
 * HttpUtils, auth token and client id held by this factory.
 */
public class DVOperationFactory {
    Platform p;
    private Configuration c;
    private Log log;
    private final String contentType;

    private XmlPullParserFactory xmlParserFactory;
    RESTDispatcher dispatcher;
    HttpUtils httpUtils;
    String authToken;
    String clientId;

    /**
     * Construct a new DVOperationFactory for creating DV operations.
     * @param p the Platform to use.
     * @param c the Configuration to use for configuration.
     */
    public DVOperationFactory(Platform p, Configuration c, String defaultServer,
                              String productHeader, String productVersion) {
        this.p = p;
        this.c = c;
        log = p.getLog();
        // The same media type is given to the dispatcher and returned by getContentType() for
        // every request, so changing it here changes both.
        contentType = "application/vnd.bridato.dv-1.14+xml";

        log.debug("DVOperationFactory", "DVOperationFactory constructor");

        // A parser factory is required. Failure is rethrown unchecked, so construction fails
        // rather than leaving the field null; only the message is kept, not the cause.
        try {
            xmlParserFactory = p.newXmlPullParserFactory("xml");
        }
        catch (XmlPullParserException xppe) {
            throw new RuntimeException(xppe.getMessage());
        }

        HttpManager httpManager = p.getHttpManager();
        // This is the same object as the field. Namespace awareness is set before the dispatcher
        // receives the factory along with the namespace URI below.
        XmlPullParserFactory xmlParserFactory = this.xmlParserFactory;
        xmlParserFactory.setNamespaceAware(true);
        LCCObject[] root = { new DVObject() };

        dispatcher = new RESTDispatcher(httpManager, root, new Errors().getClass(),
                xmlParserFactory, new String[] {contentType}, "http://dv.bridato.com/ns/1.0", log);
        httpUtils = new HttpUtils(p);

        // Both start unset. Operations read them in buildOperation(), which runs inside run(), so
        // a setter called after an operation is created but before run() still takes effect.
        authToken = null;
        clientId = null;
    }

    public final void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public final void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public final String getAuthToken() {
        return authToken;
    }

    public final String getClientId() {
        return clientId;
    }

    protected final String getContentType() {
        return contentType;
    }

    /**
     * Generate an LCCOperation to get the user repository.
     * @param callback callback for response
     * @return LCCOperation which you call run() on to start
     */
    public final LCCOperation getUserRepository(final Object body, final LCCCallback callback) {
        // Issues a GET on the user Repository resource. The server, client id and token are read
        // when run() is called.
        return new DVLCCOperation(callback) {
            public final RESTOperation buildOperation() throws Throwable {
                Repository op = new Repository(dispatcher, httpUtils,
                        getDefaultServer(), null, null, clientId);
                return op.get(false, null, new DVRESTCallback(callback),
                        authToken, null, getContentType());
            }
        };
    }

    /**
     * Generate an LCCOperation to download a file.
     * @param callback callback for response
     * @return LCCOperation which you call run() on to start
     */
    public final LCCOperation downloadFile(final String uid, final String[] extraHeaders,
                                           final String fields, final Boolean etag, final Object body,
                                           final LCCCallback callback) {
        return new DVLCCOperation(callback) {
            public final RESTOperation buildOperation() throws Throwable {
                com.bridato.lcc.dv.user.useruid.repository.repository.File op =
                        new com.bridato.lcc.dv.user.useruid.repository.repository.File(dispatcher,
                                httpUtils, getDefaultServer(), null, null, uid, clientId);
                // A single File result is wrapped in a Files container under the key "file", so
                // the caller gets a container for that case; any other result passes through
                // unchanged. A null etag is sent as null, otherwise as "true" or "false".
                return op.get(true, body, new DVRESTCallback(callback) {
                            @Override
                            public final void onResponse(RESTResponse rr) {
                                if (rr.getResult() instanceof com.bridato.lcc.dv.model.File) {
                                    Files containerResponse = new Files();
                                    containerResponse.add("file", rr.getResult());
                                    LCCResponse lr = new LCCResponse(rr.getStatusCode(), rr.getHeaders(),
                                            containerResponse, null);
                                    callback.onResponse(lr);
                                } else {
                                    callback.onResponse(new LCCResponse(rr));
                                }
                            }
                        }, authToken, extraHeaders,
                        etag == null ? null : String.valueOf(etag),
                        null, null, getContentType());
            }
        };
    }

    /**
     * Generate an LCCOperation to upload one or more files.
     * @param files Files object to upload
     * @param syncMode the sync mode to set for the file upload
     * @param callback callback for response
     * @return LCCOperation which you call run() on to start
     */
    public final LCCOperation uploadFiles(final String uid, final Files files, final String nextGenerationSync,
                                          final String syncMode, final String callback2, final Object requestBody,
                                          final LCCCallback callback) {
        return new DVLCCOperation(callback) {
            public final RESTOperation buildOperation() throws Throwable {
                com.bridato.lcc.dv.user.useruid.repository.repository.File op =
                        new com.bridato.lcc.dv.user.useruid.repository.repository.File(dispatcher,
                                httpUtils, getDefaultServer(), null, null, uid, clientId);
                // Posts the Files object to the repository identified by uid, with syncMode as the
                // sync mode.
                return op.post(false, null, new DVRESTCallback(callback), authToken, files,
                        null, null, syncMode, null, getContentType());
            }
        };
    }

    /**
     * Get the changes for this user.
     * @param uid string to represent repository object
     * @param gen the gen to send
     * @param callback callback for response
     * @return LCCOperation which you call run() on to start
     */
    public final LCCOperation getChanges(final String uid, final String gen, final Object body,
                                         final LCCCallback callback) {
        return new DVLCCOperation(callback) {
            protected final RESTOperation buildOperation() throws Throwable {
                // The gen value is passed straight through as a string; null is passed as null.
                Changes op = new Changes(dispatcher, httpUtils, getDefaultServer(), null, null,
                        uid, clientId);
                return op.get(false, null, new DVRESTCallback(callback), authToken, gen,  null,
                        null, getContentType());
            }
        };
    }

    /**
     * Perform a full sync for this user.
     * @param uid string to represent repository object
     * @param callback callback for response
     * @return LCCOperation which you call run() on to start
     */
    public final LCCOperation fullSync(final String uid, final Object body,
                                         final LCCCallback callback) {
        return new DVLCCOperation(callback) {
            protected final RESTOperation buildOperation() throws Throwable {
                Fullsync op = new Fullsync(dispatcher, httpUtils, getDefaultServer(), null, null,
                        uid, clientId);
                return op.get(false, null, new DVRESTCallback(callback), authToken, null,
                        getContentType());
            }
        };
    }

    /**
     * Generate an LCCOperation to get the system attributes.
     * @param callback callback for response
     * @return LCCOperation which you call run() on to start
     */
    public final LCCOperation getSysAttributes(final String includeMetaData, final String inlineCountType,
                                               final String[] selectSysattr, final boolean useContentRange,
                                               final Object body, final LCCCallback callback) {
        return new DVLCCOperation(callback) {
            @Override
            public final RESTOperation buildOperation() throws Throwable {
                Sysattr op = new Sysattr(dispatcher, httpUtils, getDefaultServer(), null, null,
                        clientId);
                // The flag after selectSysattr is sent as useContentRange.
                return op.get(false, null, new DVRESTCallback(callback),
                        authToken, includeMetaData, inlineCountType, selectSysattr,
                        String.valueOf(useContentRange), getContentType());
            }
        };
    }

    /**
     * Returns the SHA-256 digest of the given file as a hex string.
     */
    static String sha256Hex(Platform p, String fileName) throws IOException {
        FileInputStream fis = null;
        try {
            fis = p.getFileStreamFactory().openInputStream(fileName);
            byte[] buffer = new byte[8 * 1024];
            int read;
            MessageDigest digest = p.getMessageDigest("SHA-256");
            while ((read = fis.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            fis.close();
            byte[] hashBytes = digest.digest();
            return Hex.encode(hashBytes, false);
        } catch (IOException e) {
            throw e;
        } finally {
            // Closes the stream when an exception is thrown before the close in the try block.
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * Read from configuration on every call, so each operation uses the server configured at the
     * moment it runs.
     */
    final String getDefaultServer() {
        return c.getString("defaultServer");
    }

    /**
     * Building is deferred to run(). Any Throwable from building or starting the request goes to
     * callback.onError, not to the caller of run(). These errors are passed on without
     * ThrowableMapper, unlike errors routed through DVRESTCallback.
     */
    abstract class DVLCCOperation implements LCCOperation {
        RESTOperation operation;
        LCCCallback callback;

        public DVLCCOperation(LCCCallback c) {
            callback = c;
        }

        public void run() {
            try {
                operation = buildOperation();
                operation.run();
            } catch (Throwable e) {
                callback.onError(e);
            }
        }

        /**
         * Function for building operation. Put any code that might throw an exception here so
         * it can be caught and passed to the callback.
         */
        protected abstract RESTOperation buildOperation() throws Throwable;
    }

    /**
     * Adapts REST results to an LCCCallback. Responses are wrapped in LCCResponse, and errors are
     * passed through ThrowableMapper.
     */
    class DVRESTCallback implements RESTCallback {
        protected LCCCallback callback;

        public DVRESTCallback(LCCCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onResponse(RESTResponse rr) {
            callback.onResponse(new LCCResponse(rr));
        }

        @Override
        public void onError(Throwable e) {
            callback.onError(ThrowableMapper.map(e));
        }
    }
    
    // Treats a RESTException carrying a 2xx status as a successful response.
    class DVRESTDeleteCallback extends DVRESTCallback {

        public DVRESTDeleteCallback(LCCCallback callback) {
            super(callback);
        }

        @Override
        public final void onError(Throwable e) {
            // The range is 200 to 299 inclusive. For example, a 204 becomes a response built from
            // the exception, while a 404 stays an error.
            if ((e instanceof RESTException &&
                    ((RESTException) e).getStatusCode() >= 200 &&
                    ((RESTException) e).getStatusCode() < 300)) {
                callback.onResponse(new LCCResponse((RESTException) e));
            } else {
                callback.onError(ThrowableMapper.map(e));
            }
        }
    }
}
