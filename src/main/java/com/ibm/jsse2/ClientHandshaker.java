package com.ibm.jsse2;

/**
 * The client side of a handshake.
 */
final class ClientHandshaker extends Handshaker {

    ClientHandshaker(TlsHandshakeListener listener, TlsTransport transport, ProtocolList protocols) {
        super(listener, transport, protocols, true);
    }
}
