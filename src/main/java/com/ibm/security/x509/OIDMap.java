package com.ibm.security.x509;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the attribute names of the X.509 extensions to their object
 * identifiers.
 */
public class OIDMap {

	private static final Map<String, String> oids = new HashMap<String, String>();

	static {
		oids.put("x509.info.extensions.CRLDistributionPoints", "2.5.29.31");
	}

	private OIDMap() {
	}

	/** The object identifier (dotted form) for the name, or null. */
	public static String getOID(String name) {
		return oids.get(name);
	}
}
