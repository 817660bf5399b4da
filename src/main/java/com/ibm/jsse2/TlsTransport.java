package com.ibm.jsse2;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * The provider's SSL context: the settings that its sockets and engines take.
 * It holds the key and trust managers in a context of the JDK's own TLS
 * engine, which the handshakers hand the protocol work to, and the client and
 * server session caches.
 */
public final class TlsTransport extends SSLContextSpi {

    /**
     * The protocols enabled by default: TLS 1.2, whose sessions are resumed
     * under their id, as the session caches keep them (TLS 1.3 resumes under
     * new ids). Others that the JDK supports may be enabled.
     */
    final String[] defaultProtocols = {"TLSv1.2"};

    final String[] protocols = defaultProtocols;

    /** The JDK's context with this context's key and trust managers. */
    SSLContext context;

    final SessionCache clientCache = new SessionCache();

    final SessionCache serverCache = new SessionCache();

    private static SSLContext defaults;

    /** The first provider of the service (e.g. "SSLContext.TLS") that is not this provider. */
    static Provider jdkProvider(String service) throws NoSuchAlgorithmException {
        Provider[] providers = Security.getProviders(service);
        for (int i = 0; providers != null && i < providers.length; i++) {
            if (!(providers[i] instanceof TlsProvider))
                return providers[i];
        }
        throw new NoSuchAlgorithmException(service);
    }

    /** A context of the JDK's own TLS engine, never this provider's. */
    static SSLContext jdkContext() throws NoSuchAlgorithmException {
        return SSLContext.getInstance("TLS", jdkProvider("SSLContext.TLS"));
    }

    /** The supported or default parameters of the JDK's TLS engine. */
    static synchronized SSLParameters jdkParameters(boolean supported) {
        try {
            if (defaults == null) {
                SSLContext context = jdkContext();
                context.init(null, null, null);
                defaults = context;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return supported ? defaults.getSupportedSSLParameters() : defaults.getDefaultSSLParameters();
    }

    protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException {
        try {
            SSLContext jdk = jdkContext();
            jdk.init(km, tm, sr);
            context = jdk;
        } catch (NoSuchAlgorithmException e) {
            throw new KeyManagementException(e);
        }
    }

    protected SSLSocketFactory engineGetSocketFactory() {
        return new SSLSocketFactoryImpl(this);
    }

    protected SSLServerSocketFactory engineGetServerSocketFactory() {
        return new SSLServerSocketFactoryImpl(this);
    }

    protected SSLEngine engineCreateSSLEngine() {
        return new SSLEngineAdapter(new SSLEngineImpl(this), null, -1);
    }

    protected SSLEngine engineCreateSSLEngine(String host, int port) {
        return new SSLEngineAdapter(new SSLEngineImpl(this, host, port), host, port);
    }

    protected SSLSessionContext engineGetServerSessionContext() {
        return serverCache;
    }

    protected SSLSessionContext engineGetClientSessionContext() {
        return clientCache;
    }
}
