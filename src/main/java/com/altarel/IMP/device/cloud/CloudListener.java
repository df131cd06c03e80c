package com.altarel.IMP.device.cloud;

import com.altarel.IMP.server.ServerRequest;

/**
 * A client that sends the cloud user manager's requests and answers with the response body.
 */
public interface CloudListener
{
	String sendRequest(ServerRequest request);
}
