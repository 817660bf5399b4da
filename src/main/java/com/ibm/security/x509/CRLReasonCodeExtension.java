package com.ibm.security.x509;

import java.io.IOException;

import com.ibm.security.util.DerValue;

/**
 * The CRL entry reason code extension (RFC 5280 5.3.1). Attribute for
 * {@link #get(String)}: "reason" (Integer).
 */
public class CRLReasonCodeExtension {

	private final int reason;

	/**
	 * @param critical whether the extension is critical
	 * @param value the extension value (a DER ENUMERATED) as a byte[]
	 */
	public CRLReasonCodeExtension(Boolean critical, Object value)
			throws IOException {
		DerValue v = new DerValue((byte[]) value);
		byte[] b = v.getValue();
		if (v.getTag() != 0x0a || b.length == 0)
			throw new IOException("reason code is not an ENUMERATED");
		reason = new java.math.BigInteger(b).intValue();
	}

	public Object get(String name) throws IOException {
		if (name.equals("reason"))
			return Integer.valueOf(reason);
		throw new IOException("Attribute name not recognized: " + name);
	}
}
