/*
 * Makes the EC key stores and trust stores the TLS tests run on, and builds SSLContexts of the
 * provider over them. Each named key store is created once per JVM by running the JDK's keytool
 * into a temporary directory. It is then reloaded from that file on every call, so each call for a
 * name yields the same key and certificate. context joins keyStore and trustStore into key and
 * trust managers.
 */
package com.ibm.jsse2;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Key stores made once with keytool, and contexts of the provider over them. */
final class TlsTestKeys {

    /**
     * Protects both the generated stores and the keys inside them; it must match the changeit
     * passed to keytool.
     */
    static final char[] PASSWORD = "changeit".toCharArray();

    static final TlsProvider PROVIDER = new TlsProvider();

    private static File dir;

    static {
        // Registering the provider makes it available to Security lookups; the factories below
        // also name it directly.
        Security.addProvider(PROVIDER);
    }

    /** A PKCS12 key store holding a fresh EC key pair with a self-signed certificate for name. */
    static synchronized KeyStore keyStore(String name) throws Exception {
        // Turns a fresh unique temp file name into a directory: the file is deleted and a
        // directory is made in its place.
        if (dir == null) {
            dir = File.createTempFile("tlskeys", "");
            dir.delete();
            dir.mkdir();
            // This is registered before the files inside it. deleteOnExit deletes in reverse order
            // of registration, so the files go first and the directory is empty by its turn.
            dir.deleteOnExit();
        }
        File file = new File(dir, name + ".p12");
        if (!file.exists()) {
            // Uses the keytool of the running JDK, so no PATH lookup is involved.
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", name, "-keyalg", "EC", "-groupname",
                    "secp256r1", "-dname", "CN=" + name, "-validity", "2", "-storetype", "PKCS12", "-keystore",
                    file.getPath(), "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
            // Output, merged with errors, is drained before waitFor so keytool cannot block on a
            // full pipe.
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0)
                throw new IllegalStateException("keytool failed for " + name);
            file.deleteOnExit();
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, PASSWORD);
        }
        return ks;
    }

    /**
     * Returns the certificate under the alias equal to name, as keytool stored it.
     */
    static X509Certificate certificate(String name) throws Exception {
        return (X509Certificate) keyStore(name).getCertificate(name);
    }

    /** A trust store holding the certificates of the names. */
    static KeyStore trustStore(String... names) throws Exception {
        KeyStore ts = KeyStore.getInstance("PKCS12");
        // Loading with null makes an empty store that entries are then added to.
        ts.load(null, null);
        for (String name : names)
            ts.setCertificateEntry(name, certificate(name));
        return ts;
    }

    /** A context of the provider with the key of own (or none) trusting the certificates of trusted. */
    static SSLContext context(String own, String... trusted) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(own == null ? null : keyStore(own), PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", PROVIDER);
        tmf.init(trustStore(trusted));
        SSLContext context = SSLContext.getInstance("TLS", PROVIDER);
        // Key managers reach the context only when own is given; otherwise it has no certificate
        // to present. The null SecureRandom lets the provider use its default.
        context.init(own == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }
}
