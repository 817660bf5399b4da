package com.ibm.jsse2;

import java.security.Provider;

/**
 * The TLS provider: SSL contexts of this package (whose sockets and engines
 * hand the protocol work on to the JDK's own TLS engine) and trust manager
 * factories over key stores.
 */
public final class TlsProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public TlsProvider() {
        super("TlsProvider", "1.0", "TLS provider: SSL contexts and trust manager factories");
        put("SSLContext.TLS", TlsTransport.class.getName());
        put("TrustManagerFactory.X509", AbstractTrustManagerFactory.X509TrustManagerFactory.class.getName());
        put("TrustManagerFactory.PKIX", AbstractTrustManagerFactory.JsseX509TrustManagerFactory.class.getName());
    }
}
