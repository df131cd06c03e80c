/*
 * Holds the state that NM operations share: dispatcher, HttpUtils, configuration, endpoint and
 * server URL. Operation subclasses read these package-private fields directly. NMRESTCallback
 * adapts REST results to LCC callbacks, and NMLCCOperation gives subclasses a run() that builds
 * their request and then executes it.
 */
package com.bridato.lcc.nm;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResponse;

public class NMOperationFactory {
    
    String endpoint;
    
    private String serverUrl;

    public final String getServerUrl() {
        return serverUrl;
    }

    RESTDispatcher dispatcher;
    
    HttpUtils httpUtils;
    
    Configuration configuration;
    
    /**
     * Wraps each RESTResponse in an LCCResponse, and passes each error through ThrowableMapper
     * before forwarding it.
     */
    class NMRESTCallback implements RESTCallback {
        
        protected LCCCallback callback;
        
        public NMRESTCallback(LCCCallback callback) {
            this.callback = callback;
        }
        
        @Override
        public final void onResponse(RESTResponse response) {
            callback.onResponse(new LCCResponse(response));
        }
        
        @Override
        public final void onError(Throwable throwable) {
            callback.onError(ThrowableMapper.map(throwable));
        }
        
    }
    
    /**
     * run() calls createOperation and then runs the result. Anything thrown by either step reaches
     * callback.onError as it is, without ThrowableMapper, so callback must be set before run.
     */
    abstract class NMLCCOperation implements LCCOperation {
        
        RESTOperation operation;
        
        LCCCallback callback;
        
        @Override
        public void run() {
            try {
                operation = createOperation();
                operation.run();
            } catch (Throwable t) {
                callback.onError(t);
            }
        }
        
        protected abstract RESTOperation createOperation() throws Throwable; 
    }

}
