/*
 * Checks the provider's PKIX trust manager factory. It refuses to hand out managers before init.
 * Built from a trust store holding only the server certificate, it accepts that certificate and
 * rejects a stranger's self-signed one with CertificateException.
 */
package com.ibm.jsse2;

import static org.junit.Assert.fail;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

public class TrustManagerFactoryTest {

    @Test
    public void trustManagerFromAKeyStoreTrustsItsCertificatesOnly() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX", TlsTestKeys.PROVIDER);
        try {
            factory.getTrustManagers();
            fail("trust managers before init");
        } catch (IllegalStateException expected) {
        }
        factory.init(TlsTestKeys.trustStore("server"));
        X509TrustManager tm = (X509TrustManager) factory.getTrustManagers()[0];
        // ECDHE_ECDSA matches the EC keys keytool made for these names.
        tm.checkServerTrusted(new X509Certificate[] {TlsTestKeys.certificate("server")}, "ECDHE_ECDSA");
        try {
            tm.checkServerTrusted(new X509Certificate[] {TlsTestKeys.certificate("stranger")}, "ECDHE_ECDSA");
            fail("an unknown certificate was trusted");
        } catch (CertificateException expected) {
        }
    }
}
