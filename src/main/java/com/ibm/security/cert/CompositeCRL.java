package com.ibm.security.cert;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Hashtable;

import com.ibm.security.util.DerValue;
import com.ibm.security.x509.CRLReasonCodeExtension;
import com.ibm.security.x509.DeltaCRLIndicatorExtension;
import com.ibm.security.x509.IssuingDistributionPointExtension;
import com.ibm.security.x509.ReasonFlags;
import com.ibm.security.x509.X509CRLImpl;

/**
 * A base CRL together with the delta CRL that updates it, as the revocation
 * checker caches them per distribution point or per issuer.
 * <p>
 * Status codes of {@link #getStatus}: 2000 not revoked, 2001 unknown, 2002
 * revoked for a reason that cannot be read, 1000 + reason code revoked.
 * Update results: 1001 updated, 1003 refreshed, 0 not taken.
 */
public class CompositeCRL {

	/** Composite CRLs for CA certificates, shared by all checkers. */
	public static Hashtable CAcompositeCRLHashtable = new Hashtable();

	/** Composite CRLs for end-entity certificates, shared by all checkers. */
	public static Hashtable EEcompositeCRLHashtable = new Hashtable();

	private static final int REMOVE_FROM_CRL = 8;

	private X509CRL base;

	private X509CRL delta;

	private X509Certificate issuerCertificate;

	private long modifiedTime;

	public CompositeCRL(String uri) {
	}

	/** Takes the CRL as the base, or as the delta when it is one. */
	public synchronized void update(X509CRL crl) {
		if (isDeltaCRL(crl)) {
			refresh(crl);
		} else {
			base = crl;
			if (delta != null && !getCRLNumber(delta).equals(getNumber()))
				delta = null;
		}
	}

	/**
	 * Replaces the base with a newly fetched CRL if the issuer certificate
	 * verifies it and it is current at the date; returns 1003 then, else 0.
	 */
	public synchronized int update(X509CRL crl, Date date, String sigProvider,
			long modifiedTime) {
		if (!verified(crl, sigProvider) || isDeltaCRL(crl) || stale(crl, date))
			return 0;
		update(crl);
		this.modifiedTime = modifiedTime;
		return 1003;
	}

	/**
	 * Applies a delta CRL whose base is this one's; when the issuer
	 * certificate is known the delta must be signed by it.
	 */
	public synchronized void refresh(X509CRL deltaCRL) {
		if (isDeltaCRL(deltaCRL)
				&& (issuerCertificate == null || verified(deltaCRL, null)))
			takeDelta(deltaCRL);
	}

	/** Takes the delta CRL when its base is this one's. */
	private void takeDelta(X509CRL deltaCRL) {
		if (base == null || getCRLNumber(deltaCRL).equals(getNumber()))
			delta = deltaCRL;
	}

	/** As {@link #update(X509CRL, Date, String, long)} for a base CRL; 1001 when taken. */
	public int updateBase(X509CRLImpl crl, Date date, String sigProvider) {
		if (crl == null)
			return 0;
		return (update(crl, date, sigProvider, System.currentTimeMillis()) == 1003) ? 1001
				: 0;
	}

	/** Applies a delta CRL that is verified and current; 1001 when taken. */
	public synchronized int updateDelta(X509CRLImpl crl, Date date,
			String sigProvider) {
		if (crl == null || !isDeltaCRL(crl) || !verified(crl, sigProvider)
				|| stale(crl, date))
			return 0;
		takeDelta(crl);
		return (delta == crl) ? 1001 : 0;
	}

	private boolean verified(X509CRL crl, String sigProvider) {
		if (issuerCertificate == null)
			return false;
		try {
			return CertPathUtil.verifyCRLIssuer(crl, issuerCertificate
					.getPublicKey(), issuerCertificate.getSubjectDN(),
					sigProvider) == 0;
		} catch (java.security.cert.CertificateNotYetValidException e) {
			return false;
		}
	}

	private static boolean stale(X509CRL crl, Date date) {
		Date when = (date != null) ? date : new Date();
		return crl.getNextUpdate() != null && crl.getNextUpdate().before(when);
	}

	/**
	 * The reasons the base CRL covers (its issuing distribution point), or
	 * null for all reasons.
	 */
	public boolean[] getReasons() {
		IssuingDistributionPointExtension idp = getIDP();
		try {
			ReasonFlags reasons = (idp == null) ? null : (ReasonFlags) idp
					.get("reasons");
			return (reasons == null) ? null : reasons.getReasonFlags()
					.toBooleanArray();
		} catch (IOException e) {
			return null;
		}
	}

	private IssuingDistributionPointExtension getIDP() {
		byte[] ext = (base == null) ? null : base.getExtensionValue("2.5.29.28");
		try {
			return (ext == null) ? null : new IssuingDistributionPointExtension(
					new DerValue(ext).getOctetString());
		} catch (IOException e) {
			return null;
		}
	}

	private boolean idpFlag(String name) {
		IssuingDistributionPointExtension idp = getIDP();
		try {
			return idp != null && ((Boolean) idp.get(name)).booleanValue();
		} catch (IOException e) {
			return false;
		}
	}

	/** True when the base CRL may list end-entity certificates. */
	public boolean isTypeEE() {
		return !idpFlag("ca_certs_only");
	}

	/** True when the base CRL may list CA certificates. */
	public boolean isTypeCA() {
		return !idpFlag("user_certs_only");
	}

	public Principal getIssuerName() {
		return (base == null) ? null : base.getIssuerDN();
	}

	/**
	 * The status of the serial number at the date (now if null): the delta
	 * is read before the base, and a removeFromCRL entry of the delta takes
	 * the serial off the base.
	 */
	public synchronized int getStatus(BigInteger serial, Date date) {
		if (base == null || stale(base, date))
			return 2001;
		X509CRL current = (delta != null && !stale(delta, date)) ? delta : null;
		X509CRLEntry entry = (current == null) ? null : current
				.getRevokedCertificate(serial);
		if (entry == null)
			entry = base.getRevokedCertificate(serial);
		if (entry == null)
			return 2000;
		byte[] ext = entry.getExtensionValue("2.5.29.21");
		if (ext == null)
			return 2002;
		try {
			int reason = ((Integer) new CRLReasonCodeExtension(Boolean.FALSE,
					new DerValue(ext).getOctetString()).get("reason"))
					.intValue();
			return (reason == REMOVE_FROM_CRL) ? 2000 : 1000 + reason;
		} catch (IOException e) {
			return 2002;
		}
	}

	public X509Certificate getIssuerCertificate() {
		return issuerCertificate;
	}

	public void setIssuerCertificate(X509Certificate issuerCertificate) {
		this.issuerCertificate = issuerCertificate;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	/** The earlier next update of base and delta; far ahead when neither has one. */
	public synchronized Date getNextUpdate() {
		Date next = (base == null) ? null : base.getNextUpdate();
		if (delta != null && delta.getNextUpdate() != null
				&& (next == null || delta.getNextUpdate().before(next)))
			next = delta.getNextUpdate();
		return (next != null) ? next : new Date(Long.MAX_VALUE);
	}

	/** The CRL number of the base CRL. */
	public BigInteger getNumber() {
		return getCRLNumber(base);
	}

	public static boolean isDeltaCRL(X509CRL crl) {
		return crl.getExtensionValue("2.5.29.27") != null;
	}

	/**
	 * The number of the base CRL this CRL belongs to: the CRL number of a
	 * base CRL, the base CRL number of a delta CRL; 0 when it has none.
	 */
	public static BigInteger getCRLNumber(X509CRL crl) {
		try {
			byte[] ext = crl.getExtensionValue("2.5.29.27");
			if (ext != null)
				return (BigInteger) new DeltaCRLIndicatorExtension(
						Boolean.TRUE, new DerValue(ext).getOctetString())
						.get("value");
			ext = crl.getExtensionValue("2.5.29.20");
			if (ext != null)
				return new DerValue(new DerValue(ext).getOctetString())
						.getInteger();
		} catch (IOException e) {
			// an unreadable number counts as none
		}
		return BigInteger.ZERO;
	}
}
