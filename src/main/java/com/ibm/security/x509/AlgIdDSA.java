/*
 * Builds the DSA AlgorithmId, whose parameter encoding is a SEQUENCE of the INTEGERs p, q and g,
 * and also exposes those numbers through DSAParams. The encoding is made once, before the super
 * constructor runs.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.DSAParams;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

/**
 * The DSA algorithm identifier (1.2.840.10040.4.1) with its parameters p, q and g.
 */
public class AlgIdDSA extends AlgorithmId implements DSAParams {

	private static final long serialVersionUID = 1L;

	static final String OID = "1.2.840.10040.4.1";

	private final BigInteger p, q, g;

	public AlgIdDSA(BigInteger p, BigInteger q, BigInteger g) {
		super(OID, encode(p, q, g));
		this.p = p;
		this.q = q;
		this.g = g;
	}

	private static byte[] encode(BigInteger p, BigInteger q, BigInteger g) {
		// If any number is missing, the identifier has no parameters, and AlgorithmId.encode
		// writes only the object identifier.
		if (p == null || q == null || g == null)
			return null;
		DerOutputStream out = new DerOutputStream();
		try {
			out.putSequence(new DerValue[] { new DerValue(DerValue.tag_Integer, p.toByteArray()),
					new DerValue(DerValue.tag_Integer, q.toByteArray()),
					new DerValue(DerValue.tag_Integer, g.toByteArray()) });
		} catch (IOException e) {
			// The IOException is rethrown unchecked, so the constructor declares none.
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	public BigInteger getP() {
		return p;
	}

	public BigInteger getQ() {
		return q;
	}

	public BigInteger getG() {
		return g;
	}
}
