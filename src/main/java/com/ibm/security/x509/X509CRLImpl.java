/*
 * Parses a DER-encoded CRL with the certificate factory shared with X509CertImpl and presents it
 * as an X509CRL whose queries go to the parsed platform CRL. All parsing happens in the
 * constructor, so later calls work on an object that is already decoded. Two things differ from
 * plain forwarding. getIssuerDN returns an X500Name built once from the issuer principal, and the
 * revoked-entry lookups wrap each platform entry in X509CRLEntryImpl.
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
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * An X.509 CRL parsed from its DER encoding. The ASN.1 work is handed to the
 * platform's X.509 certificate factory; the issuer is an {@link X500Name}
 * and the entries are {@link X509CRLEntryImpl}.
 */
public class X509CRLImpl extends X509CRL {

	/**
	 * The parsed platform CRL, which answers the signature, date and extension queries.
	 */
	private final X509CRL crl;

	private final X500Name issuer;

	public X509CRLImpl(byte[] encoded) throws CRLException {
		// Null input is rejected before a stream is built, so the caller gets a CRLException and
		// not a NullPointerException from ByteArrayInputStream.
		if (encoded == null)
			throw new CRLException("no CRL data");
		try {
			// The cast holds because an X.509 certificate factory returns X509CRL objects from
			// generateCRL.
			crl = (X509CRL) X509CertImpl.factory().generateCRL(
					new ByteArrayInputStream(encoded));
		} catch (CertificateException e) {
			// The factory's CertificateException is rethrown as CRLException, keeping its message
			// and cause, so the constructor declares only CRLException.
			throw new CRLException(e.getMessage(), e);
		}
		// Built once after parsing, so getIssuerDN returns the same X500Name on every call.
		issuer = new X500Name(crl.getIssuerX500Principal());
	}

	public byte[] getEncoded() throws CRLException {
		return crl.getEncoded();
	}

	public void verify(PublicKey key) throws CRLException,
			NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		crl.verify(key);
	}

	public void verify(PublicKey key, String sigProvider) throws CRLException,
			NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		crl.verify(key, sigProvider);
	}

	public void verify(PublicKey key, Provider sigProvider)
			throws CRLException, NoSuchAlgorithmException,
			InvalidKeyException, SignatureException {
		crl.verify(key, sigProvider);
	}

	public int getVersion() {
		return crl.getVersion();
	}

	/** The issuer as an {@link X500Name}. */
	public Principal getIssuerDN() {
		return issuer;
	}

	public X500Principal getIssuerX500Principal() {
		return crl.getIssuerX500Principal();
	}

	public Date getThisUpdate() {
		return crl.getThisUpdate();
	}

	public Date getNextUpdate() {
		return crl.getNextUpdate();
	}

	public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
		X509CRLEntry entry = crl.getRevokedCertificate(serialNumber);
		// A null result means the serial number is not listed, and it is returned as null. A found
		// entry is wrapped anew on each call.
		return (entry == null) ? null : new X509CRLEntryImpl(entry);
	}

	public X509CRLEntry getRevokedCertificate(X509Certificate certificate) {
		X509CRLEntry entry = crl.getRevokedCertificate(certificate);
		return (entry == null) ? null : new X509CRLEntryImpl(entry);
	}

	public Set<? extends X509CRLEntry> getRevokedCertificates() {
		Set<? extends X509CRLEntry> entries = crl.getRevokedCertificates();
		// A null from the platform CRL stays null and does not become an empty set. Otherwise each
		// entry is wrapped into a new HashSet, so changing the returned set leaves the CRL
		// unchanged.
		if (entries == null)
			return null;
		Set<X509CRLEntryImpl> result = new HashSet<X509CRLEntryImpl>();
		for (X509CRLEntry entry : entries)
			result.add(new X509CRLEntryImpl(entry));
		return result;
	}

	public byte[] getTBSCertList() throws CRLException {
		return crl.getTBSCertList();
	}

	public byte[] getSignature() {
		return crl.getSignature();
	}

	public String getSigAlgName() {
		return crl.getSigAlgName();
	}

	public String getSigAlgOID() {
		return crl.getSigAlgOID();
	}

	public byte[] getSigAlgParams() {
		return crl.getSigAlgParams();
	}

	public boolean isRevoked(Certificate cert) {
		return crl.isRevoked(cert);
	}

	public boolean hasUnsupportedCriticalExtension() {
		return crl.hasUnsupportedCriticalExtension();
	}

	public Set<String> getCriticalExtensionOIDs() {
		return crl.getCriticalExtensionOIDs();
	}

	public Set<String> getNonCriticalExtensionOIDs() {
		return crl.getNonCriticalExtensionOIDs();
	}

	public byte[] getExtensionValue(String oid) {
		return crl.getExtensionValue(oid);
	}

	public String toString() {
		return crl.toString();
	}
}
