package com.ibm.security.util;

/**
 * A fixed row of bits, such as the named bits of an ASN.1 BIT STRING.
 */
public class BitArray {

	private final boolean[] bits;

	/**
	 * Reads the contents octets of a BIT STRING: the count of unused bits,
	 * then the bits, the first one in the high bit of the first octet.
	 */
	public BitArray(byte[] bitString) throws java.io.IOException {
		if (bitString.length == 0 || (bitString[0] & 0xff) > 7
				|| (bitString.length == 1 && bitString[0] != 0))
			throw new java.io.IOException("bad BIT STRING");
		bits = new boolean[(bitString.length - 1) * 8 - bitString[0]];
		for (int i = 0; i < bits.length; i++)
			bits[i] = ((bitString[1 + i / 8] >> (7 - i % 8)) & 1) != 0;
	}

	public boolean[] toBooleanArray() {
		return bits.clone();
	}
}
