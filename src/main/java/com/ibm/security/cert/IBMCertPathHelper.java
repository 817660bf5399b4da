package com.ibm.security.cert;

import java.security.Principal;
import java.security.cert.TrustAnchor;

import javax.security.auth.x500.X500Principal;

import com.ibm.security.x509.X500Name;

/**
 * Helpers for the certification path classes.
 */
public class IBMCertPathHelper {

	private IBMCertPathHelper() {
	}

	/**
	 * The name of the CA of a trust anchor, as an X500Name so that it
	 * compares equal to the issuer names of certificates and CRLs.
	 */
	public static Principal getCA(TrustAnchor anchor) {
		X500Principal ca = (anchor.getTrustedCert() != null) ? anchor
				.getTrustedCert().getSubjectX500Principal() : anchor.getCA();
		return (ca == null) ? null : new X500Name(ca);
	}
}
