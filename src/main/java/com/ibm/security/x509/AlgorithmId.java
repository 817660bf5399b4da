package com.ibm.security.x509;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

/**
 * An X.509 AlgorithmIdentifier: an object identifier and the DER encoding of its parameters
 * (none when null).
 */
public class AlgorithmId implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String oid;

	private final byte[] params;

	protected AlgorithmId(String oid, byte[] params) {
		this.oid = oid;
		this.params = params;
	}

	/**
	 * The algorithm identifier of an object identifier in dotted form, with NULL parameters as
	 * digest and RSA identifiers have them (RFC 3279), or none for DSA.
	 */
	public static AlgorithmId getAlgorithmId(String oid) throws NoSuchAlgorithmException {
		if (oid == null || !oid.matches("[0-2](\\.\\d+)+"))
			throw new NoSuchAlgorithmException("not an object identifier: " + oid);
		return new AlgorithmId(oid, oid.startsWith("1.2.840.10040.4.") ? null : new byte[] { 0x05, 0x00 });
	}

	/**
	 * Parses an encoded AlgorithmIdentifier; DSA identifiers with parameters give an AlgIdDSA.
	 */
	public static AlgorithmId parse(byte[] encoded) throws IOException {
		DerValue[] seq = new DerInputStream(encoded).getSequence(2);
		if (seq.length < 1 || seq.length > 2 || seq[0].getTag() != DerValue.tag_ObjectId)
			throw new IOException("bad AlgorithmIdentifier");
		String oid = decodeOid(seq[0].getValue());
		if (seq.length == 1)
			return new AlgorithmId(oid, null);
		if (oid.equals(AlgIdDSA.OID)) {
			DerValue[] pqg = new DerInputStream(seq[1].toByteArray()).getSequence(3);
			if (pqg.length != 3)
				throw new IOException("bad DSA parameters");
			return new AlgIdDSA(pqg[0].getInteger(), pqg[1].getInteger(), pqg[2].getInteger());
		}
		return new AlgorithmId(oid, seq[1].toByteArray());
	}

	/** Writes the DER encoding of the identifier. */
	public void encode(DerOutputStream out) throws IOException {
		DerValue[] seq = new DerValue[params == null ? 1 : 2];
		seq[0] = new DerValue(DerValue.tag_ObjectId, encodeOid(oid));
		if (params != null)
			seq[1] = new DerValue(params);
		out.putSequence(seq);
	}

	/** The parameters as JCA AlgorithmParameters, or null if there are none. */
	public AlgorithmParameters getAlgParameters() {
		if (params == null || params[0] == DerValue.tag_Null)
			return null;
		try {
			AlgorithmParameters ap = AlgorithmParameters.getInstance(oid);
			ap.init(params);
			return ap;
		} catch (Exception e) {
			return null;
		}
	}

	static byte[] encodeOid(String oid) {
		String[] arcs = oid.split("\\.");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(Integer.parseInt(arcs[0]) * 40 + Integer.parseInt(arcs[1]));
		for (int i = 2; i < arcs.length; i++) {
			BigInteger arc = new BigInteger(arcs[i]);
			int groups = Math.max(1, (arc.bitLength() + 6) / 7);
			for (int g = groups - 1; g >= 0; g--)
				out.write(arc.shiftRight(7 * g).intValue() & 0x7f | (g > 0 ? 0x80 : 0));
		}
		return out.toByteArray();
	}

	static String decodeOid(byte[] b) throws IOException {
		if (b.length == 0)
			throw new IOException("empty object identifier");
		StringBuilder s = new StringBuilder();
		s.append(Math.min((b[0] & 0xff) / 40, 2)).append('.').append((b[0] & 0xff) - Math.min((b[0] & 0xff) / 40, 2) * 40);
		BigInteger arc = BigInteger.ZERO;
		for (int i = 1; i < b.length; i++) {
			arc = arc.shiftLeft(7).or(BigInteger.valueOf(b[i] & 0x7f));
			if ((b[i] & 0x80) == 0) {
				s.append('.').append(arc);
				arc = BigInteger.ZERO;
			}
		}
		return s.toString();
	}

	public String toString() {
		return oid;
	}
}
