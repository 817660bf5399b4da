package com.ibm.security.x509;

import java.io.IOException;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

/**
 * One DistributionPoint of the CRL distribution points extension
 * (RFC 5280 4.2.1.13): the point's name, the reasons it covers and the CRL
 * issuer, each optional. The parts are decoded when asked for.
 */
public class DistributionPoint {

	private DerValue name;

	private DerValue reasons;

	private DerValue issuer;

	public DistributionPoint(DerValue value) throws IOException {
		if (value.getTag() != DerValue.tag_Sequence)
			throw new IOException("DistributionPoint is not a SEQUENCE");
		DerInputStream in = new DerInputStream(value.getValue());
		while (in.available() > 0) {
			DerValue v = in.getDerValue();
			switch (v.getTag() & 0x1f) {
			case 0:
				name = new DerInputStream(v.getValue()).getDerValue();
				break;
			case 1:
				reasons = v;
				break;
			case 2:
				issuer = v;
				break;
			default:
				throw new IOException("bad DistributionPoint element");
			}
		}
	}

	/** The reasons covered, or null for all reasons. */
	public ReasonFlags getReasons() throws IOException {
		return (reasons == null) ? null : new ReasonFlags(reasons.getValue());
	}

	/** The CRL issuer, or null when the certificate's issuer signs the CRL. */
	public GeneralNames getIssuer() throws IOException, GeneralNamesException {
		return (issuer == null) ? null : new GeneralNames(issuer);
	}

	/**
	 * The full name of the point as {@link GeneralNames}, or null when the
	 * point has no name.
	 */
	public Object getName() throws IOException, GeneralNamesException {
		if (name == null)
			return null;
		if ((name.getTag() & 0x1f) != 0)
			throw new GeneralNamesException(
					"name relative to the CRL issuer is not supported");
		return new GeneralNames(name);
	}
}
