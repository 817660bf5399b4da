/*
 * Creates client-side TLS sockets tied to one TlsTransport context. Every createSocket overload
 * forwards its arguments unchanged, together with the context, to the matching SSLSocketImpl
 * constructor. The default and supported cipher suites come from the static CipherSuiteList lists,
 * so they do not depend on the context.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Makes the sockets of a context.
 */
final class SSLSocketFactoryImpl extends SSLSocketFactory {

    private final TlsTransport context;

    SSLSocketFactoryImpl(TlsTransport context) {
        this.context = context;
    }

    public String[] getDefaultCipherSuites() {
        return CipherSuiteList.getDefault().toStringArray();
    }

    public String[] getSupportedCipherSuites() {
        return CipherSuiteList.getSupported().toStringArray();
    }

    public Socket createSocket() {
        // Returns an unconnected socket that the caller connects later.
        return new SSLSocketImpl(context);
    }

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over a socket that is already connected; host and port name the peer, and
        // autoClose decides whether closing this socket also closes the one beneath.
        return new SSLSocketImpl(context, socket, host, port, autoClose);
    }

    public Socket createSocket(String host, int port) throws IOException {
        return new SSLSocketImpl(context, host, port);
    }

    public Socket createSocket(InetAddress address, int port) throws IOException {
        return new SSLSocketImpl(context, address, port);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        // The local address and port choose the local end that is bound before connecting.
        return new SSLSocketImpl(context, host, port, localAddress, localPort);
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return new SSLSocketImpl(context, address, port, localAddress, localPort);
    }
}
