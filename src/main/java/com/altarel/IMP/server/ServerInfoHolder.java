/*
 * Holds plain public fields for one server's host, path and query.
 */
package com.altarel.IMP.server;

public class ServerInfoHolder {
    public static class ServerEndpoint {
        public String host;
        public String path;
        public String query;
    }
}
