package com.ibm.jsse2;

/**
 * An ordered list of protocol version names.
 */
final class ProtocolList {

    private final String[] names;

    ProtocolList(String[] names) {
        this.names = names.clone();
    }

    /** The versions the JDK's TLS engine supports. */
    static ProtocolList supported() {
        return new ProtocolList(TlsTransport.jdkParameters(true).getProtocols());
    }

    String[] toStringArray() {
        return names.clone();
    }

    String[] toArray() {
        return toStringArray();
    }
}
