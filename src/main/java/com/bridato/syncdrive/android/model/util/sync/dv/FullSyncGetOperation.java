/*
 * Fetches the full-sync command list for one repository resource over HTTP and reports the result
 * through an LCCCallback. The URL combines the server host, user path prefix, current client id,
 * repository base path and resource path. A 200 body goes through XmlFullSyncParser into Commands.
 * Any other status becomes an LCCException whose object is an Errors built from the XML error
 * body, in the shape DvOperationExecutor checks for code 2950. run() returns only after calling
 * the callback once.
 */
package com.bridato.syncdrive.android.model.util.sync.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCException;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.dv.DVOperationFactory;
import com.bridato.lcc.dv.model.Commands;
import com.bridato.lcc.dv.model.Errors;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.transport.OkHttp.Transport;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.transport.http.HttpResponseData;
import com.bridato.syncdrive.android.model.transport.xml.XmlDvErrorsParserFactory;
import com.bridato.syncdrive.android.model.transport.xml.XmlFullSyncParser;
import com.bridato.syncdrive.android.model.util.Converter;
import com.minonia.android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Fetches the fullsync commands of one repository resource. Every failure, including parse errors
 * and OutOfMemoryError, goes to the callback's onError.
 */
public class FullSyncGetOperation implements LCCOperation {
    private final String resourcePath;
    private final ApiConfigManager apiConfigManager;
    private final DVOperationFactory operationFactory;
    private final Transport transport;
    private final Log log;
    private final Converter converter;
    private final LCCCallback callback;
    private final XmlFullSyncParser.ProcessCommandsCallback commandsCallback;
    /**
     * Passed unchanged to XmlFullSyncParser together with commandsCallback.
     */
    private final int maxCommands;
    private final XmlDvErrorsParserFactory errorsParserFactory;

    public FullSyncGetOperation(Log log, Converter converter,
            DVOperationFactory operationFactory, ApiConfigManager apiConfigManager,
            XmlDvErrorsParserFactory errorsParserFactory, String resourcePath, LCCCallback callback,
            int maxCommands, XmlFullSyncParser.ProcessCommandsCallback commandsCallback, Transport transport) {
        this.log = log;
        this.converter = converter;
        this.operationFactory = operationFactory;
        this.apiConfigManager = apiConfigManager;
        this.errorsParserFactory = errorsParserFactory;
        this.resourcePath = resourcePath;
        this.callback = callback;
        this.maxCommands = maxCommands;
        this.commandsCallback = commandsCallback;
        this.transport = transport;
    }

    @Override
    public void run() {
        // The client id is read from the shared DVOperationFactory at run time, so it is the one
        // set by the caller's credential update just before run.
        final String fullUrl = apiConfigManager.getServerHost()
                + apiConfigManager.getUserPathPrefix()
                + operationFactory.getClientId()
                + apiConfigManager.getRepositoryBasePath()
                + resourcePath
                + "/fullsync";
        final HttpRequestData requestData = new HttpRequestData(converter, fullUrl);
        // The Accept entry asks for the v1.1.1 content type from ApiConfigManager.
        requestData.addElement(apiConfigManager.getAcceptHeader(),
                apiConfigManager.getContentTypeV111());

        try {
            final HttpResponseData responseData = transport.get(requestData);
            final KeyValuePair[] headers = toKeyValuePairs(responseData);
            // Headers are converted before the status check so both the error and the response
            // carry them.
            if (responseData.getStatusCode() != HttpURLConnection.HTTP_OK) {
                // If the error body itself fails to parse, buildErrors throws and the catch below
                // reports that parse exception instead of an LCCException.
                callback.onError(new LCCException(responseData.getStatusCode(), headers,
                        buildErrors(responseData), null, null));
            } else {
                final InputStream body = responseData.getContent();
                // Parsing happens inside the try, so a malformed body or running out of memory is
                // also reported through onError.
                final Commands commands = new XmlFullSyncParser(converter, log, body, maxCommands,
                        commandsCallback).parseCommands();
                callback.onResponse(new LCCResponse(responseData.getStatusCode(), headers, commands, null));
            }
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is caught separately only to log a specific message; it is still
            // passed to onError, not rethrown.
            e.printStackTrace();
            log.verboseWithThrowable("FullSyncGetOperation", "/fullsync OutOfMemoryError", e);
            callback.onError(e);
        } catch (Throwable t) {
            // Catching Throwable guarantees run() never throws, so the executor always sees the
            // outcome through the callback.
            t.printStackTrace();
            log.verboseWithThrowable("FullSyncGetOperation", "/fullsync generic error", t);
            callback.onError(t);
        }
    }

    /**
     * Parses the error body into an id-to-message map and adds one Error per entry under the name
     * "error". Map order decides which error comes first.
     */
    private Errors buildErrors(HttpResponseData responseData)
            throws IOException, XmlPullParserException {
        final Map<String, String> errorsIdMessages = errorsParserFactory.create(
                responseData.getContent()).parseErrors();
        final Errors errors = new Errors();
        for (String id : errorsIdMessages.keySet()) {
            final com.bridato.lcc.dv.model.Error error = new com.bridato.lcc.dv.model.Error();
            // The string id becomes the numeric code that DvOperationExecutor compares against
            // 2950.
            error.setCode(Converter.parseIntValue(id));
            error.setMessage(errorsIdMessages.get(id));
            errors.add("error", error);
        }
        return errors;
    }

    /**
     * Keeps only the first value of each header name, so repeated headers collapse to one
     * KeyValuePair.
     */
    private KeyValuePair[] toKeyValuePairs(HttpResponseData responseData) {
        final Map<String, List<String>> temp = responseData.getHeaders();
        final KeyValuePair[] headers = new KeyValuePair[temp.size()];

        int currentIndex = 0;
        for (Map.Entry<String, List<String>> entry : temp.entrySet()) {
            headers[currentIndex++] = new KeyValuePair(entry.getKey(), entry.getValue().get(0));
        }

        return headers;
    }
}
