/*
 * Writes short status-plus-body responses: one fixed to 500 with an HTML content type and a
 * default body for null, one for any status as plain text.
 */
package com.altarel.IMP.mediaserver;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import com.altarel.util.TagLogger;

public class ResponseWriter {

    public static HttpServletResponse sendServerError(HttpServletResponse response, String body) throws IOException {
        TagLogger.debug("RP-MediaServer", "Response body: " + body);

        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/html");
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

        if (body != null) {
            response.getWriter().println(body);
        } else {
            response.getWriter().println("Internal server error!");
        }

        return response;
    }

    /**
     * Write failures are logged rather than thrown, so callers such as the overload path need no
     * IOException handling; the same response is returned for chaining.
     */
    public static HttpServletResponse sendResponse(HttpServletResponse response, int status, String body) {
        TagLogger.debug("RP-MediaServer", "Response body: " + body);
        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/plain");
        response.setStatus(status);

        try {
            response.getWriter().println(body);
        } catch (IOException e) {
            TagLogger.error("RP-MediaServer", "Failed to write to output stream", e);
        }

        return response;
    }
}
