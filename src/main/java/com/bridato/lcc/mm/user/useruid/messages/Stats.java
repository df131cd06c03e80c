/*
 * Builds and dispatches a GET request for one user's message statistics. The constructor fixes the
 * path as the base path, then user/{userUid}/messages, then stats, and records the user value for
 * the userUid placeholder. fetchStats collects the optional query pairs, builds the URI and asks
 * HttpUtils for an Authorization value. It then hands everything to the dispatcher, which returns
 * a RESTOperation for the caller to run.
 */
package com.bridato.lcc.mm.user.useruid.messages;

import com.bridato.http.HttpUtils;
import com.bridato.http.UriBuilder;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;

import java.util.Hashtable;
import java.util.Vector;

public class Stats {
    
    private RESTDispatcher dispatcher;
    private HttpUtils httpUtils;
    private String authKey;
    private String authSecret;
    private UriBuilder uriBuilder;
    /**
     * Maps the userUid placeholder in the path template to the user value, and is passed to
     * buildUri on every fetch.
     */
    private Hashtable pathParams;

    public Stats(RESTDispatcher iDispatcher, HttpUtils iHttpUtils,
                    String iBasePath, String iAuthKey, String iAuthSecret,
                    String iElement0) {

        dispatcher = iDispatcher;
        httpUtils = iHttpUtils;
        authKey = iAuthKey;
        authSecret = iAuthSecret;
        uriBuilder = new UriBuilder(iHttpUtils);
        uriBuilder.addPathSegment(iBasePath);
        uriBuilder.addPathSegment("user/{userUid}/messages");
        uriBuilder.addPathSegment("stats");
        pathParams = new Hashtable();
        // Hashtable rejects null values, so a null iElement0 makes the constructor throw
        // NullPointerException.
        pathParams.put("userUid", iElement0);
    }    

    public final RESTOperation fetchStats(boolean async, Object requestArgs,
                    RESTCallback callback, String Accept,
                    String granularity,
                    String[] period,
                    String fields, String client)
    {
        // Check presence of mandatory parameters
        if (period == null) {
            throw new IllegalArgumentException("Parameter String period is required and must not be null");
        }
        // Build the query and header params.
        Vector queryKeyValuePairs = new Vector();
        Vector headerKeyValuePairs = new Vector();
        KeyValuePair[] queryParams;
        KeyValuePair[] headerParams;
        
        // Query params
        if (granularity != null) {
            queryKeyValuePairs.addElement(new KeyValuePair("granularity", granularity));
        }
        if (period != null) {
            for (int i = 0; i < period.length; i++) {
                // Each period entry becomes its own period pair, in array order: {"day","week"}
                // adds period=day and then period=week, while an empty array adds none.
                queryKeyValuePairs.addElement(new KeyValuePair("period", period[i]));
            }
        }
        if (fields != null) {
            queryKeyValuePairs.addElement(new KeyValuePair("fields", fields));
        }
        // With no granularity or fields and an empty period array, queryParams becomes null rather
        // than a zero-length array.
        if (queryKeyValuePairs.size() > 0) {
            queryParams = new KeyValuePair[queryKeyValuePairs.size()];
            for (int i = 0; i < queryKeyValuePairs.size(); i++) {
                queryParams[i] = (KeyValuePair)queryKeyValuePairs.elementAt(i);
            }
        }
        else {
            queryParams = null;
        }
        // Header params
        String uri = uriBuilder.buildUri(pathParams, null);
        // The method, the URI, key and secret, and the same query pairs that are later dispatched
        // all go into building the Authorization value.
        String authToken = httpUtils.buildAuthorization("GET", uri, queryParams, authKey, authSecret);
        // A null token adds no header, which leaves headerParams null.
        if (authToken != null) {
            headerKeyValuePairs.addElement(new KeyValuePair("Authorization", authToken));
        }
        if (headerKeyValuePairs.size() > 0) {
            headerParams = new KeyValuePair[headerKeyValuePairs.size()];
            for (int i = 0; i < headerKeyValuePairs.size(); i++) {
                headerParams[i] = (KeyValuePair)headerKeyValuePairs.elementAt(i);
            }
        }
        else {
            headerParams = null;
        }
        // Create the rest operation
        return dispatcher.get(false, queryParams, uri, 
                headerParams, client, Accept, 
                requestArgs, callback);
    }
    
}
