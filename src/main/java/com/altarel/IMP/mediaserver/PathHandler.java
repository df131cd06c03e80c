/*
 * Contract for the per-path request processors that MediaServerHandler picks by path prefix and
 * calls once a request passes its checks.
 */
package com.altarel.IMP.mediaserver;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public interface PathHandler {

    public void handle(
        String target,
        Request baseRequest,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws IOException;

}
