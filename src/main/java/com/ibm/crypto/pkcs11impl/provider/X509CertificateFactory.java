package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Reads DER-encoded X.509 certificates, as the token stores them (CKA_VALUE), into
 * X509CertImpl objects.
 */
public final class X509CertificateFactory extends CertificateFactorySpi {

    public Certificate engineGenerateCertificate(InputStream in) throws CertificateException {
        try {
            return new X509CertImpl(in.readAllBytes());
        } catch (IOException e) {
            throw new CertificateException(e.getMessage());
        }
    }

    public Collection engineGenerateCertificates(InputStream in) throws CertificateException {
        Collection certs = new ArrayList();
        certs.add(engineGenerateCertificate(in));
        return certs;
    }

    public CRL engineGenerateCRL(InputStream in) throws CRLException {
        throw new CRLException("CRLs are not supported");
    }

    public Collection engineGenerateCRLs(InputStream in) throws CRLException {
        throw new CRLException("CRLs are not supported");
    }
}
