/*
 * Parses a DER-encoded certificate with the platform's X.509 certificate factory and exposes it as
 * an X509Certificate whose methods pass straight to the parsed object. The static factory method
 * is shared with X509CRLImpl, so certificates and CRLs come from the same provider choice. The
 * subject and issuer are each converted once in the constructor into X500Name objects, which
 * getSubjectDN and getIssuerDN return. The X500Principal getters return the platform's own
 * principals. Parse errors surface only from the constructor, and every other method reports what
 * the parsed certificate reports.
 */
package com.ibm.security.x509;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * An X.509 certificate parsed from its DER encoding. The ASN.1 work is
 * handed to the platform's X.509 certificate factory; the subject and issuer
 * are returned as {@link X500Name}.
 */
public class X509CertImpl extends X509Certificate {

	/**
	 * Fixed version number for Java serialization, which applies because Certificate is
	 * Serializable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The parsed platform certificate, which answers the validity, signature, key and extension
	 * queries.
	 */
	private final X509Certificate cert;

	private final X500Name subject;

	private final X500Name issuer;

	public X509CertImpl(byte[] encoded) throws CertificateException {
		// Null input is refused with a CertificateException before any stream is made. Malformed
		// bytes fail inside the factory with its own CertificateException.
		if (encoded == null)
			throw new CertificateException("no certificate data");
		// The cast holds because an X.509 certificate factory returns X509Certificate objects from
		// generateCertificate.
		cert = (X509Certificate) factory()
				.generateCertificate(new ByteArrayInputStream(encoded));
		// Both names are built from the X500Principal views. This keeps getSubjectDN and
		// getIssuerDN in agreement with getSubjectX500Principal and getIssuerX500Principal.
		subject = new X500Name(cert.getSubjectX500Principal());
		issuer = new X500Name(cert.getIssuerX500Principal());
	}

	/** The platform's X.509 certificate factory, which parses the certificates and CRLs. */
	public static CertificateFactory factory() throws CertificateException {
		try {
			// The SUN provider is asked for by name first, so parsing uses it when it is
			// installed. If it is not installed, the NoSuchProviderException leads to the provider
			// the platform ranks first for X.509. A CertificateException from either call, such as
			// when no provider supports X.509, reaches the caller.
			return CertificateFactory.getInstance("X.509", "SUN");
		} catch (NoSuchProviderException e) {
			return CertificateFactory.getInstance("X.509");
		}
	}

	public void checkValidity() throws CertificateExpiredException,
			CertificateNotYetValidException {
		// Both checkValidity forms leave the date comparison to the wrapped certificate. The
		// no-argument form checks against the current time.
		cert.checkValidity();
	}

	public void checkValidity(Date date) throws CertificateExpiredException,
			CertificateNotYetValidException {
		cert.checkValidity(date);
	}

	public int getVersion() {
		return cert.getVersion();
	}

	public BigInteger getSerialNumber() {
		return cert.getSerialNumber();
	}

	/** The issuer as an {@link X500Name}. */
	public Principal getIssuerDN() {
		return issuer;
	}

	/** The subject as an {@link X500Name}. */
	public Principal getSubjectDN() {
		return subject;
	}

	public X500Principal getIssuerX500Principal() {
		return cert.getIssuerX500Principal();
	}

	public X500Principal getSubjectX500Principal() {
		return cert.getSubjectX500Principal();
	}

	public Date getNotBefore() {
		return cert.getNotBefore();
	}

	public Date getNotAfter() {
		return cert.getNotAfter();
	}

	public byte[] getTBSCertificate() throws CertificateEncodingException {
		return cert.getTBSCertificate();
	}

	public byte[] getSignature() {
		return cert.getSignature();
	}

	public String getSigAlgName() {
		return cert.getSigAlgName();
	}

	public String getSigAlgOID() {
		return cert.getSigAlgOID();
	}

	public byte[] getSigAlgParams() {
		return cert.getSigAlgParams();
	}

	public boolean[] getIssuerUniqueID() {
		return cert.getIssuerUniqueID();
	}

	public boolean[] getSubjectUniqueID() {
		return cert.getSubjectUniqueID();
	}

	public boolean[] getKeyUsage() {
		return cert.getKeyUsage();
	}

	public int getBasicConstraints() {
		return cert.getBasicConstraints();
	}

	public byte[] getEncoded() throws CertificateEncodingException {
		return cert.getEncoded();
	}

	public void verify(PublicKey key) throws CertificateException,
			NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		// Each of the three verify overloads forwards directly, so a signature that does not match
		// shows up as the wrapped certificate's SignatureException.
		cert.verify(key);
	}

	public void verify(PublicKey key, String sigProvider)
			throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		cert.verify(key, sigProvider);
	}

	public void verify(PublicKey key, Provider sigProvider)
			throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, SignatureException {
		cert.verify(key, sigProvider);
	}

	public PublicKey getPublicKey() {
		return cert.getPublicKey();
	}

	public boolean hasUnsupportedCriticalExtension() {
		return cert.hasUnsupportedCriticalExtension();
	}

	public Set<String> getCriticalExtensionOIDs() {
		return cert.getCriticalExtensionOIDs();
	}

	public Set<String> getNonCriticalExtensionOIDs() {
		return cert.getNonCriticalExtensionOIDs();
	}

	public byte[] getExtensionValue(String oid) {
		return cert.getExtensionValue(oid);
	}

	public String toString() {
		return cert.toString();
	}
}
