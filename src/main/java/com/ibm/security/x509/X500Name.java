package com.ibm.security.x509;

import java.io.IOException;
import java.security.Principal;

import javax.security.auth.x500.X500Principal;

import com.ibm.security.util.DerOutputStream;

/**
 * An X.500 distinguished name, kept as its DER encoding. Names compare
 * equal when their canonical forms (RFC 5280 matching) are equal.
 */
public class X500Name implements Principal {

	private final X500Principal principal;

	/** Parses the DER encoding of a Name. */
	public X500Name(byte[] encoded) throws IOException {
		try {
			principal = new X500Principal(encoded);
		} catch (IllegalArgumentException e) {
			throw new IOException("bad X.500 name: " + e.getMessage(), e);
		}
	}

	public X500Name(X500Principal principal) {
		this.principal = principal;
	}

	/** Writes the DER encoding of the name. */
	public void encode(DerOutputStream out) throws IOException {
		out.write(principal.getEncoded());
	}

	public String getName() {
		return principal.toString();
	}

	public String toString() {
		return principal.toString();
	}

	public boolean equals(Object obj) {
		if (obj instanceof X500Name)
			return principal.equals(((X500Name) obj).principal);
		return (obj instanceof X500Principal) && principal.equals(obj);
	}

	public int hashCode() {
		return principal.hashCode();
	}
}
