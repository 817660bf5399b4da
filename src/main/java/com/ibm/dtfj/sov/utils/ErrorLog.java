package com.ibm.dtfj.sov.utils;

/**
 * Reports errors found while reading a dump on standard error.
 */
public class ErrorLog {

	private ErrorLog() {
	}

	public static void output(String message) {
		System.err.println("ERROR: " + message);
	}
}
