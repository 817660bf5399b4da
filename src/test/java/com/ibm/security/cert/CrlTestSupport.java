/*
 * Builds a three-level test PKI with Bouncy Castle and runs a PKIX validation in which a
 * CRSChecker, rather than the validator's built-in revocation check, looks at the CRLs. Each
 * instance makes its own root key pair and a self-signed root certificate, which is the only trust
 * anchor. Tests issue the intermediate and end-entity certificates and the CRLs with the static
 * cert and crl helpers, then pass them to validate. validate puts the CRLs and the path's
 * certificates in one Collection store, which both the validator and the checker receive. All
 * dates are offsets from NOW, which is fixed when the class loads.
 */
package com.ibm.security.cert;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** A test PKI (root, intermediate, end entity) and a PKIX validation with the checker. */
public abstract class CrlTestSupport {

	public static final String ROOT = "CN=Root CA,O=Test", INT = "CN=Int CA,O=Test", EE = "CN=Leaf,O=Test";
	/**
	 * NOW is read once per class load, so every certificate and CRL made in one JVM shares the
	 * same time base; DAY is one day in milliseconds.
	 */
	static final long NOW = System.currentTimeMillis(), DAY = 86400000L;
	/**
	 * Passing this to cert both marks the certificate as a CA and lets it sign certificates and
	 * CRLs.
	 */
	public static final int CA_USAGE = KeyUsage.keyCertSign | KeyUsage.cRLSign;

	/**
	 * Fresh EC key pairs for each test instance; rootKeys both belongs to and signs the root
	 * certificate below.
	 */
	final KeyPair rootKeys = keys(), intKeys = keys(), eeKeys = keys();
	/**
	 * Self-signed: subject and issuer are both ROOT and the signing key is the root's own private
	 * key, with serial 1.
	 */
	final X509Certificate root = cert(ROOT, rootKeys, ROOT, rootKeys.getPrivate(), 1, CA_USAGE);
	/** The checker's validation date; null for none. */
	Date validationDate = new Date();

	public static KeyPair keys() {
		try {
			// EC keys on a 256-bit curve, matching the SHA256withECDSA signatures made by cert and
			// crl.
			KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
			g.initialize(256);
			return g.generateKeyPair();
		} catch (Exception e) {
			// Checked exceptions are wrapped so that the helpers can run in the field initializers
			// above, which declare none.
			throw new IllegalStateException(e);
		}
	}

	/** A certificate; keyUsage 0 makes an end entity, otherwise a CA with that key usage. */
	public static X509Certificate cert(String subject, KeyPair keys, String issuer, PrivateKey issuerKey,
			long serial, int keyUsage, String... crlDistributionPoints) {
		try {
			X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer),
					BigInteger.valueOf(serial), new Date(NOW - DAY), new Date(NOW + 30 * DAY),
					new X500Name(subject), keys.getPublic());
			// Basic constraints and key usage are both added as critical; with keyUsage 0 neither
			// is added, which leaves an end entity.
			if (keyUsage != 0) {
				b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
				b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
			}
			for (String uri : crlDistributionPoints) {
				// Each URI becomes a full-name distribution point with no reasons and no CRL
				// issuer.
				DistributionPointName name = new DistributionPointName(new GeneralNames(
						new GeneralName(GeneralName.uniformResourceIdentifier, uri)));
				b.addExtension(Extension.cRLDistributionPoints, false,
						new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(name, null, null) }));
			}
			// The signature uses issuerKey whatever the issuer name says, so a test can make a
			// certificate that no key of the named issuer verifies.
			return new JcaX509CertificateConverter().getCertificate(
					b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A CRL. deltaOf: the base CRL number for a delta CRL, or 0; caOnly: an issuing distribution
	 * point for CA certificates only; revoked: serial and reason code pairs.
	 */
	static X509CRL crl(String issuer, PrivateKey key, long number, long deltaOf, boolean caOnly,
			long nextUpdate, int... revoked) {
		try {
			// thisUpdate is one day before NOW, so the CRL is already in force at the default
			// validation date.
			X509v2CRLBuilder b = new X509v2CRLBuilder(new X500Name(issuer), new Date(NOW - DAY));
			b.setNextUpdate(new Date(nextUpdate));
			b.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(number)));
			// A nonzero deltaOf adds a critical delta CRL indicator naming the base; for example,
			// number 2 with deltaOf 1 is a delta CRL over base CRL 1.
			if (deltaOf != 0)
				b.addExtension(Extension.deltaCRLIndicator, true, new CRLNumber(BigInteger.valueOf(deltaOf)));
			// The critical issuing distribution point has no name and sets only the
			// CA-certificates-only flag.
			if (caOnly)
				b.addExtension(Extension.issuingDistributionPoint, true,
						new IssuingDistributionPoint(null, false, true, null, false, false));
			// revoked is read in pairs: {5, 1, 7, 0} revokes serial 5 with reason code 1 and
			// serial 7 with reason code 0, each dated one day before NOW. An odd length ends in an
			// IllegalStateException.
			for (int i = 0; i < revoked.length; i += 2)
				b.addCRLEntry(BigInteger.valueOf(revoked[i]), new Date(NOW - DAY), revoked[i + 1]);
			return new JcaX509CRLConverter().getCRL(
					b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(key)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A current CRL without a delta or scope. */
	static X509CRL crl(String issuer, PrivateKey key, int... revoked) {
		// CRL number 1 with next update one day after NOW, so it is current at the default
		// validationDate.
		return crl(issuer, key, 1, 0, false, NOW + DAY, revoked);
	}

	/** Validates the path (target first) against the root, with the CRLs in a Collection store. */
	void validate(List<X509Certificate> path, X509CRL... crls) throws Exception {
		List<Object> content = new ArrayList<Object>(Arrays.asList(crls));
		// The CRLs and the certificates share one store, so the checker finds both through the
		// parameters' cert stores.
		content.addAll(path);
		CertPath certPath = CertificateFactory.getInstance("X.509").generateCertPath(path);
		// Only the root is trusted, with no name constraints.
		Set<TrustAnchor> anchors = Collections.singleton(new TrustAnchor(root, null));
		PKIXParameters params = new PKIXParameters(anchors);
		// Turns off the validator's own CRL checking, so revocation is decided by the added
		// checker alone.
		params.setRevocationEnabled(false);
		params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(content)));
		// The checker gets the same path, stores and anchors as the validator, plus
		// validationDate, which a test may change before calling validate.
		params.addCertPathChecker(new CRSChecker(certPath, params.getCertStores(), true, true, anchors,
				validationDate, false, null));
		// Fails with a CertPathValidatorException when the path or the checker rejects it.
		CertPathValidator.getInstance("PKIX").validate(certPath, params);
	}
}
