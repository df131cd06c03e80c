package com.torsavio.syncml.sdk.OkTransport;

import com.torsavio.syncml.sdk.transport.NabRequest;
import com.torsavio.syncml.sdk.transport.TransportException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import okhttp3.Response;

/**
 * Transport interface for performing network communications
 *
 */
public interface NabTransport {

    /**
     * Execute HTTP GET request to the server.
     *
     * @param request the request to execute
     * @return the server's response
     */
    public Response doGET(final NabRequest request) throws TransportException;


    /**
     * Execute HTTP POST request to the server.
     *
     * @param   request the request to execute
     * @return  the server's response
     */
    public Response doPOST(final NabRequest request) throws TransportException;

    /**
     * Posts the given buffer as a sync request.
     *
     * @param nabRequest the request to execute
     * @param buf the data to send
     * @return stream of the response data
     */
    public InputStream syncPost(final NabRequest nabRequest,
                                final ByteArrayOutputStream buf) throws TransportException;
}
