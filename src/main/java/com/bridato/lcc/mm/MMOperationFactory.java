/*
 * Builds deferred LCC operations against a message store REST service and delivers their results
 * through LCCCallback. Each public get, purge or import method returns an MMLCCOperation whose
 * run() builds the REST call from the shared dispatcher, httpUtils, default server, auth token and
 * user id, then runs it. Successful bodies are read with readStream, parsed into model objects by
 * MMJSONConvertor and wrapped in LCCResponse. Failures pass through MMRESTCallback.onError, which
 * decodes error bodies of the message media type. setAuthToken and setUserUid must be called
 * before run(), since both fields start as null and are read only when a request is built.
 */
package com.bridato.lcc.mm;

import com.bridato.http.HttpUtils;
import com.bridato.http.UriBuilder;
import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCObject;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.mm.model.Errors;
import com.bridato.lcc.mm.model.MMObject;
import com.bridato.lcc.mm.model.Messages;
import com.bridato.lcc.mm.user.useruid.messages.Counts;
import com.bridato.lcc.mm.user.useruid.messages.Stats;
import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.DateFormatter;
import com.bridato.lcc.platform.HttpManager;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.lcc.platform.Log;
import com.bridato.lcc.platform.Platform;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTException;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Provides LCCOperation objects for message store operations.
 */
public class MMOperationFactory {
    /**
     * The single entry is the Accept media type for every request, through getMediaType. It is
     * also the prefix that onError matches against the Content-Type of a failed response.
     */
    static private final String[] mediaTypes = { "application/vnd.bridato.message-1.0+json" };
    /**
     * Pattern handed to dateFormatter.format when getMessages turns startDate and endDate into
     * query values.
     */
    static String dateFormatPattern = "yyyy-MM-dd'T'HH:mm:ssZ";

    private Configuration configuration;
    /**
     * Package-private so that GetMessageOperation and PurgeMessagesOperation, in the same package,
     * build their services from the same httpUtils, dispatcher, authToken and userUid.
     */
    HttpUtils httpUtils;
    RESTDispatcher dispatcher;
    /**
     * Operations read this when they run, not when they are created, so a token set between
     * creating an operation and calling run() is the one sent.
     */
    String authToken;
    /**
     * Fills the user segment of every service path and is read at run time, like authToken.
     */
    String userUid;
    private Log log;
    DateFormatter dateFormatter;

    /**
     * Create a new MMOperationFactory object.
     * 
     * @param platform Implementation of LCC platform abstraction layer.
     * @param configuration LCC configuration settings.
     */
    public MMOperationFactory(final Platform platform, final Configuration configuration,
            final String appPackage, final String appVersion) {
        this.configuration = configuration;
        this.log = platform.getLog();
        log.debug("MMOperationFactory", "MMOperationFactory constructor");
        HttpManager httpManager = platform.getHttpManager();

        LCCObject[] interestingClasses = { new MMObject() };
        // Built once and shared by every operation this factory produces, including
        // GetMessageOperation and PurgeMessagesOperation.
        this.dispatcher = new RESTDispatcher(httpManager, interestingClasses, (new Errors()).getClass(),
                null, mediaTypes, "http://mm.example/ns/1.0", log);

        this.httpUtils = new HttpUtils(platform);
        dateFormatter = platform.getDateFormatter();
        // Both start as null; the setters have to be called before any operation is run.
        authToken = null;
        userUid = null;
    }

    /**
     * Set the auth token to be used for server access.
     * 
     * @param token Token to be used to access server and services.
     */
    public final void setAuthToken(String token) {
        authToken = token;
    }

    /**
     * Set the user ID to be used for server access.
     * 
     * @param uid User ID for server access.
     */
    public final void setUserUid(String uid) {
        userUid = uid;
    }

    /**
     * Get the auth token used for access
     * 
     * @return Auth token.
     */
    public final String getAuthToken() {
        return authToken;
    }

    /**
     * mediaTypes has one entry, so index 0 is the only media type this factory requests or
     * recognises in error responses.
     */
    static String getMediaType() {
        return mediaTypes[0];
    }

    /**
     * Return a LCCOperation object for the specified operation.
     * 
     * @param limit Max number of messages to retrieve.
     * @param type Message types to retrieve.
     * @param startDate Earliest time of messages to fetch.
     * @param endDate Latest time of messages to fetch.
     * @param orderBy Ordering of messages.
     * @param callback Callback object to be called when operation is complete.
     * @return Newly-created LCCOperation to fetch messages.
     */
    public final LCCOperation getMessages(
            final Integer limit, final String[] type, final Date startDate, final Date endDate,
            final String orderBy, final Object context, final LCCCallback callback) {
        return new MMLCCOperation(callback) {
            // The anonymous operation captures limit, dates, type, orderBy, context and callback;
            // nothing contacts the server until the caller invokes run().
            @Override
            protected RESTOperation createOperation() throws Throwable {
                com.bridato.lcc.mm.user.useruid.Messages service = new com.bridato.lcc.mm.user.useruid.Messages(
                        dispatcher, httpUtils, getDefaultServer(), null, null, userUid);
                String startDateStr = null;
                String endDateStr = null;
                // A null startDate, endDate or limit sends null for that parameter.
                if (startDate != null) {
                    // Formatting happens at run time, with the platform's dateFormatter and
                    // dateFormatPattern.
                    startDateStr = dateFormatter.format(startDate, MMOperationFactory.dateFormatPattern);
                }
                if (endDate != null) {
                    endDateStr = dateFormatter.format(endDate, MMOperationFactory.dateFormatPattern);
                }
                String sizeStr = null;
                if (limit != null) {
                    // The limit goes out as its decimal text, so 25 becomes "25".
                    sizeStr = limit.toString();
                }

                return service.fetchMessages(false, context,
                        new MMRESTCallback(callback){
                            @Override
                            public final void onResponse(final RESTResponse result) {
                                InputStream inputStream = null;
                                MMObject responseEntity = new com.bridato.lcc.mm.model.Messages();
                                try {
                                    inputStream = result.getInputStream();

                                    // readStream loads the whole body into memory and closes the
                                    // stream itself. The close in finally covers the paths where
                                    // readStream was never reached or threw before closing.
                                    String jsonString = readStream(inputStream);

                                    JSONObject jo = new JSONObject(jsonString);
                                    // The converter is chosen by testing responseEntity against
                                    // Message, Messages, MessagesCounts and MessagesStats in that
                                    // order; the first match wins, and importResultsFromJson is
                                    // the fallback when none match.
                                    MMObject mmObjResult = responseEntity instanceof com.bridato.lcc.mm.model.Message ? MMJSONConvertor.messageFromJson(jo) :
                                        responseEntity instanceof com.bridato.lcc.mm.model.Messages ? MMJSONConvertor.messagesFromJson(jo) :
                                            responseEntity instanceof com.bridato.lcc.mm.model.MessagesCounts ? MMJSONConvertor.messagesCountsFromJson(jo) :
                                                responseEntity instanceof com.bridato.lcc.mm.model.MessagesStats ? MMJSONConvertor.messagesStatsFromJson(jo) :
                                                    MMJSONConvertor.importResultsFromJson(jo);
                                    // The status code and headers of the server's response are
                                    // kept, and only the body is replaced by the parsed object.
                                    RESTResponse converterResult = new RESTResponse(result.getStatusCode(), result.getHeaders(), mmObjResult);
                                    callback.onResponse(new LCCResponse(converterResult));
                                } catch (Throwable t) {
                                    // Errors from reading or parsing reach the caller through
                                    // onError, mapped by ThrowableMapper, rather than escaping to
                                    // the dispatcher.
                                    callback.onError(ThrowableMapper.map(t));
                                } finally {
                                    if (inputStream != null) {
                                        try {
                                            inputStream.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }, authToken, null, type, orderBy, startDateStr, endDateStr, sizeStr, null,
                        getMediaType());
            }
        };
    }

    /**
     * Fetch a set of messages from the server using the given URI.
     */
    public final LCCOperation getMessagesFromUri(
            final String uri, final Object context, final LCCCallback callback) {
        return new MMLCCOperation(callback) {
            // Sends a GET to the caller's URI as given, without a service class, so userUid and
            // the default server play no part. getAuthToken() reads the same authToken field as
            // the other operations.
            @Override
            protected RESTOperation createOperation() throws Throwable {
                return dispatcher.get(false, null, uri, null, getMediaType(), getAuthToken(), context,
                        new  MMRESTCallback(callback){
                            @Override
                            public final void onResponse(final RESTResponse result) {
                                InputStream inputStream = null;
                                // The expected result type is Messages, the same as for
                                // getMessages, so both responses go through the same conversion
                                // chain.
                                MMObject responseEntity = new com.bridato.lcc.mm.model.Messages();
                                try {
                                    inputStream = result.getInputStream();

                                    String jsonString = readStream(inputStream);

                                    JSONObject jo = new JSONObject(jsonString);
                                    MMObject mmObjResult = responseEntity instanceof com.bridato.lcc.mm.model.Message ? MMJSONConvertor.messageFromJson(jo) :
                                        responseEntity instanceof com.bridato.lcc.mm.model.Messages ? MMJSONConvertor.messagesFromJson(jo) :
                                            responseEntity instanceof com.bridato.lcc.mm.model.MessagesCounts ? MMJSONConvertor.messagesCountsFromJson(jo) :
                                                responseEntity instanceof com.bridato.lcc.mm.model.MessagesStats ? MMJSONConvertor.messagesStatsFromJson(jo) :
                                                    MMJSONConvertor.importResultsFromJson(jo);
                                    RESTResponse converterResult = new RESTResponse(result.getStatusCode(), result.getHeaders(), mmObjResult);
                                    callback.onResponse(new LCCResponse(converterResult));
                                } catch (Throwable t) {
                                    callback.onError(ThrowableMapper.map(t));
                                } finally {
                                    if (inputStream != null) {
                                        try {
                                            inputStream.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        });
            }
        };
    }

    /**
     * Return message counts.
     */
    public final LCCOperation getMessageCounts(
            final Object context, final LCCCallback callback) {
        return new MMLCCOperation(callback) {
            @Override
            protected RESTOperation createOperation() throws Throwable {
                // Builds the counts service for the current userUid and default server, both read
                // when run() is called.
                Counts service = new Counts(dispatcher, httpUtils, getDefaultServer(), null, null, userUid);

                return service.fetchCounts(false, null,
                        new MMRESTCallback(callback){
                            @Override
                            public final void onResponse(final RESTResponse result) {
                                InputStream inputStream = null;
                                // A MessagesCounts instance steers the conversion chain below
                                // toward the counts converter.
                                MMObject responseEntity = new com.bridato.lcc.mm.model.MessagesCounts();
                                try {
                                    inputStream = result.getInputStream();

                                    String jsonString = readStream(inputStream);

                                    JSONObject jo = new JSONObject(jsonString);
                                    MMObject mmObjResult = responseEntity instanceof com.bridato.lcc.mm.model.Message ? MMJSONConvertor.messageFromJson(jo) :
                                        responseEntity instanceof com.bridato.lcc.mm.model.Messages ? MMJSONConvertor.messagesFromJson(jo) :
                                            responseEntity instanceof com.bridato.lcc.mm.model.MessagesCounts ? MMJSONConvertor.messagesCountsFromJson(jo) :
                                                responseEntity instanceof com.bridato.lcc.mm.model.MessagesStats ? MMJSONConvertor.messagesStatsFromJson(jo) :
                                                    MMJSONConvertor.importResultsFromJson(jo);
                                    RESTResponse converterResult = new RESTResponse(result.getStatusCode(), result.getHeaders(), mmObjResult);
                                    callback.onResponse(new LCCResponse(converterResult));
                                } catch (Throwable t) {
                                    callback.onError(ThrowableMapper.map(t));
                                } finally {
                                    if (inputStream != null) {
                                        try {
                                            inputStream.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }, authToken, null, getMediaType());
            }
        };
    }

    /**
     * Return message statistics.
     */
    public final LCCOperation getMessagesStats(
            final String interval, final String[] type, final Object context, final LCCCallback callback) {
        return new MMLCCOperation(callback) {
            @Override
            protected RESTOperation createOperation() throws Throwable {
                Stats service = new Stats(dispatcher, httpUtils, getDefaultServer(), null, null, userUid);

                // After authToken, the interval and type filters are passed through unchanged;
                // null values are forwarded as null.
                return service.fetchStats(false, null,
                        new MMRESTCallback(callback){
                            @Override
                            public final void onResponse(final RESTResponse result) {
                                InputStream inputStream = null;
                                // A MessagesStats instance steers the conversion chain below
                                // toward the statistics converter.
                                MMObject responseEntity = new com.bridato.lcc.mm.model.MessagesStats();
                                try {
                                    inputStream = result.getInputStream();

                                    String jsonString = readStream(inputStream);

                                    JSONObject jo = new JSONObject(jsonString);
                                    MMObject mmObjResult = responseEntity instanceof com.bridato.lcc.mm.model.Message ? MMJSONConvertor.messageFromJson(jo) :
                                        responseEntity instanceof com.bridato.lcc.mm.model.Messages ? MMJSONConvertor.messagesFromJson(jo) :
                                            responseEntity instanceof com.bridato.lcc.mm.model.MessagesCounts ? MMJSONConvertor.messagesCountsFromJson(jo) :
                                                responseEntity instanceof com.bridato.lcc.mm.model.MessagesStats ? MMJSONConvertor.messagesStatsFromJson(jo) :
                                                    MMJSONConvertor.importResultsFromJson(jo);
                                    RESTResponse converterResult = new RESTResponse(result.getStatusCode(), result.getHeaders(), mmObjResult);
                                    callback.onResponse(new LCCResponse(converterResult));
                                } catch (Throwable t) {
                                    callback.onError(ThrowableMapper.map(t));
                                } finally {
                                    if (inputStream != null) {
                                        try {
                                            inputStream.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }, authToken, interval, type, null, getMediaType());
            }
        };
    }

    /**
     * Return the messages with the given IDs.
     * 
     * @param messageIds IDs of the messages to return.
     * @param callback Callback to be called when operation is complete.
     * @return Newly-created LCCOperation to fetch the messages.
     */
    public final LCCOperation getMessagesByIds(final String[] messageIds,
            final Object context, final LCCCallback callback) {
        return new MMLCCOperation(callback) {
            @Override
            protected RESTOperation createOperation() throws Throwable {
                com.bridato.lcc.mm.user.useruid.Messages service = new com.bridato.lcc.mm.user.useruid.Messages(
                        dispatcher, httpUtils, getDefaultServer(), null, null, userUid);
                // The plain MMRESTCallback is used, so the LCCResponse holds the REST response as
                // received, with no JSON conversion.
                return service.fetchMessagesByIds(false, context,
                        new MMRESTCallback(callback), authToken, messageIds, getMediaType());
            }
        };
    }

    /**
     * Drop the messages with the given IDs from the server.
     * 
     * @param messageIds IDs of the messages to drop.
     * @param callback Callback to be called when operation is complete.
     * @return Newly-created LCCOperation to purge the messages.
     */
    public final LCCOperation purgeMessages(final String[] messageIds,
            final Object context, final LCCCallback callback) {
        return new MMLCCOperation(callback) {
            @Override
            protected RESTOperation createOperation() throws Throwable {
                com.bridato.lcc.mm.user.useruid.messages.Purge service = new com.bridato.lcc.mm.user.useruid.messages.Purge(
                        dispatcher, httpUtils, getDefaultServer(), null, null, userUid);
                // All ids go in one purge request, and as with getMessagesByIds the response
                // reaches the caller unconverted through the plain MMRESTCallback.
                return service.purge(false, context,
                        new MMRESTCallback(callback), authToken, messageIds, getMediaType());
            }
        };
    }

    /**
     * Import the given messages to the server.
     * 
     * @param messages Messages to import.
     * @param callback Callback to be called when operation is complete.
     * @return Newly-created LCCOperation to import the messages.
     */
    public final LCCOperation importMessages(final Messages messages,
            final Object context, final LCCCallback callback) {
        return new MMLCCOperation(callback) {
            @Override
            protected RESTOperation createOperation() throws Throwable {
                // The messages are serialised to JSON and encoded as UTF-8 before any request is
                // made. A convertor or encoding failure is thrown out of createOperation and
                // reported by run()'s catch.
                final byte[] mmObjectBytes = MMJSONConvertor.messagesToJson(messages).getBytes("UTF-8");
                // The path is the default server, then user/{userUid}, then messages. buildUri
                // later fills {userUid} from vars, so a user id of u1 yields a path ending in
                // user/u1/messages.
                UriBuilder uriBuilder = new UriBuilder(httpUtils);
                uriBuilder.addPathSegment(getDefaultServer());
                uriBuilder.addPathSegment("user/{userUid}");
                uriBuilder.addPathSegment("messages");

                // Use the POST method
                final String httpMethod = "POST";

                Hashtable vars = new Hashtable();

                // Add path elements
                vars.put("userUid", userUid);

                // Nothing is added to params, so the copy loop is skipped and queryParms stays
                // null for both buildAuthorization and postBytes.
                Vector params = new Vector();
                KeyValuePair queryParms[] = null;
                if (params.size() > 0) {
                    queryParms = new KeyValuePair[params.size()];
                    for (int i = 0; i < params.size(); i++) {
                        queryParms[i] = (KeyValuePair) params.elementAt(i);
                    }
                }

                // The path has to be built before the Authorization header, because
                // buildAuthorization takes the method and the path.
                final String servicePath = uriBuilder.buildUri(vars, null);

                Vector headers = new Vector();
                // An Authorization header is added only when buildAuthorization returns a value.
                // With no headers, requestHeaders stays null rather than becoming an empty array.
                String authTokenHeader = httpUtils.buildAuthorization(httpMethod, servicePath, queryParms, null, null);
                if (authTokenHeader != null) {
                    headers.addElement(new KeyValuePair("Authorization", authTokenHeader));
                }

                KeyValuePair requestHeaders[] = null;
                if (headers.size() > 0) {
                    requestHeaders = new KeyValuePair[headers.size()];
                    for (int i = 0; i < headers.size(); i++) {
                        requestHeaders[i] = (KeyValuePair) headers.elementAt(i);
                    }
                }

                // The body is sent with the message media type as its content type, and the same
                // type is requested back through getMediaType().
                return dispatcher.postBytes(
                        false, mmObjectBytes, "application/vnd.bridato.message-1.0+json",
                        queryParms, servicePath, requestHeaders, getMediaType(), authToken, context,
                        new MMRESTCallback(callback){
                            @Override
                            public final void onResponse(final RESTResponse result) {
                                InputStream inputStream = null;
                                // An ImportResults instance sets the expected result of the
                                // import, which the conversion chain maps to a converter.
                                MMObject responseEntity = new com.bridato.lcc.mm.model.ImportResults();
                                try {
                                    inputStream = result.getInputStream();

                                    String jsonString = readStream(inputStream);

                                    JSONObject jo = new JSONObject(jsonString);
                                    MMObject mmObjResult = responseEntity instanceof com.bridato.lcc.mm.model.Message ? MMJSONConvertor.messageFromJson(jo) :
                                        responseEntity instanceof com.bridato.lcc.mm.model.Messages ? MMJSONConvertor.messagesFromJson(jo) :
                                            responseEntity instanceof com.bridato.lcc.mm.model.MessagesCounts ? MMJSONConvertor.messagesCountsFromJson(jo) :
                                                responseEntity instanceof com.bridato.lcc.mm.model.MessagesStats ? MMJSONConvertor.messagesStatsFromJson(jo) :
                                                    MMJSONConvertor.importResultsFromJson(jo);
                                    RESTResponse converterResult = new RESTResponse(result.getStatusCode(), result.getHeaders(), mmObjResult);
                                    callback.onResponse(new LCCResponse(converterResult));
                                } catch (Throwable t) {
                                    callback.onError(ThrowableMapper.map(t));
                                } finally {
                                    if (inputStream != null) {
                                        try {
                                            inputStream.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        });
            }
        };
    }

    /**
     * Callback to convert RESTResponse object to LCCResponse object.
     */
    class MMRESTCallback implements RESTCallback {
        /**
         * Receives either the converted response or the mapped error; subclasses that override
         * onResponse call it directly.
         */
        protected LCCCallback callback;

        public MMRESTCallback(LCCCallback callback) {
            this.callback = callback;
        }

        /**
         * The default path wraps the raw REST response without parsing it. getMessagesByIds,
         * purgeMessages and PurgeMessagesOperation rely on this.
         */
        @Override
        public void onResponse(final RESTResponse result) {
            callback.onResponse(new LCCResponse(result));
        }

        /**
         * Only a RESTException carries headers and a body worth decoding; any other throwable is
         * mapped and forwarded as it is.
         */
        @Override
        public final void onError(final Throwable t) {
            if (t instanceof RESTException) {
                RESTException exception = (RESTException) t;

                InputStream inputStream = exception.getInputStream();
                KeyValuePair[] headers = exception.getHeaders();
                String contentType = null;
                // Header names are compared case-insensitively, and the first Content-Type header
                // found is used.
                for (int i = 0; i < headers.length; i++) {
                    KeyValuePair kvp = headers[i];
                    if (kvp.getKey().equalsIgnoreCase("Content-Type")) {
                        contentType = kvp.getValue();
                        break;
                    }
                }
                // startsWith lets a Content-Type with parameters, such as the media type followed
                // by "; charset=utf-8", still count as a match. Any other type is forwarded as a
                // new RESTException that keeps the status, headers and unread stream, without
                // closing that stream here.
                if (contentType == null || !contentType.startsWith(mediaTypes[0])) {
                    callback.onError(ThrowableMapper.map(new RESTException(
                            exception.getStatusCode(), headers, null, inputStream, null)));
                } else {
                    try {
                        if (inputStream != null) {
                            String s = readStream(inputStream);
                            // A null or empty body leaves nothing to parse, so the original
                            // exception is reported instead.
                            if ((s == null) || s.equals("")) {
                                callback.onError(ThrowableMapper.map(t));
                            } else {
                                JSONObject json = new JSONObject(s);
                                // The parsed error list takes the place of the stream, which is
                                // passed as null because readStream has already consumed and
                                // closed it.
                                callback.onError(ThrowableMapper.map(new RESTException(
                                        exception.getStatusCode(), headers, MMJSONConvertor.errorsFromJson(json), null, null)));
                            }
                        } else {
                            callback.onError(ThrowableMapper.map(t));
                        }
                    } catch (Throwable t2) {
                        // If reading or parsing the error body fails, that failure is reported in
                        // place of the original HTTP error.
                        callback.onError(ThrowableMapper.map(t2));
                    } finally {
                    	if (inputStream != null) {
                    		try {
								inputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
                    	}
                    }
                }
            } else {
                callback.onError(ThrowableMapper.map(t));
            }
        }
    }

    /**
     * Base LCCOperation implementation for the operations of this factory.
     */
    abstract class MMLCCOperation implements LCCOperation {
        /**
         * Set by the constructor, or assigned afterwards by subclasses that pass null to it, as
         * GetMessageOperation and PurgeMessagesOperation do.
         */
        LCCCallback callback;
        /**
         * Holds the REST operation built by the latest run(); it is null until run() is first
         * called.
         */
        RESTOperation operation;

        public MMLCCOperation(LCCCallback callback) {
            this.callback = callback;
        }

        /**
         * Called once per run(), so each run builds a fresh request from the factory's state at
         * that moment.
         */
        protected abstract RESTOperation createOperation() throws Throwable;

        /**
         * Initialize the underlying REST operation object, and then run it.
         */
        @Override
        public void run() {
            try {
                // Building and running share one catch. Errors raised here go to the callback
                // unmapped, unlike the ThrowableMapper path used in the response callbacks.
                operation = createOperation();
                operation.run();
            } catch (Throwable t) {
                callback.onError(t);
            }
        }
    }

    /**
     * Reads the stream to its end as text and returns it; an empty stream gives an empty string.
     * InputStreamReader is created without a charset, so bytes are decoded with the platform
     * default charset.
     */
    static String readStream(InputStream inputStream) throws IOException {
        InputStreamReader reader = new InputStreamReader(inputStream);

        StringBuffer sb = new StringBuffer();
        char inputBuffer[] = new char[2048];
        while (true) {
            // Each read returns up to 2048 chars, or -1 at end of stream. A 5000-char body
            // therefore takes at least three reads before -1 ends the loop.
            int result = reader.read(inputBuffer, 0, inputBuffer.length);

            if (result == -1) {
                break;
            }

            sb.append(inputBuffer, 0, result);
        }

        // The stream is closed before returning, including for an empty body. If a read throws,
        // the method exits without reaching this close.
        inputStream.close();

        return sb.toString();
    }

    /**
     * The "defaultServer" value is looked up in configuration each time an operation builds its
     * request, rather than stored in a field.
     */
    final String getDefaultServer() {
        return configuration.getValue("defaultServer");
    }
}
