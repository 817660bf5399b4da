package com.ibm.misc;

/**
 * Formats bytes as a hex dump: lines of 16 bytes with their offset and
 * their printable characters.
 */
public class HexDumpEncoder {

	public HexDumpEncoder() {
	}

	public String encodeBuffer(byte[] buf) {
		StringBuilder sb = new StringBuilder();
		for (int off = 0; off < buf.length; off += 16) {
			sb.append(String.format("%04X: ", off));
			StringBuilder chars = new StringBuilder();
			for (int i = off; i < off + 16; i++) {
				if (i < buf.length) {
					int b = buf[i] & 0xff;
					sb.append(String.format("%02X ", b));
					chars.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
				} else {
					sb.append("   ");
				}
				if (i == off + 7)
					sb.append(' ');
			}
			sb.append(' ').append(chars).append('\n');
		}
		return sb.toString();
	}
}
