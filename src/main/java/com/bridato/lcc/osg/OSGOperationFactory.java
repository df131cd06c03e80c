/*
 * Creates OSG operations and holds their shared state. The constructor builds one RESTDispatcher
 * that registers OSGObject as the model class, Errors as the error class and the object content
 * type. Operations read the dispatcher, HttpUtils and the user and device values from this factory
 * when they run. The class also supplies the error path: handleError turns REST failures with an
 * OSG JSON body into error models. OSGRESTCallback parses successful JSON bodies, and
 * OSGLCCOperation is the run() base class for operations.
 */
package com.bridato.lcc.osg;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCObject;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.osg.model.Errors;
import com.bridato.lcc.osg.model.OSGObject;
import com.bridato.lcc.platform.Configuration;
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

import org.json.JSONObject;

public class OSGOperationFactory {

    private Configuration configuration;

    private Platform platform;

    private Log log;
  
    RESTDispatcher dispatcher;
    
    HttpUtils httpUtils;
    
    String userUid;
    
    String deviceUid;
    
    /**
     * This single entry serves as the dispatcher's accepted type, as the requested content type
     * for metadata, and as the prefix that marks an error body as OSG JSON.
     */
    private static final String[] objectContentTypes = {"application/vnd.vendor.object-1.0+json"};
    
    public OSGOperationFactory(Platform platform, Configuration configuration, String userUid, String deviceUid) {
        this.configuration = configuration;
        this.platform = platform;
        this.log = this.platform.getLog();
        log.debug("OSGOperationFactory", "OSGOperationFactory constructor");
        HttpManager httpManager = this.platform.getHttpManager();
        
        LCCObject[] classes = {new OSGObject()};
        dispatcher =
            new RESTDispatcher(httpManager, 
                classes, 
                new Errors().getClass(), 
                null, 
                objectContentTypes, 
                "http://osg.vendor.example/ns/1.0",
                log);

        this.httpUtils = new HttpUtils(this.platform);
        
        this.userUid = userUid;
        this.deviceUid = deviceUid;
    }
    
    /**
     * Operations read userUid when they run, so a change here affects every operation that has not
     * run yet.
     */
    public final void setUserUid(String userUid) {
        this.userUid = userUid;
    }
    
    public final void setDeviceUid(String deviceUid) {
        this.deviceUid = deviceUid;
    }
    
    public final String getUserUid() {
        return userUid;
    }
    
    public final String getDeviceUid() {
        return deviceUid;
    }
    
    static String getObjectContentType() {
        return objectContentTypes[0];
    }
    
    /**
     * The value is read from configuration on each call, so a configuration change applies to
     * later requests.
     */
    final String getDefaultServer() {
        return configuration.getValue("defaultServer");
    }
    
    /**
     * A missing or non-numeric bufferSize value throws NumberFormatException, so upload() and
     * download() fail before creating their operation.
     */
    private int getBufferSize() {
        String bufferSizeStr = configuration.getValue("bufferSize");
        return Integer.parseInt(bufferSizeStr);
    }
    
    public final UploadOperation upload(String localPath, String displayURI, Boolean overwrite, Object requestArgs, LCCCallback callback) {
        return new UploadOperation(this, localPath, displayURI, overwrite, getBufferSize(), -1, false, requestArgs, callback, dispatcher, httpUtils, platform);
    }
    
    public final DownloadOperation download(String objectUid, String localPath, Object requestArgs, LCCCallback callback) {
        return new DownloadOperation(this, objectUid, localPath, getBufferSize(), requestArgs, callback, dispatcher, httpUtils, platform);
    }

    /**
     * Reports a failure to callback after mapping it through ThrowableMapper. Only a RESTException
     * whose Content-Type starts with the object content type has its body parsed into an error
     * model. All other throwables are forwarded as they are.
     */
    final void handleError(Throwable throwable, LCCCallback callback) {
        if (throwable instanceof RESTException) {
            RESTException RESTException = (RESTException) throwable;
            InputStream inputStream = RESTException.getInputStream();
            KeyValuePair[] headers = RESTException.getHeaders();
            String contentType = findHeaderValue(headers, "Content-Type");     
            // Without a matching content type, a new exception keeps the status, the headers and
            // the unread body stream, but carries no error model.
            if ((contentType == null) || (!contentType.startsWith(getObjectContentType()))) {
                RESTException old_e = RESTException;
                callback.onError(ThrowableMapper.map(new RESTException(old_e.getStatusCode(), headers, null, inputStream, null)));
            } else {        
                try {
                    if (inputStream != null) {
                        // The body is read whole here. The new exception therefore carries the
                        // parsed Errors model and no stream, since the stream has been consumed.
                        String errorJSON = OSGJSONConvertor.readString(inputStream);
                        if (errorJSON != null && !errorJSON.equals("")) {
                            RESTException old_e = RESTException;
                            callback.onError(
                                ThrowableMapper.map(
                                    new RESTException(
                                        old_e.getStatusCode(),
                                        headers,
                                        OSGJSONConvertor.errorsFromJSON(new JSONObject(errorJSON)),
                                        null,
                                        null
                                        )
                                    )
                                );
                        } else {
                            // An empty body reports the original exception unchanged.
                            callback.onError(ThrowableMapper.map(throwable));                
                        }
                    } else {
                        callback.onError(ThrowableMapper.map(throwable));
                    }
                } catch (Throwable t) {
                    // If reading or parsing fails, the mapped parse failure is reported in place
                    // of the REST error.
                    callback.onError(ThrowableMapper.map(t));
                } finally {
                    // The stream is closed only in this branch; in the other branch it stays open
                    // inside the new exception.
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
            callback.onError(ThrowableMapper.map(throwable));
        }
    }

    /**
     * Returns the value of the first key that matches, ignoring case, or null if none matches. For
     * example, "content-length" matches a "Content-Length" header.
     */
    static String findHeaderValue(KeyValuePair[] keyValuePairs, String key) {
        String headerValue = null;
        for (int i = 0; i < keyValuePairs.length; i++) {
            KeyValuePair kvp = keyValuePairs[i];
            if (kvp.getKey().equalsIgnoreCase(key)) {
                headerValue = kvp.getValue();
                break;
            }
        }
        return headerValue;
    }
    
    /**
     * Reads the entire response body as a string, parses it as JSON, converts it to a model object
     * and wraps the result in an LCCResponse. Any failure, including an empty or non-JSON body,
     * goes to onError after mapping.
     */
    class OSGRESTCallback implements RESTCallback {
        
        protected LCCCallback callback;
        
        public OSGRESTCallback(LCCCallback callback) {
            this.callback = callback;
        }
        
        @Override
        public final void onResponse(RESTResponse response) {
            InputStream inputStream = null;
            try {
                inputStream = response.getInputStream();
                JSONObject jsonObject = new JSONObject(OSGJSONConvertor.readString(inputStream));
                RESTResponse RESTResponse = new RESTResponse(response.getStatusCode(), response.getHeaders(), OSGJSONConvertor.fromJSON(jsonObject));
                callback.onResponse(new LCCResponse(RESTResponse));
            } catch (Throwable throwable) {
                callback.onError(ThrowableMapper.map(throwable));
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
        }
        
        @Override
        public final void onError(Throwable throwable) {
            OSGOperationFactory.this.handleError(throwable, callback);
        }
        
    }
    
    /**
     * run() builds the request through createOperation and executes it. A throwable from either
     * step reaches callback.onError without ThrowableMapper, so callback must be set before run.
     */
    abstract class OSGLCCOperation implements LCCOperation {
        
        RESTOperation operation;
        
        LCCCallback callback;
        
        @Override
        public void run() {
            try {
                operation = createOperation();
                operation.run();
            } catch (Throwable throwable) {
                callback.onError(throwable);
            }
        }
        
        protected abstract RESTOperation createOperation() throws Throwable; 
    }

}
