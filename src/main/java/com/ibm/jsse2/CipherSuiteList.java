package com.ibm.jsse2;

/**
 * An ordered list of cipher suite names. The supported and default lists
 * are those of the JDK's TLS engine, which does the protocol work.
 */
final class CipherSuiteList {

    private static CipherSuiteList supported;

    private final String[] names;

    CipherSuiteList(String[] names) {
        this.names = names.clone();
    }

    /** Loads the supported list once. */
    static synchronized void prepare() {
        if (supported == null)
            supported = new CipherSuiteList(TlsTransport.jdkParameters(true).getCipherSuites());
    }

    static void load() {
        prepare();
    }

    static synchronized CipherSuiteList getSupported() {
        prepare();
        return supported;
    }

    static CipherSuiteList supported() {
        return getSupported();
    }

    static CipherSuiteList getDefault() {
        return new CipherSuiteList(TlsTransport.jdkParameters(false).getCipherSuites());
    }

    static CipherSuiteList defaults() {
        return getDefault();
    }

    String[] toStringArray() {
        return names.clone();
    }

    String[] toArray() {
        return toStringArray();
    }
}
