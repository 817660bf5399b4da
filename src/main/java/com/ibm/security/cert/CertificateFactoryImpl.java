/*
 * Parses certificates and CRLs with the factory that X509CertImpl.factory() returns, then rebuilds
 * each result from its encoding, so callers get X509CertImpl and X509CRLImpl objects; the
 * collection methods do this per element in input order.
 */
package com.ibm.security.cert;

import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.util.ArrayList;
import java.util.Collection;

import com.ibm.security.x509.X509CRLImpl;
import com.ibm.security.x509.X509CertImpl;

/**
 * X.509 certificate factory that gives {@link X509CertImpl} certificates and
 * {@link X509CRLImpl} CRLs (DER or PEM input).
 */
public class CertificateFactoryImpl extends CertificateFactorySpi {

	public Certificate engineGenerateCertificate(InputStream in)
			throws CertificateException {
		Certificate c = X509CertImpl.factory().generateCertificate(in);
		// getEncoded gives the DER form of what was parsed, so the rebuild does not depend on the
		// input format.
		return new X509CertImpl(c.getEncoded());
	}

	public Collection<? extends Certificate> engineGenerateCertificates(
			InputStream in) throws CertificateException {
		Collection<Certificate> certs = new ArrayList<Certificate>();
		for (Certificate c : X509CertImpl.factory().generateCertificates(in))
			certs.add(new X509CertImpl(c.getEncoded()));
		return certs;
	}

	public CRL engineGenerateCRL(InputStream in) throws CRLException {
		try {
			CRL c = X509CertImpl.factory().generateCRL(in);
			return new X509CRLImpl(((java.security.cert.X509CRL) c)
					.getEncoded());
		} catch (CertificateException e) {
			// The factory reports CRL parse failures as CertificateException; they are rethrown as
			// CRLException with the original as cause.
			throw new CRLException(e.getMessage(), e);
		}
	}

	public Collection<? extends CRL> engineGenerateCRLs(InputStream in)
			throws CRLException {
		Collection<CRL> crls = new ArrayList<CRL>();
		try {
			// A failure part way through throws, so no partial collection is returned.
			for (CRL c : X509CertImpl.factory().generateCRLs(in))
				crls.add(new X509CRLImpl(((java.security.cert.X509CRL) c)
						.getEncoded()));
		} catch (CertificateException e) {
			throw new CRLException(e.getMessage(), e);
		}
		return crls;
	}
}
