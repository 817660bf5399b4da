package com.ibm.jsse2;

/**
 * The server side of a handshake.
 */
final class ServerHandshaker extends Handshaker {

    ServerHandshaker(TlsHandshakeListener listener, TlsTransport transport, ProtocolList protocols, byte clientAuth) {
        super(listener, transport, protocols, false);
        setClientAuth(clientAuth);
    }

    /** Client authentication: 0 none, 1 wanted, 2 needed. */
    void setClientAuth(byte mode) {
        if (mode == 2)
            connection.engine.setNeedClientAuth(true);
        else
            connection.engine.setWantClientAuth(mode == 1);
    }
}
