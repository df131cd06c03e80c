/*
 * Carries the settings of a PUT with a prepared byte body; createOperation passes them to the
 * dispatcher's HttpManager and wraps the callback in a RESTHttpCallback tagged "PUT".
 */
package com.bridato.rest;

import com.bridato.lcc.platform.HttpOperation;
import com.bridato.lcc.platform.KeyValuePair;

class PutBytesOperation extends RESTDispatcher.RESTOperationImpl
{
    byte[] body;
    Object extra;
    boolean secure;
    String url;
    String encoding;
    String contentType;
    String expectedType;
    KeyValuePair[] params;
    KeyValuePair[] headers;
    RESTDispatcher dispatcher;
    RESTCallback callback;

    @Override
    public final HttpOperation createOperation()
      throws Throwable
    {
        return this.dispatcher.httpManager.put(this.secure, this.body, this.url != null ? this.url : this.expectedType, this.headers, this.contentType, this.params, this.expectedType, this.encoding, this.extra, this.dispatcher.new RESTHttpCallback(this.callback, this.expectedType, "PUT"));
    }

    protected PutBytesOperation(RESTDispatcher dispatcher)
    {
        // The inherited callback starts null, and run reports errors through it, so it must be set
        // separately from the shadowing field declared here.
        dispatcher.super((RESTCallback)null);
        this.dispatcher = dispatcher;
    }
}
