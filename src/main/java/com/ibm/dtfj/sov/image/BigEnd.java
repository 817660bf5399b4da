package com.ibm.dtfj.sov.image;

/**
 * Big-endian byte order: the most significant byte comes first.
 */
public class BigEnd extends WordType {
	public long toLong(byte[] bytes) {
		long value = 0;
		for (int i = 0; i < bytes.length; i++) {
			value = (value << 8) | (bytes[i] & 0xff);
		}
		return value;
	}
}
