package com.ibm.jsse2;

/**
 * The MAC and cipher parameters of one direction of a connection. The JDK's
 * TLS engine that holds the keys (see {@link KeyMaterial}) applies both, so a
 * spec only tells whether records are protected.
 */
final class CipherSpec {

    /** Records in the clear. */
    static final CipherSpec NULL = new CipherSpec();

    static final CipherSpec NULL_SPEC = NULL;

    /** Records protected by the connection's engine. */
    static final CipherSpec PROTECTED = new CipherSpec();

    private CipherSpec() {}
}
