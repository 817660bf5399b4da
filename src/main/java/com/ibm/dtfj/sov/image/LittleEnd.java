package com.ibm.dtfj.sov.image;

/**
 * Little-endian byte order: the least significant byte comes first.
 */
public class LittleEnd extends WordType {
	public long toLong(byte[] bytes) {
		long value = 0;
		for (int i = bytes.length - 1; i >= 0; i--) {
			value = (value << 8) | (bytes[i] & 0xff);
		}
		return value;
	}
}
