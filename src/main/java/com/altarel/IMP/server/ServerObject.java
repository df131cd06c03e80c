/*
 * Stores a server's base URL, path and port, and derives from them a host name and a full URL.
 */
package com.altarel.IMP.server;

import com.altarel.util.TagLogger;

import java.net.URL;

public class ServerObject
{
    private String baseUrl = null;
    private String path = null;
    private String fullUrl = null;
    private String host = null;
    private int port = 0;

    public ServerObject(String baseUrl, String path, int port)
    {
        // Runs the whole configure sequence, so a new object already has its host and full URL
        // derived.
        configure(baseUrl, path, port);
    }

    public void configure(String baseUrl, String path, int port)
    {
        setBaseUrl(baseUrl);
        setPath(path);
        setPort(port);
        // The host is parsed from the base URL, and buildFullUrl runs last, after base and path
        // are stored.
        setHostName(baseUrl);
        buildFullUrl();
    }

    public void setHostName(String hostname) {
        // A string java.net.URL cannot parse is logged and ignored, leaving host at its previous
        // value, which is null on first configuration.
        try {
            URL url = new URL(hostname);
            host = url.getHost();
        } catch (Exception e) {
            TagLogger.info("RP-ServerObject", "RP_ setHostName  failed: " + e.getMessage());
        }
    }

    public String getHost2() {
        return host;
    }

    public void setBaseUrl(String baseUrl)
    {
        this.baseUrl = baseUrl;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public void buildFullUrl()
    {
        // Base and path are joined with no separator, so a base of "x" and a path of "/y" give
        // "x/y". The port is not included.
        fullUrl = getBaseUrl() + getPath();
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public String getBaseUrl()
    {
        return baseUrl;
    }

    public String getFullUrl()
    {
        return fullUrl;
    }

    public String getPath()
    {
        return path;
    }

    public int getPort()
    {
        return port;
    }
}
