/*
 * Holds the TLS settings of one listening socket and hands them to each SSLSocketImpl that
 * accept() creates: cipher suites, protocols, client authentication, client or server mode and
 * session creation. The setters replace whole values rather than change them in place, so a change
 * applies only to connections accepted afterwards. Sockets already accepted keep the lists and
 * flags they were given.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;

/**
 * A server socket whose accepted connections are the server side of TLS
 * sockets of this provider.
 */
final class SSLServerSocketImpl extends SSLServerSocket {

    private final TlsTransport context;

    private CipherSuiteList enabledCipherSuites = CipherSuiteList.getDefault();

    /**
     * Set in the constructor, because it needs the context; it starts from the context's default
     * protocols (TLSv1.2 in TlsTransport).
     */
    private ProtocolList enabledProtocols;

    /** Client authentication: 0 none, 1 wanted, 2 needed. */
    private byte clientAuthMode;

    private boolean enableSessionCreation = true;

    /**
     * Stores the inverse of the client-mode flag, so accepted sockets act as servers unless
     * setUseClientMode(true) was called.
     */
    private boolean serverMode = true;

    SSLServerSocketImpl(TlsTransport context, int port, int backlog, InetAddress address) throws IOException {
        // The superclass constructor binds the port, so a failure such as a port in use throws
        // here and no socket is made.
        super(port, backlog, address);
        this.context = context;
        enabledProtocols = new ProtocolList(context.defaultProtocols);
    }

    public Socket accept() throws IOException {
        SSLSocketImpl socket = new SSLSocketImpl(context, serverMode, enabledCipherSuites, clientAuthMode,
                enableSessionCreation, enabledProtocols);
        // The socket is built with its settings before a peer arrives; implAccept then waits and
        // attaches the incoming connection to it, and initStreams runs only once it is connected.
        implAccept(socket);
        socket.initStreams();
        return socket;
    }

    public synchronized String[] getEnabledCipherSuites() {
        return enabledCipherSuites.toStringArray();
    }

    public synchronized void setEnabledCipherSuites(String[] suites) {
        enabledCipherSuites = new CipherSuiteList(suites);
    }

    public String[] getSupportedCipherSuites() {
        return CipherSuiteList.getSupported().toStringArray();
    }

    public String[] getSupportedProtocols() {
        return ProtocolList.supported().toStringArray();
    }

    public synchronized String[] getEnabledProtocols() {
        return enabledProtocols.toStringArray();
    }

    public synchronized void setEnabledProtocols(String[] protocols) {
        enabledProtocols = new ProtocolList(protocols);
    }

    public synchronized void setNeedClientAuth(boolean need) {
        // Need and want share this one field, so the last call wins: setNeedClientAuth(true)
        // followed by setWantClientAuth(false) leaves 0, and neither getter returns true.
        clientAuthMode = (byte) (need ? 2 : 0);
    }

    public synchronized boolean getNeedClientAuth() {
        return clientAuthMode == 2;
    }

    public synchronized void setWantClientAuth(boolean want) {
        // Setting want to false also clears a need set earlier, and setting it to true replaces
        // need (2) with want (1).
        clientAuthMode = (byte) (want ? 1 : 0);
    }

    public synchronized boolean getWantClientAuth() {
        return clientAuthMode == 1;
    }

    public synchronized void setUseClientMode(boolean clientMode) {
        serverMode = !clientMode;
    }

    public synchronized boolean getUseClientMode() {
        return !serverMode;
    }

    public synchronized void setEnableSessionCreation(boolean enable) {
        enableSessionCreation = enable;
    }

    public synchronized boolean getEnableSessionCreation() {
        return enableSessionCreation;
    }
}
