package com.ibm.jsse2;

/**
 * A protocol version of a session or record, by its standard name.
 */
final class EncryptionMode {

    /** No protocol negotiated yet. */
    static final EncryptionMode NONE = new EncryptionMode("NONE");

    /** The version used before a handshake has chosen one. */
    static final EncryptionMode DEFAULT = new EncryptionMode("TLSv1.2");

    final String name;

    EncryptionMode(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
