/*
 * Acts as the Jetty entry point for every media server request, deciding whether to serve it and
 * then passing it on to a path handler. A request is turned away, in this order, when the manager
 * is gone or dying, when too few worker threads remain, when the sender is neither the connected
 * cast device nor accepted by the shutdown controller with sharing on, and when it lacks
 * authentication on a path that needs it. Accepted requests go to thumbnail, download or API
 * handlers chosen by path prefix. Debug logging of requests and responses masks the Authorization
 * header and the tk parameter.
 */
package com.altarel.IMP.mediaserver;

import android.util.Log;

import com.altarel.IMP.chromecast.CastDeviceInfo;
import com.altarel.IMP.chromecast.ChromeController;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.device.cloud.CloudUtils;
import com.altarel.IMP.server.api.ApiHandler;
import com.altarel.IMP.server.stream.MediaServlet;
import com.altarel.IMP.server.thumbnail.ThumbnailHandler;
import com.altarel.util.TagLogger;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class MediaServerHandler extends AbstractHandler {

    // ATTRIBUTES

    public static final DateFormat HTTP_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

    // METHODS

    public MediaServerHandler() {
        // The formatter is static and shared, so each handler construction resets its zone to GMT,
        // matching the zone its pattern writes.
        HTTP_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Every exit path marks the request handled so Jetty does not pass it to further handlers.
     */
    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest httpRequest, HttpServletResponse response) throws IOException, ServletException {
        try {
            // peekInstance is used instead of getInstance so a request arriving after stop cannot
            // create and start a fresh manager; a missing or dying manager yields 401 with a JSON
            // cause.
            if (MediaServerManager.peekInstance() == null || MediaServerManager.peekInstance().isDying()) {
                //the server is dying
                response.setContentType("text/html");
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                response.getWriter().println("{\"cause\":\"Server is dying.\"}");
                ((Request) httpRequest).setHandled(true);
                return;
            }

            boolean isChromecast = false;

            // Free capacity is 32 minus started threads plus idle ones, that is threads not yet
            // created plus threads waiting for work.
            int threadCount = MediaServerManager.getInstance().getThreadCount();
            int idleCount = MediaServerManager.getInstance().getIdleThreadCount();
            // Example: 31 started threads with 1 idle leave 32 - 31 + 1 = 2, so only
            // /media_info/status is served; 30 started with 2 idle leave 4, which also admits
            // /status and /media_info; 5 or more free threads let every path through.
            String pathInfo = httpRequest.getPathInfo();
            // 32 is the size of the server thread pool
            if ((32 - threadCount + idleCount <= 2) && !"/media_info/status".equals(pathInfo)) {
                // we are overloaded, respond only to /media_info/status requests
                TagLogger.info("RP-MediaServer", "Currently overloaded, responding only to media_info/status requests");
                ResponseWriter.sendResponse(response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, "{\"cause\":\"Currently overloaded, try again later.\"}");
                baseRequest.setHandled(true);
                return;
            }

            // Checked after the tighter tier, so at 2 or fewer free threads this is reached only
            // for /media_info/status.
            if ((32 - threadCount + idleCount <= 4) && !"/media_info/status".equals(pathInfo) && !"/status".equals(pathInfo)
                    && !"/media_info".equals(pathInfo)) {
                // we are overloaded, respond only to /media_info/status /status or /media_info requests
                TagLogger.info("RP-MediaServer", "Currently overloaded, responding only to /media_info/status , /status and /media_info requests");
                ResponseWriter.sendResponse(response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, "{\"cause\":\"Currently overloaded, try again later.\"}");
                baseRequest.setHandled(true);
                return;
            }

            // Authentication runs before the sharing check because the controller's allowRequest
            // takes the result into account.
            RequestAuthenticator authenticator = new RequestAuthenticator();
            RequestAuthenticator.AuthResult authenticationResult = authenticator.authenticate(httpRequest);
            boolean isAuthenticated = authenticationResult.isAuthenticated();

            String remoteAddress = baseRequest.getRemoteAddr();

            // A request counts as coming from the cast device only when cast support is on and its
            // remote address equals the connected device's host address text.
            if (ConfigManager2.getConfig().isChromecastEnabled()) {
                CastDeviceInfo connectedDevice = ChromeController.getInstance().getCurrentDevice();
                if (connectedDevice != null && connectedDevice.getIpAddress().getHostAddress().equals(remoteAddress)) {
                    isChromecast = true;
                }
            }


            // The cast device bypasses both the sharing setting and the controller; any other
            // sender needs sharing enabled and allowRequest to accept its address.
            if (isChromecast || (MediaServerManager.getInstance().isNetworkSharingEnabled() && MediaServerManager.getInstance().getController().allowRequest(remoteAddress,
                    isAuthenticated))) {
                // log the request only once it has been accepted
                if (TagLogger.isLoggable("RP-MediaServer", Log.DEBUG)) {
                    logRequest(httpRequest);
                }
            } else {
                // The body names which gate failed: sharing switched off, or the controller
                // refusing new connections.
                response.setContentType("text/html");
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                response.setCharacterEncoding("UTF-8");

                if (!MediaServerManager.getInstance().isNetworkSharingEnabled()) {
                    TagLogger.info("RP-MediaServer", "Network sharing is disabled.");
                    response.getWriter().println("{\"cause\":\"Network sharing is disabled.\"}");

                } else {
                    TagLogger.info("RP-MediaServer", "Not accepting new connections at the moment.");
                    response.getWriter().println("{\"cause\":\"Not accepting new connections at the moment.\"}");
                }

                String dateString = CloudUtils.formatHttpDate(new Date());
                // Trims a zone offset after "GMT", so a formatted value ending in "GMT+00:00" is
                // sent as ending in "GMT".
                response.setHeader("Date", dateString.contains("GMT+") ? dateString.substring(0, dateString.indexOf("+")) : dateString);
                ((Request) httpRequest).setHandled(true);
                return;
            }

            // requiresAuth is true only for /ping and /status, so its negation here covers every
            // other path.
            if (!isAuthenticated && !authenticator.requiresAuth(httpRequest) && (!authenticator.isUnauthenticatedPath(httpRequest) || (!MediaServerManager.getInstance().getController().hasRecentRequest(remoteAddress) && !isChromecast))) {
                // ping and status requests always pass; subtitle, speedtest, image and download requests
                // pass only for addresses with a recent request or for the Chromecast

                response.setCharacterEncoding("UTF-8");
                response.setContentType("text/html");
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);

                // The cause is the authenticator's message, such as an expired timestamp or
                // mismatched device ids.
                response.getWriter().println("{\"cause\":\"" + authenticationResult.getMessage() + "\"}");
                TagLogger.info("RP-MediaServer", authenticationResult.getMessage());
            } else {
                // Reached only by authenticated requests or by ones the gate above lets through
                // unauthenticated.
                selectHandler(pathInfo).handle(target, baseRequest, httpRequest, response);
            }

            String dateString = CloudUtils.formatHttpDate(new Date());

            response.setHeader("Date", dateString.contains("GMT+") ? dateString.substring(0, dateString.indexOf("+")) : dateString);

            if (TagLogger.isLoggable("RP-MediaServer", Log.DEBUG)) {
                logResponse(response);
            }

            ((Request) httpRequest).setHandled(true);
        } catch (Exception e) {
            // Any exception ends the request with 500 if headers are not yet sent; once the
            // response is committed its status can no longer change, so only the handled flag is
            // set.
            TagLogger.error("RP-MediaServer", e.getMessage());
            if (!response.isCommitted()) {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            baseRequest.setHandled(true);
        }
    }


    /**
     * Matches by prefix: paths starting with /image go to thumbnails, /download to the media
     * servlet, and everything else, including /ping and /status, to the API handler; a new handler
     * is created per request, and a null pathInfo throws here and ends in the 500 branch.
     */
    private PathHandler selectHandler(String pathInfo) {
        PathHandler handler;
        if (pathInfo.startsWith("/image")) {
            handler = new ThumbnailHandler();
        } else if (pathInfo.startsWith("/download")) {
            handler = new MediaServlet();
        } else {
            handler = new ApiHandler();
        }
        return handler;
    }

    private void logRequest(HttpServletRequest httpRequest) {
        TagLogger.debug("RP-MediaServer", "Request:");
        TagLogger.debug("RP-MediaServer", "Verb -> " + httpRequest.getMethod());
        TagLogger.debug("RP-MediaServer", "Path -> " + httpRequest.getPathInfo());

        for (String headerName : Collections.list(httpRequest.getHeaderNames())) {
            // authorization tokens are not written to the log
            String headerValue = "Authorization".equalsIgnoreCase(headerName) ? "***" : httpRequest.getHeader(headerName);
            TagLogger.debug("RP-MediaServer", "Header -> " + headerName + ":" + headerValue);
        }

        for (String parameterName : Collections.list(httpRequest.getParameterNames())) {
            // The tk query token is masked the same way as the Authorization header.
            String parameterValue = "tk".equals(parameterName) ? "***" : httpRequest.getParameter(parameterName);
            TagLogger.debug("RP-MediaServer", "Parameter -> " + parameterName + ":" + parameterValue);
        }
    }

    /**
     * Runs after the Date header is set, so that header shows up in the log.
     */
    private void logResponse(HttpServletResponse response) {
        TagLogger.debug("RP-MediaServer", "Response:");

        for (String headerName : response.getHeaderNames()) {
            TagLogger.debug("RP-MediaServer", "Header -> " + headerName + ":" + response.getHeader(headerName));
        }

        TagLogger.debug("RP-MediaServer", "Status: " + response.getStatus());
    }

}
