package com.ibm.security.x509;

import java.io.IOException;
import java.math.BigInteger;

import com.ibm.security.util.DerValue;

/**
 * The delta CRL indicator extension (RFC 5280 5.2.4): the number of the
 * base CRL that a delta CRL updates. Attribute for {@link #get(String)}:
 * "value" (BigInteger).
 */
public class DeltaCRLIndicatorExtension {

	private final BigInteger baseNumber;

	/**
	 * @param critical whether the extension is critical
	 * @param value the extension value (a DER INTEGER) as a byte[]
	 */
	public DeltaCRLIndicatorExtension(Boolean critical, Object value)
			throws IOException {
		baseNumber = new DerValue((byte[]) value).getInteger();
	}

	public Object get(String name) throws IOException {
		if (name.equals("value"))
			return baseNumber;
		throw new IOException("Attribute name not recognized: " + name);
	}
}
