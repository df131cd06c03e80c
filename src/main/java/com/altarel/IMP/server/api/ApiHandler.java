/*
 * Routes API requests by HTTP method and turns each outcome into a status response. GET, DELETE
 * and POST each throw UnsupportedOperationException, which is answered with 404, and any other
 * exception becomes a server error.
 */
package com.altarel.IMP.server.api;

import com.altarel.IMP.mediaserver.PathHandler;
import com.altarel.IMP.mediaserver.ResponseWriter;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class ApiHandler implements PathHandler {

    
    @Override
    public void handle(String target, Request baseRequest,
            HttpServletRequest mainRequestObject, HttpServletResponse response)
            throws IOException {
        try {
            // The parameters are parsed before the method check, so an exception raised while
            // parsing reaches the generic catch and yields a server error rather than 404.
            RequestParams params = new RequestParams(mainRequestObject);
            String method = mainRequestObject.getMethod();
            String pathInfo = mainRequestObject.getPathInfo();         
            // A method other than these three falls through, and this handler writes nothing to
            // the response.
            if ("GET".equals(method)) {          
                throw new UnsupportedOperationException();
            } else if ("DELETE".equals(method)) {
                throw new UnsupportedOperationException();
            } else if ("POST".equals(method)) {              
                throw new UnsupportedOperationException();
            } 
        } catch (UnsupportedOperationException e){
            ResponseWriter.sendResponse(response, HttpServletResponse.SC_NOT_FOUND, "Not found");
        } catch (Exception e) {
            ResponseWriter.sendServerError(response, null);
        }
    }

    
}
