/*
 * Holds one DER value as its tag and contents octets, and converts between that and encoded bytes.
 * read() parses at a position held in a one-element array, so DerInputStream can step through
 * values that follow one another. The byte[] constructor instead requires the whole input to be
 * exactly one value. toByteArray() writes tag, length and contents, and writeLength picks the
 * short or long length form.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * One DER-encoded ASN.1 value: its tag and its contents octets.
 */
public class DerValue {

	public static final byte tag_Integer = 0x02;

	public static final byte tag_BitString = 0x03;

	public static final byte tag_OctetString = 0x04;

	public static final byte tag_Null = 0x05;

	public static final byte tag_ObjectId = 0x06;

	public static final byte tag_Sequence = 0x30;

	/** The tag octet. */
	public final byte tag;

	private final byte[] value;

	/**
	 * Builds a value from its tag and contents octets.
	 */
	public DerValue(byte tag, byte[] value) {
		this.tag = tag;
		// The array is cloned so that later changes by the caller do not reach this value.
		this.value = value.clone();
	}

	/**
	 * Parses exactly one DER value from its encoding.
	 */
	public DerValue(byte[] encoding) throws IOException {
		int[] pos = { 0 };
		// The result is copied field by field because a constructor cannot return the parsed
		// object.
		DerValue v = read(encoding, pos);
		if (pos[0] != encoding.length)
			throw new IOException("extra data after DER value");
		this.tag = v.tag;
		this.value = v.value;
	}

	/**
	 * Reads the value that starts at pos[0] and moves pos[0] past it.
	 */
	static DerValue read(byte[] in, int[] pos) throws IOException {
		int p = pos[0];
		// At least a tag octet and a first length octet must be present.
		if (p + 2 > in.length)
			throw new IOException("DER value too short");
		byte tag = in[p++];
		if ((tag & 0x1f) == 0x1f)
			throw new IOException("multi-byte DER tag not supported");
		int len = in[p++] & 0xff;
		if (len == 0x80)
			throw new IOException("indefinite length not allowed in DER");
		if (len > 0x80) {
			int n = len & 0x7f;
			// In the long form the low 7 bits count the length octets. For example, 0x82 0x01 0x00
			// gives n=2 and a length of 256. More than four octets cannot fit in an int.
			if (n > 4 || p + n > in.length)
				throw new IOException("bad DER length");
			len = 0;
			for (int i = 0; i < n; i++)
				len = (len << 8) | (in[p++] & 0xff);
			// Four octets with the top bit set shift into a negative int.
			if (len < 0)
				throw new IOException("bad DER length");
		}
		// The check compares against the remaining bytes, so p + len cannot overflow.
		if (len > in.length - p)
			throw new IOException("DER length exceeds data");
		byte[] value = new byte[len];
		System.arraycopy(in, p, value, 0, len);
		pos[0] = p + len;
		return new DerValue(tag, value);
	}

	/** The tag octet. */
	public byte getTag() {
		return tag;
	}

	/** The contents octets. */
	public byte[] getValue() {
		return value.clone();
	}

	public BigInteger getInteger() throws IOException {
		if (tag != tag_Integer)
			throw new IOException("DerValue is not an INTEGER");
		if (value.length == 0)
			throw new IOException("empty INTEGER");
		return new BigInteger(value);
	}

	public byte[] getOctetString() throws IOException {
		if (tag != tag_OctetString)
			throw new IOException("DerValue is not an OCTET STRING");
		return value.clone();
	}

	/** The whole encoding: tag, length and contents. */
	public byte[] toByteArray() {
		ByteArrayOutputStream out = new ByteArrayOutputStream(value.length + 6);
		out.write(tag);
		writeLength(out, value.length);
		out.write(value, 0, value.length);
		return out.toByteArray();
	}

	static void writeLength(ByteArrayOutputStream out, int len) {
		if (len < 0x80) {
			out.write(len);
		} else {
			// For example, 300 takes n=2 and is written 0x82 0x01 0x2C. Each write keeps only the
			// low byte of the shifted value.
			int n = (len > 0xffffff) ? 4 : (len > 0xffff) ? 3 : (len > 0xff) ? 2 : 1;
			out.write(0x80 | n);
			for (int i = n - 1; i >= 0; i--)
				out.write(len >>> (8 * i));
		}
	}
}
