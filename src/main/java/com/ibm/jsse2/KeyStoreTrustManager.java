/*
 * Checks certificate chains against the certificates of a key store. The constructor builds a JDK
 * PKIX trust manager from that store once, and every check and the issuer list are then forwarded
 * to it unchanged.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that trusts the certificates of a key store. The path
 * building and checking is handed on to the JDK's PKIX trust manager.
 */
final class KeyStoreTrustManager implements X509TrustManager {

    private final X509TrustManager pkix;

    KeyStoreTrustManager(String type, KeyStore keystore) throws KeyStoreException {
        try {
            // The factory is asked for through the provider that TlsTransport.jdkProvider returns
            // for the PKIX service, not through the provider list order.
            TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX",
                    TlsTransport.jdkProvider("TrustManagerFactory.PKIX"));
            factory.init(keystore);
            TrustManager[] managers = factory.getTrustManagers();
            // Only the first manager is kept, and it is cast to X509TrustManager.
            pkix = (X509TrustManager) managers[0];
        } catch (GeneralSecurityException e) {
            // Any setup failure is rethrown as a KeyStoreException that keeps the original as its
            // cause.
            throw (KeyStoreException) new KeyStoreException(e.toString()).initCause(e);
        }
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        pkix.checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        pkix.checkServerTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
        return pkix.getAcceptedIssuers();
    }
}
