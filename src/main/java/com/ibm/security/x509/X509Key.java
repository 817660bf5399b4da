package com.ibm.security.x509;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

/**
 * A public key in the X.509 SubjectPublicKeyInfo form: an algorithm identifier and the key bits.
 * Subclasses read their key bits in parseKeyBits().
 */
public abstract class X509Key implements PublicKey {

	private static final long serialVersionUID = 1L;

	protected AlgorithmId algid;

	/** The key bits (the contents of the BIT STRING). */
	protected byte[] key;

	private byte[] encodedKey;

	/** Parses a SubjectPublicKeyInfo and then the key bits. */
	public void decode(byte[] encoded) throws InvalidKeyException {
		try {
			DerValue[] spki = new DerInputStream(encoded).getSequence(2);
			if (spki.length != 2 || spki[1].getTag() != DerValue.tag_BitString)
				throw new InvalidKeyException("not a SubjectPublicKeyInfo");
			byte[] bits = spki[1].getValue();
			if (bits.length == 0 || bits[0] != 0)
				throw new InvalidKeyException("key bits are not whole bytes");
			algid = AlgorithmId.parse(spki[0].toByteArray());
			key = java.util.Arrays.copyOfRange(bits, 1, bits.length);
			encodedKey = encoded.clone();
		} catch (IOException e) {
			throw new InvalidKeyException("cannot parse key: " + e.getMessage());
		}
		parseKeyBits();
	}

	/** Reads the subclass's values from the key bits. */
	protected abstract void parseKeyBits() throws InvalidKeyException;

	/** Builds the SubjectPublicKeyInfo from algid and key. */
	public void encode() throws IOException {
		DerOutputStream alg = new DerOutputStream();
		algid.encode(alg);
		byte[] bits = new byte[key.length + 1];
		System.arraycopy(key, 0, bits, 1, key.length);
		DerOutputStream out = new DerOutputStream();
		out.putSequence(new DerValue[] { new DerValue(alg.toByteArray()),
				new DerValue(DerValue.tag_BitString, bits) });
		encodedKey = out.toByteArray();
	}

	public byte[] getEncoded() {
		return encodedKey == null ? null : encodedKey.clone();
	}
}
