package com.ibm.security.pkcs8;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

/**
 * A private key in the PKCS#8 PrivateKeyInfo form: version 0, an algorithm identifier and the
 * private key octets. Subclasses set algid and key, then call encode().
 */
public abstract class PrivateKeyInfo implements PrivateKey {

	private static final long serialVersionUID = 1L;

	protected AlgorithmId algid;

	/** The private key octets (the contents of the OCTET STRING). */
	protected byte[] key;

	private byte[] encodedKey;

	public PrivateKeyInfo() {
	}

	/** Builds the PrivateKeyInfo from algid and key. */
	public void encode() throws IOException {
		DerOutputStream alg = new DerOutputStream();
		algid.encode(alg);
		DerOutputStream out = new DerOutputStream();
		out.putSequence(new DerValue[] { new DerValue(DerValue.tag_Integer, BigInteger.ZERO.toByteArray()),
				new DerValue(alg.toByteArray()), new DerValue(DerValue.tag_OctetString, key) });
		encodedKey = out.toByteArray();
	}

	/** The PKCS#8 encoding, or null when the key values are not known. */
	public byte[] getEncoded() {
		return encodedKey == null ? null : encodedKey.clone();
	}
}
