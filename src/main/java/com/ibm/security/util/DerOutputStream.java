package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * Collects DER encodings.
 */
public class DerOutputStream extends ByteArrayOutputStream {

	public DerOutputStream() {
		super();
	}

	public DerOutputStream(int size) {
		super(size);
	}

	/** Writes a value with the tag and contents octets given. */
	public void write(byte tag, byte[] value) throws IOException {
		writeBytes(new DerValue(tag, value).toByteArray());
	}

	public void putInteger(BigInteger i) throws IOException {
		write(DerValue.tag_Integer, i.toByteArray());
	}

	/** Writes a SEQUENCE of the values given. */
	public void putSequence(DerValue[] seq) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (DerValue v : seq)
			body.writeBytes(v.toByteArray());
		write(DerValue.tag_Sequence, body.toByteArray());
	}
}
