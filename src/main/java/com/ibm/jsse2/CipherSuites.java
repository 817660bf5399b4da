package com.ibm.jsse2;

/**
 * Cipher suite constants.
 */
final class CipherSuites {

    /** The suite of a session that has not been negotiated. */
    static final CipherSuite NONE = new CipherSuite("SSL_NULL_WITH_NULL_NULL");

    private CipherSuites() {}
}
