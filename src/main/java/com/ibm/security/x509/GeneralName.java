package com.ibm.security.x509;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.ibm.security.util.DerValue;

/**
 * One GeneralName (RFC 5280 4.2.1.6). The type is its context tag number:
 * 4 directory name, 6 URI, and so on. A URI is decoded to a String, a
 * directory name to an {@link X500Name}; other forms stay raw.
 */
public class GeneralName {

	public static final int NAME_DIRECTORY = 4;

	public static final int NAME_URI = 6;

	private final int type;

	private final Object name;

	public GeneralName(DerValue value) throws IOException {
		type = value.getTag() & 0x1f;
		byte[] contents = value.getValue();
		switch (type) {
		case NAME_DIRECTORY:
			name = new X500Name(contents);
			break;
		case NAME_URI:
			name = new String(contents, StandardCharsets.US_ASCII);
			break;
		default:
			name = contents;
		}
	}

	public int getType() {
		return type;
	}

	/** The name: a String, an X500Name, or the raw contents octets. */
	public Object getName() {
		return name;
	}

	/** The name with a label of its kind, e.g. "URIName: ldap://host/cn=CA". */
	public String toString() {
		switch (type) {
		case NAME_DIRECTORY:
			return name.toString();
		case NAME_URI:
			return "URIName: " + name;
		default:
			return "GeneralName type " + type;
		}
	}
}
