/*
 * Serializes an LCCObject into bytes when the operation runs, then sends them as a PUT through the
 * dispatcher's HttpManager, with the response routed through handleResponse.
 */
package com.bridato.rest;

import com.bridato.lcc.LCCObject;
import com.bridato.lcc.platform.HttpOperation;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.serialization.LCCObjectInputStream;

class PutObjectOperation extends RESTDispatcher.RESTOperationImpl
{
    LCCObject object;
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
        // Serialization happens at run time, so a serializer failure is thrown from here and
        // reaches the inherited callback's onError through run.
        byte[] bytes = new LCCObjectInputStream(this.dispatcher.parserFactory, this.dispatcher.serializer, this.dispatcher.namespace, this.object).toByteArray();
        return this.dispatcher.httpManager.put(this.secure, bytes, this.url != null ? this.url : this.expectedType, this.headers, this.contentType, this.params, this.expectedType, this.encoding, this.extra, this.dispatcher.new RESTHttpCallback(this.callback, this.expectedType, "PUT"));
    }

    protected PutObjectOperation(RESTDispatcher dispatcher)
    {
        // The inherited callback starts null; putObject sets it.
        dispatcher.super((RESTCallback)null);
        this.dispatcher = dispatcher;
    }
}
