package com.ibm.jsse2;

import javax.net.ssl.SSLException;

/**
 * The connection (socket or engine) that a handshaker works for.
 */
interface TlsHandshakeListener {

    /** Makes the handshaker's write keys active once the handshake is done. */
    void installWriteCipher() throws SSLException;
}
