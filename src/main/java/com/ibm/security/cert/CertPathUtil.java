package com.ibm.security.cert;

import java.io.IOException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.DistributionPoint;
import com.ibm.security.x509.GeneralName;
import com.ibm.security.x509.GeneralNames;
import com.ibm.security.x509.X500Name;
import com.ibm.security.x509.X509CRLImpl;

/**
 * Static helpers of the revocation checker: issuers, extensions, reasons
 * and directory access. A reasons array (indexed as ReasonFlags) of null
 * stands for all reasons.
 */
public class CertPathUtil {

	private static final int CRL_SIGN = 6;

	private CertPathUtil() {
	}

	/**
	 * The trust anchor that issued the certificate: its name is the
	 * certificate's issuer and its key verifies the certificate.
	 */
	public static TrustAnchor findIssuer(X509Certificate cert,
			Collection trustAnchors, String sigProvider)
			throws CertPathValidatorException {
		if (trustAnchors != null) {
			for (Iterator i = trustAnchors.iterator(); i.hasNext();) {
				TrustAnchor anchor = (TrustAnchor) i.next();
				X509Certificate caCert = anchor.getTrustedCert();
				PublicKey key = (caCert != null) ? caCert.getPublicKey()
						: anchor.getCAPublicKey();
				if (IBMCertPathHelper.getCA(anchor).equals(
						cert.getIssuerX500Principal())
						&& verify(cert, key, sigProvider))
					return anchor;
			}
		}
		throw new CertPathValidatorException("No trust anchor issued "
				+ cert.getSubjectX500Principal());
	}

	/**
	 * True when the collection holds the certificate or a certificate that
	 * issued it.
	 */
	public static boolean findIssuerForCRSCheck(X509Certificate cert,
			Collection trusted, String sigProvider) {
		if (trusted != null) {
			for (Iterator i = trusted.iterator(); i.hasNext();) {
				X509Certificate c = (X509Certificate) i.next();
				if (c.equals(cert))
					return true;
				if (c.getSubjectX500Principal().equals(
						cert.getIssuerX500Principal())
						&& verify(cert, c.getPublicKey(), sigProvider))
					return true;
			}
		}
		return false;
	}

	/**
	 * The certificate whose key signed the CRL, searched among the trusted
	 * path certificates, the trust anchors and the certificates of the cert
	 * stores; null if none. A certificate with a key usage that lacks CRL
	 * signing is passed over.
	 */
	public static X509Certificate findIssuerOfCRL(X509CRL crl,
			Collection trusted, Collection trustAnchors, Collection certStores,
			String sigProvider) throws CertificateNotYetValidException {
		List candidates = new ArrayList();
		if (trusted != null)
			candidates.addAll(trusted);
		if (trustAnchors != null) {
			for (Iterator i = trustAnchors.iterator(); i.hasNext();) {
				X509Certificate c = ((TrustAnchor) i.next()).getTrustedCert();
				if (c != null)
					candidates.add(c);
			}
		}
		if (certStores != null) {
			X509CertSelector selector = new X509CertSelector();
			selector.setSubject(crl.getIssuerX500Principal());
			for (Iterator i = certStores.iterator(); i.hasNext();) {
				try {
					candidates.addAll(((CertStore) i.next())
							.getCertificates(selector));
				} catch (CertStoreException e) {
					// a failing store holds no candidates
				}
			}
		}
		for (Iterator i = candidates.iterator(); i.hasNext();) {
			X509Certificate c = (X509Certificate) i.next();
			if (verifyCRLIssuer(crl, c.getPublicKey(), new X500Name(c
					.getSubjectX500Principal()), sigProvider) != 0)
				continue;
			boolean[] keyUsage = getKeyUsage(c);
			if (keyUsage == null || keyUsage[CRL_SIGN])
				return c;
		}
		return null;
	}

	/**
	 * 0 when the CRL names the issuer given and the key verifies it, 1
	 * otherwise.
	 */
	public static int verifyCRLIssuer(X509CRL crl, PublicKey key,
			Principal issuer, String sigProvider)
			throws CertificateNotYetValidException {
		if (!new X500Name(crl.getIssuerX500Principal()).equals(issuer))
			return 1;
		try {
			if (sigProvider == null)
				crl.verify(key);
			else
				crl.verify(key, sigProvider);
			return 0;
		} catch (Exception e) {
			return 1;
		}
	}

	private static boolean verify(X509Certificate cert, PublicKey key,
			String sigProvider) {
		try {
			if (sigProvider == null)
				cert.verify(key);
			else
				cert.verify(key, sigProvider);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** {Integer path length (-1 for no CA), Boolean is CA}. */
	public static Object[] getBasicConstraints(X509Certificate cert) {
		int pathLen = cert.getBasicConstraints();
		return new Object[] { Integer.valueOf(pathLen),
				Boolean.valueOf(pathLen != -1) };
	}

	/** The key usage bits (at least 9), or null when there is none. */
	public static boolean[] getKeyUsage(X509Certificate cert) {
		boolean[] ku = cert.getKeyUsage();
		if (ku == null || ku.length >= 9)
			return ku;
		boolean[] padded = new boolean[9];
		System.arraycopy(ku, 0, padded, 0, ku.length);
		return padded;
	}

	/** The CRL distribution points of the certificate, or null. */
	public static DistributionPoint[] getCRLDistributionPoints(
			X509Certificate cert) {
		byte[] ext = cert.getExtensionValue("2.5.29.31");
		if (ext == null)
			return null;
		try {
			DerInputStream in = new DerInputStream(new DerValue(ext)
					.getOctetString());
			DerValue[] points = in.getSequence(2);
			DistributionPoint[] result = new DistributionPoint[points.length];
			for (int i = 0; i < points.length; i++)
				result[i] = new DistributionPoint(points[i]);
			return result;
		} catch (IOException e) {
			return null;
		}
	}

	/** The first directory name of the names, or null. */
	public static Principal findDNCRLIssuer(GeneralNames names) {
		if (names != null) {
			for (int i = 0; i < names.size(); i++) {
				if (names.get(i).getType() == GeneralName.NAME_DIRECTORY)
					return (Principal) names.get(i).getName();
			}
		}
		return null;
	}

	/**
	 * The first HTTP or LDAP URI of the names, else the first directory
	 * name, else null.
	 */
	public static GeneralName getSupportedNameObjectFromGeneralNames(
			GeneralNames names) {
		if (names == null)
			return null;
		GeneralName dn = null;
		for (int i = 0; i < names.size(); i++) {
			GeneralName name = names.get(i);
			if (name.getType() == GeneralName.NAME_URI) {
				String uri = (String) name.getName();
				if (isHTTPURI(uri) || isLDAPURI(uri))
					return name;
			} else if (name.getType() == GeneralName.NAME_DIRECTORY
					&& dn == null) {
				dn = name;
			}
		}
		return dn;
	}

	/** Removes the kind label of a GeneralName string, e.g. "URIName: ". */
	public static String stripJunk(String name) {
		return name.replaceFirst("^[A-Za-z0-9]*Name:", "").trim();
	}

	public static boolean isHTTPURI(String uri) {
		return uri.toLowerCase(Locale.ROOT).startsWith("http://");
	}

	public static boolean isLDAPURI(String uri) {
		return uri.toLowerCase(Locale.ROOT).startsWith("ldap://");
	}

	/** A directory context on the LDAP server of the URL, or null. */
	public static DirContext getDirContext(String ldapURL) {
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, ldapURL);
		env.put("com.sun.jndi.ldap.connect.timeout", "10000");
		env.put("com.sun.jndi.ldap.read.timeout", "10000");
		env.put("java.naming.ldap.attributes.binary",
				"authorityRevocationList certificateRevocationList deltaRevocationList");
		try {
			return new InitialDirContext(env);
		} catch (NamingException e) {
			return null;
		}
	}

	/**
	 * Reads CRL attributes of a directory entry. Each attribute name of the
	 * list, with or without ";binary", has a slot in the order of first
	 * appearance (at least 3 slots); slots without a readable CRL are null.
	 */
	public static X509CRLImpl[] retrieveCRLs(DirContext ctx, String dn,
			String[] attrIDs) {
		List slots = new ArrayList();
		for (int i = 0; i < attrIDs.length; i++) {
			String id = baseName(attrIDs[i]);
			if (!slots.contains(id))
				slots.add(id);
		}
		X509CRLImpl[] crls = new X509CRLImpl[Math.max(3, slots.size())];
		try {
			Attributes attrs = ctx.getAttributes(dn, attrIDs);
			for (NamingEnumeration e = attrs.getAll(); e.hasMore();) {
				Attribute attr = (Attribute) e.next();
				int slot = slots.indexOf(baseName(attr.getID()));
				Object value = attr.get();
				if (slot >= 0 && crls[slot] == null && value instanceof byte[]) {
					try {
						crls[slot] = new X509CRLImpl((byte[]) value);
					} catch (java.security.cert.CRLException ce) {
						// an unreadable CRL leaves its slot empty
					}
				}
			}
		} catch (NamingException e) {
			// a directory failure gives no CRLs
		}
		return crls;
	}

	private static String baseName(String attrID) {
		int semi = attrID.indexOf(';');
		return ((semi < 0) ? attrID : attrID.substring(0, semi))
				.toLowerCase(Locale.ROOT);
	}

	/** True when the reasons cover at least one of the user's reasons. */
	public static boolean minimalUserReasonsSatisfied(boolean[] userReasons,
			boolean[] reasons) {
		if (reasons == null || userReasons == null)
			return true;
		for (int i = 0; i < Math.min(userReasons.length, reasons.length); i++) {
			if (userReasons[i] && reasons[i])
				return true;
		}
		return false;
	}

	/** True when the reasons cover every one of the user's reasons. */
	public static boolean allUserReasonsSatisfied(boolean[] userReasons,
			boolean[] reasons) {
		if (reasons == null || userReasons == null)
			return true;
		for (int i = 0; i < userReasons.length; i++) {
			if (userReasons[i] && (i >= reasons.length || !reasons[i]))
				return false;
		}
		return true;
	}

	/** Adds the reasons to the union (null reasons: all of them). */
	public static void unionReasons(boolean[] union, boolean[] reasons) {
		for (int i = 0; i < union.length; i++) {
			if (reasons == null || (i < reasons.length && reasons[i]))
				union[i] = true;
		}
	}
}
