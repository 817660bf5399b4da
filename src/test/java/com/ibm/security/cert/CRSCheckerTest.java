/*
 * Tests certification path validation with CRLs through helpers from CrlTestSupport. These build a
 * root, intermediate and leaf chain, sign CRLs, and run validate. Paths list the leaf first, so a
 * CertPathValidatorException index of 0 blames the leaf and 1 blames the intermediate. Cases cover
 * revocation of either certificate, CRLs that must be ignored, an issuer lacking CRL signing, and
 * revocations found only in a delta CRL. The CertificateFactoryImpl test checks that certificates
 * and CRLs concatenated in one stream come back one per call.
 */
package com.ibm.security.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.cert.CRLReason;
import java.security.cert.CertPathValidatorException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CRSCheckerTest extends CrlTestSupport {

	/**
	 * The intermediate is signed by the root key with CA_USAGE, and the leaf below is signed by
	 * the intermediate key.
	 */
	final X509Certificate intermediate = cert(INT, intKeys, ROOT, rootKeys.getPrivate(), 2, CA_USAGE);
	final X509Certificate leaf = cert(EE, eeKeys, INT, intKeys.getPrivate(), 3, 0);
	final List<X509Certificate> path = Arrays.asList(leaf, intermediate);
	/**
	 * This root CRL, built with no extra arguments, revokes nothing, since the path validates with
	 * it.
	 */
	final X509CRL rootCrl = crl(ROOT, rootKeys.getPrivate());

	/**
	 * Both the message text and the index are checked, so a failure blamed on the wrong
	 * certificate does not pass.
	 */
	void assertFails(int index, String message, List<X509Certificate> path, X509CRL... crls) throws Exception {
		try {
			validate(path, crls);
			fail("path validated");
		} catch (CertPathValidatorException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
			assertEquals(index, e.getIndex());
		}
	}

	@Test
	public void validPathPassesAndRevokedLeafFailsWithReasonAndIndex() throws Exception {
		// Both CRLs are current and list nothing, so validation must succeed.
		validate(path, rootCrl, crl(INT, intKeys.getPrivate()));
		// The entry 3 matches the number passed when the leaf was built, and the reason chosen
		// decides the text in the message.
		assertFails(0, "revoked because the key has been compromised", path, rootCrl,
				crl(INT, intKeys.getPrivate(), 3, CRLReason.KEY_COMPROMISE.ordinal()));
		// a revoked intermediate is found at its own index
		assertFails(1, "cessation of operation", path, crl(INT, intKeys.getPrivate()),
				crl(ROOT, rootKeys.getPrivate(), 2, CRLReason.CESSATION_OF_OPERATION.ordinal()));
	}

	@Test
	public void factoryReadsCertificatesAndCrlsOneAfterAnother() throws Exception {
		// Each engine call must consume exactly one DER object, or the next call would start
		// mid-encoding.
		X509CRL intCrl = crl(INT, intKeys.getPrivate());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(leaf.getEncoded());
		out.write(intermediate.getEncoded());
		out.write(rootCrl.getEncoded());
		out.write(intCrl.getEncoded());
		InputStream in = new ByteArrayInputStream(out.toByteArray());
		CertificateFactoryImpl factory = new CertificateFactoryImpl();
		assertEquals(leaf, factory.engineGenerateCertificate(in));
		assertEquals(intermediate, factory.engineGenerateCertificate(in));
		assertEquals(rootCrl, factory.engineGenerateCRL(in));
		assertEquals(intCrl, factory.engineGenerateCRL(in));
	}

	@Test
	public void unusableCrlsAreNotTrusted() throws Exception {
		// When a CRL is rejected, no usable CRL is left for the certificate, and the status is
		// reported with this text instead of as a revocation.
		String unknown = "could not be determined";
		KeyPair otherKeys = keys();
		// expired, signed by another key under the issuer's name, scoped to CA certificates only
		assertFails(0, unknown, path, rootCrl, crl(INT, intKeys.getPrivate(), 1, 0, false, NOW - 1000));
		assertFails(0, unknown, path, rootCrl, crl(INT, otherKeys.getPrivate()));
		assertFails(0, unknown, path, rootCrl, crl(INT, intKeys.getPrivate(), 1, 0, true, NOW + DAY));
		// no CRL of the root for the intermediate
		assertFails(1, unknown, path, crl(INT, intKeys.getPrivate()));
	}

	@Test
	public void issuerWithoutCrlSignCannotVouchForItsCertificates() throws Exception {
		// The key usage holds only keyCertSign, without cRLSign, so the CRL signed with this key
		// cannot cover the leaf.
		X509Certificate noCrlSign = cert(INT, intKeys, ROOT, rootKeys.getPrivate(), 2,
				org.bouncycastle.asn1.x509.KeyUsage.keyCertSign);
		assertFails(0, "could not be determined", Arrays.asList(leaf, noCrlSign), rootCrl,
				crl(INT, intKeys.getPrivate()));
	}

	@Test
	public void deltaCrlRevocationIsFound() throws Exception {
		// The base CRL lists nothing and is valid until one day after NOW.
		X509CRL base = crl(INT, intKeys.getPrivate(), 1, 0, false, NOW + DAY);
		// A second CRL built on the base that lists nothing lets the path validate.
		validate(path, rootCrl, base, crl(INT, intKeys.getPrivate(), 2, 1, false, NOW + DAY));
		// The base still lists nothing, so the revocation of entry 3 can only come from the second
		// CRL.
		assertFails(0, "affiliation has changed", path, rootCrl, base, crl(INT, intKeys.getPrivate(),
				2, 1, false, NOW + DAY, 3, CRLReason.AFFILIATION_CHANGED.ordinal()));
	}
}
