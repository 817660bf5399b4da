package com.ibm.security.x509;

import java.io.IOException;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

/**
 * The issuing distribution point CRL extension (RFC 5280 5.2.5). Attributes
 * for {@link #get(String)}: "user_certs_only" and "ca_certs_only" (Boolean),
 * "reasons" (ReasonFlags, or null for all reasons).
 */
public class IssuingDistributionPointExtension {

	private boolean userCertsOnly;

	private boolean caCertsOnly;

	private ReasonFlags reasons;

	/** Reads the extension value (the contents of its OCTET STRING). */
	public IssuingDistributionPointExtension(byte[] value) throws IOException {
		DerValue seq = new DerValue(value);
		if (seq.getTag() != DerValue.tag_Sequence)
			throw new IOException("IssuingDistributionPoint is not a SEQUENCE");
		DerInputStream in = new DerInputStream(seq.getValue());
		while (in.available() > 0) {
			DerValue v = in.getDerValue();
			byte[] b = v.getValue();
			switch (v.getTag() & 0x1f) {
			case 1:
				userCertsOnly = b.length > 0 && b[0] != 0;
				break;
			case 2:
				caCertsOnly = b.length > 0 && b[0] != 0;
				break;
			case 3:
				reasons = new ReasonFlags(b);
				break;
			default:
			}
		}
	}

	public Object get(String name) throws IOException {
		if (name.equals("user_certs_only"))
			return Boolean.valueOf(userCertsOnly);
		if (name.equals("ca_certs_only"))
			return Boolean.valueOf(caCertsOnly);
		if (name.equals("reasons"))
			return reasons;
		throw new IOException("Attribute name not recognized: " + name);
	}
}
