/*
 * Plain data carrier bundling a request type, target endpoint, body text and user for one server
 * call.
 */
package com.altarel.IMP.server;

import com.altarel.IMP.device.User;
import com.altarel.IMP.device.cloud.HttpClientBase;

public class ServerRequest
{
    public HttpClientBase.RequestType type;
    public ServerInfoHolder.ServerEndpoint server;
    public String requestBody;
    public User user;
}
