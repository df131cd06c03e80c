/*
 * Supplies sockets to an HTTP client by handing every creation request to the platform's default
 * SocketFactory, adding no options of its own.
 */
package com.bridato.syncdrive.android.model.transport.OkHttp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * The sockets of the chunk upload client (SyncDriveModule's "chunkUploads"): the platform's plain
 * sockets, made by the default factory.
 */
public class CloudSocketFactory extends SocketFactory {

    /**
     * Fetched once for each factory instance; every overload below forwards its arguments
     * unchanged, so connecting and binding behave exactly as in the default factory.
     */
    private final SocketFactory delegate = SocketFactory.getDefault();

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket, which the caller must connect itself.
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
