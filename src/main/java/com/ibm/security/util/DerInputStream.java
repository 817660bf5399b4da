package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Reads DER values one after another from a byte array.
 */
public class DerInputStream {

	private final byte[] data;

	private final int[] pos = { 0 };

	public DerInputStream(byte[] data) {
		this.data = data.clone();
	}

	/** Reads the next value, whatever its tag. */
	public DerValue getDerValue() throws IOException {
		return DerValue.read(data, pos);
	}

	/** Reads the next value as an INTEGER. */
	public BigInteger getInteger() throws IOException {
		return getDerValue().getInteger();
	}

	/**
	 * Reads the next value as a SEQUENCE and returns its elements.
	 * 
	 * @param startLen the number of elements expected (a sizing hint)
	 */
	public DerValue[] getSequence(int startLen) throws IOException {
		DerValue seq = getDerValue();
		if (seq.tag != DerValue.tag_Sequence)
			throw new IOException("DerValue is not a SEQUENCE");
		DerInputStream in = new DerInputStream(seq.getValue());
		java.util.List<DerValue> list = new java.util.ArrayList<DerValue>(Math.max(startLen, 1));
		while (in.available() > 0)
			list.add(in.getDerValue());
		return list.toArray(new DerValue[0]);
	}

	/** The number of bytes not read yet. */
	public int available() {
		return data.length - pos[0];
	}
}
