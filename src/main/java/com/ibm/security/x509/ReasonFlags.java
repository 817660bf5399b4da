package com.ibm.security.x509;

import java.io.IOException;

import com.ibm.security.util.BitArray;

/**
 * The ReasonFlags BIT STRING (RFC 5280 4.2.1.13): bit 0 unused, 1 key
 * compromise, 2 CA compromise, 3 affiliation changed, 4 superseded,
 * 5 cessation of operation, 6 certificate hold, 7 privilege withdrawn,
 * 8 AA compromise.
 */
public class ReasonFlags {

	private final BitArray flags;

	/** Reads the contents octets of the BIT STRING. */
	public ReasonFlags(byte[] bitString) throws IOException {
		flags = new BitArray(bitString);
	}

	public BitArray getReasonFlags() {
		return flags;
	}
}
