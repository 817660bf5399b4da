package com.ibm.dtfj.sov.image;

/**
 * Thrown by a reader given a file that is not of its format.
 */
public class UnsupportedFormatException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnsupportedFormatException(String message) {
		super(message);
	}
}
