package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Session;

import java.security.CodeSource;
import java.security.Provider;
import java.util.Arrays;

/**
 * The JCA provider "IBMPKCS11Impl" over a PKCS#11 token. Creating it opens a session on the token
 * with the given label and logs in with the user PIN; every service of this provider works through
 * that session ({@link #session}).
 */
public final class IBMPKCS11Impl extends Provider {

    static final long serialVersionUID = 1L;

    /** The session on the token, shared by all the services of this provider. */
    static PKCS11Session session;

    private static final String PKG = "com.ibm.crypto.pkcs11impl.provider.";

    public IBMPKCS11Impl(String tokenLabel, char[] pin) {
        super("IBMPKCS11Impl", "1.0", "JCA provider over a PKCS#11 token");
        PKCS11Session s = PKCS11Session.openSession(tokenLabel);
        s.login(pin);
        session = s;

        String[][] services = {
            {"SecureRandom.IBMSecureRandom", "SecureRandom"},
            {"KeyPairGenerator.RSA", "RSAPKCS11KeyPairGenerator"},
            {"KeyPairGenerator.DSA", "DSAPKCS11KeyPairGenerator"},
            {"KeyFactory.RSA", "RSAPKCS11KeyFactory"},
            {"KeyFactory.DSA", "DSAPKCS11KeyFactory"},
            {"SecretKeyFactory.DES", "DESSecretKeyFactory"},
            {"SecretKeyFactory.DESede", "DESSecretKeyFactory$DESede"},
            {"AlgorithmParameters.DES", "DESParameters"},
            {"AlgorithmParameters.DESede", "DESParameters"},
            {"AlgorithmParameterGenerator.DSA", "DSAParameterGenerator"},
            {"KeyStore.PKCS11IMPLKS", "PKCS11KeyStore"},
            {"Cipher.DES", "DESCipher"},
            {"Cipher.DESede", "DESedeCipher"},
            {"Signature.MD2withRSA", "PKCS11MD2withRSA"},
            {"Signature.MD5withRSA", "PKCS11MD5withRSA"},
            {"Signature.SHA1withRSA", "PKCS11SHA1withRSA"},
            {"Signature.SHA1withDSA", "PKCS11SHA1withDSA"},
            {"Signature.MD2withRSASingle", "PKCS11MD2withRSASingle"},
            {"Signature.MD5withRSASingle", "PKCS11MD5withRSASingle"},
            {"Signature.SHA1withRSASingle", "PKCS11SHA1withRSASingle"},
            {"Signature.SHA1withDSASingle", "PKCS11SHA1withDSASingle"},
            {"Signature.SSLHashingwithDSA", "PKCS11SSLHashingwithDSA"},
        };
        for (String[] service : services)
            put(service[0], PKG + service[1]);
        put("CertificateFactory.X509", "com.ibm.security.cert.CertificateFactoryImpl");
        // the key store checks a key against a certificate with the signature named by the key's algorithm
        put("Alg.Alias.Signature.RSA", "SHA1withRSA");
        put("Alg.Alias.Signature.DSA", "SHA1withDSA");
    }

    /**
     * Checks that the JCE framework in use is the one of the runtime: javax.crypto must come from
     * the java.base module, loaded by the boot loader. Throws SecurityException otherwise.
     */
    static void verifyJceJar() {
        Module jce = javax.crypto.Cipher.class.getModule();
        if (!jce.isNamed() || !"java.base".equals(jce.getName())
            || javax.crypto.Cipher.class.getClassLoader() != null)
            throw new SecurityException("The JCE framework is not the one of the Java runtime");
    }

    /**
     * Checks that the given service class belongs to this provider: it is in this provider's
     * package, was loaded by the same class loader from the same code source (jar or directory),
     * and carries the same signers.
     */
    static boolean verifySelfIntegrity(Class c) {
        if (c == null || !c.getName().startsWith(PKG) || c.getName().indexOf('.', PKG.length()) >= 0
            || c.getClassLoader() != IBMPKCS11Impl.class.getClassLoader())
            return false;
        CodeSource own = IBMPKCS11Impl.class.getProtectionDomain().getCodeSource();
        CodeSource other = c.getProtectionDomain().getCodeSource();
        if (own == null || other == null)
            return own == other;
        return own.getLocation() != null && own.getLocation().equals(other.getLocation())
            && Arrays.equals(own.getCertificates(), other.getCertificates());
    }
}
