/*
 * Hands out server sockets that all share one TlsTransport context; each createServerSocket
 * overload passes the context, port, backlog and bind address straight to SSLServerSocketImpl. The
 * cipher suite lists come from the static CipherSuiteList lists, not from the context, so every
 * factory reports the same suites.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Makes the server sockets of a context.
 */
final class SSLServerSocketFactoryImpl extends SSLServerSocketFactory {

    private final TlsTransport context;

    SSLServerSocketFactoryImpl(TlsTransport context) {
        this.context = context;
    }

    public String[] getDefaultCipherSuites() {
        return CipherSuiteList.getDefault().toStringArray();
    }

    public String[] getSupportedCipherSuites() {
        return CipherSuiteList.getSupported().toStringArray();
    }

    public ServerSocket createServerSocket(int port) throws IOException {
        // With only a port, the backlog is 50 and the address is null, which ServerSocket takes as
        // any local address.
        return new SSLServerSocketImpl(context, port, 50, null);
    }

    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        return new SSLServerSocketImpl(context, port, backlog, null);
    }

    public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
        return new SSLServerSocketImpl(context, port, backlog, address);
    }
}
