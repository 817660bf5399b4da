/*
 * Wraps one revoked-certificate entry from the platform's CRL parser and passes every X509CRLEntry
 * query, from the encoding to the extension values, straight to it. The constructor is
 * package-private, so only classes in this package can make instances; X509CRLImpl wraps each
 * entry its lookups return.
 */
package com.ibm.security.x509;

import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.CRLReason;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * One revoked certificate of an {@link X509CRLImpl}.
 */
public class X509CRLEntryImpl extends X509CRLEntry {

	/**
	 * The platform entry that every method reads from; it is set once in the constructor.
	 */
	private final X509CRLEntry entry;

	X509CRLEntryImpl(X509CRLEntry entry) {
		this.entry = entry;
	}

	public byte[] getEncoded() throws CRLException {
		return entry.getEncoded();
	}

	public BigInteger getSerialNumber() {
		return entry.getSerialNumber();
	}

	public X500Principal getCertificateIssuer() {
		return entry.getCertificateIssuer();
	}

	public Date getRevocationDate() {
		return entry.getRevocationDate();
	}

	public CRLReason getRevocationReason() {
		return entry.getRevocationReason();
	}

	public boolean hasExtensions() {
		return entry.hasExtensions();
	}

	public boolean hasUnsupportedCriticalExtension() {
		return entry.hasUnsupportedCriticalExtension();
	}

	public Set<String> getCriticalExtensionOIDs() {
		return entry.getCriticalExtensionOIDs();
	}

	public Set<String> getNonCriticalExtensionOIDs() {
		return entry.getNonCriticalExtensionOIDs();
	}

	public byte[] getExtensionValue(String oid) {
		return entry.getExtensionValue(oid);
	}

	public String toString() {
		return entry.toString();
	}
}
