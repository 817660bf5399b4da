/*
 * Stand-in for the EBCDIC (code page 1047) string helper of the SVC dump format reader; it
 * decodes with the JDK's Cp1047 charset.
 */
package com.ibm.jvm.svcdump;

import java.io.UnsupportedEncodingException;

public class Cp1047 {
	private Cp1047() {
	}

	public static String getString(byte[] bytes) {
		try {
			return new String(bytes, "Cp1047");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e.toString());
		}
	}
}
