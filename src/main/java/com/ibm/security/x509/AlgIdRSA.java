package com.ibm.security.x509;

/**
 * The rsaEncryption algorithm identifier (1.2.840.113549.1.1.1) with NULL parameters (RFC 3279).
 */
public class AlgIdRSA extends AlgorithmId {

	private static final long serialVersionUID = 1L;

	public AlgIdRSA() {
		super("1.2.840.113549.1.1.1", new byte[] { 0x05, 0x00 });
	}
}
