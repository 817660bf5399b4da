package com.ibm.security.x509;

/**
 * Thrown when a GeneralNames value cannot be decoded or holds no name.
 */
public class GeneralNamesException extends Exception {

	private static final long serialVersionUID = 1L;

	public GeneralNamesException(String message) {
		super(message);
	}
}
