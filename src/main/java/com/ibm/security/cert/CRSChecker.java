/*
 * Determines the revocation status of each certificate in a certification path from CRLs, as a
 * PKIX checker that runs in reverse, starting at the certificate issued by a trust anchor. The
 * constructor loads CRLs from the given cert stores into an in-memory table keyed by issuer. It
 * also finds the trust anchor that issued the last certificate. check() consults that table first;
 * if the status is still unknown and a system property allows it, check() follows the
 * certificate's CRL distribution points over HTTP or LDAP, caching composite CRLs in static tables
 * of CompositeCRL that all instances share. Each certificate that passes becomes the trust anchor
 * for the next one, so init(false) must reset that state before a path is checked again.
 */
package com.ibm.security.cert;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.CRLReasonCodeExtension;
import com.ibm.security.x509.DeltaCRLIndicatorExtension;
import com.ibm.security.x509.DistributionPoint;
import com.ibm.security.x509.GeneralName;
import com.ibm.security.x509.GeneralNames;
import com.ibm.security.x509.GeneralNamesException;
import com.ibm.security.x509.IssuingDistributionPointExtension;
import com.ibm.security.x509.OIDMap;
import com.ibm.security.x509.ReasonFlags;
import com.ibm.security.x509.X509CRLEntryImpl;
import com.ibm.security.x509.X509CRLImpl;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.security.PublicKey;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

public class CRSChecker extends PKIXCertPathChecker {
	/**
	 * When non-null, every diagnostic in this class is printed to System.out with a "CERTPATH:"
	 * prefix.
	 */
	static final private Debug debug = Debug.getInstance("certpath");

	/**
	 * The one OID reported by getSupportedExtensions, so the PKIX validator counts the CRL
	 * distribution points extension as processed by this checker.
	 */
	final static String[] myExtensions = new String[] { OIDMap.getOID(
			"x509.info.extensions.CRLDistributionPoints").toString() };
	/**
	 * Directory attribute names passed to retrieveDeltaCRL and retrieveBaseCRL by
	 * updateCompositeCRL: delta CRLs, CRLs for end-entity certificates and CRLs for CA
	 * certificates.
	 */
	final static String[] deltaCRLAttrIDArray = { "deltaRevocationList" };
	final static String[] baseCRLAttrIDArray = { "certificateRevocationList" };
	final static String[] baseARLAttrIDArray = { "authorityRevocationList" };
	// LDAP attribute IDs, including the binary variants
	final static String[] allCRLAttrIDArray = { "authorityRevocationList",
		"authorityRevocationList;binary",
		"certificateRevocationList",
		"certificateRevocationList;binary",
		"deltaRevocationList",
		"deltaRevocationList;binary" };
	/**
	 * Read again by setCRLCache to build the LDAP issuer selector, and attached to every
	 * CertPathValidatorException thrown by check.
	 */
	private CertPath certPath;
	private Collection certStores;
	/**
	 * When true, each certificate that passes check is added to willBeTrustedCollection, so it can
	 * later be accepted as the issuer of a CRL.
	 */
	private boolean trustCertPathForCRLs;
	private boolean useDeltas;
	private Set trustBaseSet;
	private Date validationDate;
	/**
	 * Fixed at construction; currentCertIndex is reset from it by init.
	 */
	private int numberOfCertsInCertPath;
	private String sigProvider;
	/**
	 * Holds only the stores whose type is "Collection", or null when there are none; assigned once
	 * in the constructor.
	 */
	private Collection ibmCollectionCertStores = null;
	/**
	 * Index reported in exceptions. It starts at the last certificate and each call to check
	 * lowers it by one, which matches the reverse order in which the validator passes
	 * certificates.
	 */
	private int currentCertIndex;
	/**
	 * Certificates of this path that have already passed, searched before the trust anchors when a
	 * CRL issuer is looked up or checked for trust.
	 */
	private Vector willBeTrustedCollection;
	/**
	 * Maps a CRL issuer Principal to an ArrayList of X509CRLImpl objects. It is filled once by
	 * setCRLCache during construction and is only read after that, by checkCRLCache.
	 */
	private Hashtable CRLCache = new Hashtable();
	/**
	 * Seven reason flags with index 0 cleared. The same array is passed to
	 * processDistributionPoints for every certificate.
	 */
	private boolean[] userReasons = { false, true, true, true, true, true,
			true }; // no "unused"
	/**
	 * Issuer of the certificate being checked. It is replaced by each certificate that passes, so
	 * the next certificate's CRLs are verified with its issuer's key.
	 */
	private TrustAnchor trustAnchor;
	/**
	 * The anchor found by the constructor, kept so init can restore trustAnchor before another
	 * pass over the path.
	 */
	private TrustAnchor pathTrustAnchor;
	/**
	 * Milliseconds for which a composite CRL fetched over LDAP is reused without another fetch:
	 * 30000 ms is 30 seconds.
	 */
	private static final int CHECK_INTERVAL = 30000;

	/**
	 * Stores the settings, builds the in-memory CRL table and finds the trust anchor that issued
	 * the last certificate. If no anchor is found, construction fails with the index of that
	 * certificate.
	 */
	public CRSChecker(CertPath certPath, Collection certStores,
			boolean trustCertPathForCRLs, boolean useDeltas, Set trustBaseSet,
			Date validationDate, boolean ignoreCompositeCRLs, String sigProvider)
			throws CertPathValidatorException {
		this.certPath = certPath;
		this.certStores = certStores;
		this.trustCertPathForCRLs = trustCertPathForCRLs;
		this.useDeltas = useDeltas;
		this.trustBaseSet = trustBaseSet;
		this.validationDate = validationDate;
		this.sigProvider = sigProvider;
		List certs = certPath.getCertificates();
		numberOfCertsInCertPath = certs.size();
		// Check order is reverse, so the first certificate checked is the one at the end of the
		// list.
		currentCertIndex = numberOfCertsInCertPath - 1;
		willBeTrustedCollection = new Vector();
		ibmCollectionCertStores = getIBMCollectionCertStores(certStores);
		// setCRLCache reads the certPath field, so certPath must already be assigned when this
		// runs.
		CRLCache = setCRLCache(certStores);
		X509Certificate trustCert = null;
		// For an empty path no anchor is looked up and trustAnchor stays null.
		if (numberOfCertsInCertPath > 0) {
			trustCert = (X509Certificate) certs
					.get(numberOfCertsInCertPath - 1);
		}
		if (trustCert != null) {
			trustAnchor = null;
			try {
				trustAnchor = CertPathUtil.findIssuer(trustCert, trustBaseSet,
						sigProvider);
				pathTrustAnchor = trustAnchor;

			} catch (CertPathValidatorException e) {
				throw new CertPathValidatorException(
						"The certificate issued by "
								+ trustCert.getIssuerDN().toString()
								+ " is not trusted", e, certPath,
						numberOfCertsInCertPath - 1);
			}
		}
	}

	/**
	 * Only the reverse direction is supported. Resetting the index, the current anchor and the
	 * trusted collection lets the same instance check the path again, while CRLCache keeps what
	 * the constructor loaded.
	 */
	public void init(boolean forward) throws CertPathValidatorException {
		if (forward) {
			throw new CertPathValidatorException(
					"The direction of forward is not supported");
		}
		currentCertIndex = numberOfCertsInCertPath - 1;
		trustAnchor = pathTrustAnchor;
		willBeTrustedCollection = new Vector();
	}

	/**
	 * A new set is built on each call, so callers may change it without touching myExtensions.
	 */
	public Set getSupportedExtensions() {
		return new HashSet(Arrays.asList(myExtensions));
	}

	public boolean isForwardCheckingSupported() {
		return false;
	}

	/**
	 * Gets a status code from checkCRLCache, then from the distribution points if the code is
	 * still unknown (2001). Any code other than 2000 becomes a CertPathValidatorException. On
	 * success the certificate becomes the anchor for the next certificate down the path.
	 */
	public void check(Certificate certificate, Collection collection)
			throws CertPathValidatorException {
		int status = 2001; // statusUnknown;
		String message = null;
		X509Certificate cert = (X509Certificate) certificate;
		// Other certificate implementations are re-parsed from their encoding; a parse failure
		// becomes a CertPathValidatorException.
		if (!(cert instanceof X509CertImpl)) {
			try {
				cert = new X509CertImpl(cert.getEncoded());
			} catch (CertificateException ce) {
				throw new CertPathValidatorException(ce.getMessage());
			}
		}
		// This is the self-signed case
		if (cert.getIssuerDN().equals(cert.getSubjectDN())) {
			try {
				trustAnchor = new TrustAnchor(cert, null);
			} catch (IllegalArgumentException e) {
				throw new CertPathValidatorException(
						"Fail to instantiate trust anchor for certificate revocation status processing",
						e, certPath, currentCertIndex);
			}
			currentCertIndex--;
			return;
		}
		// Element 1 of the array from getBasicConstraints is a Boolean CA flag. It selects CA or
		// end-entity scoping for the CRL lookups.
		int isCA = ((Boolean) CertPathUtil.getBasicConstraints(cert)[1])
				.booleanValue() ? 1 : 0;
		status = checkCRLCache(cert, trustAnchor, isCA == 1);
		// CRLDP check enabled by system property
		if (status == 2001) {
			// Distribution points are consulted only when the in-memory table gave no answer and
			// the property allows it; a certificate without the extension stays unknown.
			boolean crldpEnabled = checkCRLDPEnabled();
			if (crldpEnabled) {
				if (debug != null)
					System.out
							.println("CERTPATH: check distribution points in certificate:"
									+ cert.toString());
				DistributionPoint[] distributionPoints = CertPathUtil
						.getCRLDistributionPoints(cert);
				if (distributionPoints != null) {
					if (debug != null)
						System.out
								.println("CERTPATH: get distribution points");
					status = processDistributionPoints(distributionPoints,
							cert, willBeTrustedCollection, certStores,
							useDeltas, trustBaseSet, (isCA == 1),
							validationDate, userReasons, sigProvider);
				}
			} else if (debug != null) {
				System.out
						.println("CERTPATH: CRL distribution point extension check is disabled");
			}
		}
		String subject = cert.getSubjectDN().toString();

		// Revoked codes are 1000 plus the CRL reason code. For example, keyCompromise (1) gives
		// 1001 and certificateHold (6) gives 1006. Reason codes above 6 fall to the default branch
		// and are reported as an internal error.
		switch (status) {
		case 2000: // statusIsTrue:
			break;
		case 1000: // unusedBit:
			message = "The certificate with subject ("
					+ subject
					+ ") has been revoked for an unspecified reason.";
			break;
		case 1001: // userKeyCompromiseCode:
			message = "The certificate with subject ("
					+ subject
					+ ") has been revoked because the key has been compromised.";
			break;
		case 1002: // caKeyCompromiseCode:
			message = "The certificate with subject ("
					+ subject
					+ ") has been revoked because the CA key has been compromised.";
			break;
		case 1003: // affiliationChangeCode:
			message = "The certificate with subject ("
					+ subject
					+ ") has been revoked because the owner's affiliation has changed.";
			break;
		case 1004: // supersededCode:
			message = "The certificate with subject (" + subject
					+ ") has been revoked because is is superseded.";
			break;
		case 1005: // cessationOfOperationCode:
			message = "The certificate with subject ("
					+ subject
					+ ") has been revoked because of cessation of operation.";
			break;
		case 1006: // certificateOnHoldCode:
			message = "The certificate with subject (" + subject
					+ ") has been put on hold.";
			break;
		case 2002: // statusRevokedUnknown:
			message = "The certificate with subject (" + subject
					+ ") has been revoked, revocation reason unknown.";
			break;
		case 2001: // statusIsUnknown:
			message = "The revocation status of the certificate with subject ("
					+ subject + ") could not be determined.";
			break;
		default: // internal error
			message = "An internal error has occurred in processing the certificate:"
					+ status;
		}
		// Every status except 2000 sets a message, so unknown status also fails validation at this
		// certificate's index.
		if (message != null) {
			throw new CertPathValidatorException(message, null, certPath,
					currentCertIndex);
		}
		try {
			// The passing certificate's key and name are used to verify the CRLs of the next
			// certificate checked.
			trustAnchor = new TrustAnchor(cert, null);
		} catch (IllegalArgumentException e) {
			throw new CertPathValidatorException(
					"Fail to instantiate trust anchor for certificate revocation status processing",
					e, certPath, currentCertIndex);
		}

		currentCertIndex--;
		if (this.trustCertPathForCRLs) {
			willBeTrustedCollection.add(cert);
		}
	}

	/**
	 * Searches the CRLs held in CRLCache for the anchor's subject name. Each CRL is skipped if
	 * stale, if its signature fails under the anchor key, or if its issuing distribution point
	 * scope excludes this kind of certificate. The first CRL that lists the serial number ends the
	 * search with a revoked code. Otherwise the result is 2000 only if some base CRL passed, and
	 * 2001 in every other case.
	 */
	int checkCRLCache(X509Certificate cert, TrustAnchor anchor, boolean isCA)
			throws CertPathValidatorException {
		int result = 2001;// CRSResult.statusIsUnknown;
		X509CRL currentCRL = null;
		// An anchor built from a name and key alone has no certificate, so the key usage test is
		// skipped and the name and key come from the anchor.
		X509Certificate cacert = anchor.getTrustedCert();
		boolean[] cert_keyusage = (cacert == null) ? null : CertPathUtil.getKeyUsage(cacert);
		// An issuer whose key usage is present but lacks bit 6 (CRL signing) cannot vouch for
		// this certificate: it is reported as unknown without looking at any CRL.
		if (cert_keyusage != null
				&& cert_keyusage[6] == false) {
			if (debug != null)
				System.out
						.println("CERTPATH: This certificate is not for CRL signing, serial number="
								+ cacert.getSerialNumber());
			return 2001; // statusIsUnknown
		}

		Principal trustCaPrin;
		PublicKey trustCaPubKey;
		if (cacert != null) {
			// Re-parsed so the subject and key come from an X509CertImpl; a parse failure is
			// thrown as a CertPathValidatorException.
			if (!(cacert instanceof X509CertImpl)) {
				try {
					cacert = new X509CertImpl(cacert.getEncoded());
				} catch (CertificateException ce) {
					throw new CertPathValidatorException(ce.getMessage());
				}
			}
			trustCaPrin = cacert.getSubjectDN();
			trustCaPubKey = cacert.getPublicKey();
		} else {
			trustCaPrin = com.ibm.security.cert.IBMCertPathHelper
					.getCA(anchor);
			trustCaPubKey = anchor.getCAPublicKey();
		}
		BigInteger targetCertSerialNumber = cert.getSerialNumber();
		// This flag is set by a base CRL that verified, is in scope and does not list the serial.
		boolean foundVerifiedCRL = false;
		ArrayList crls = getCRLCache(trustCaPrin);
		if (crls != null) {
			for (Iterator crlIt = crls.iterator(); crlIt.hasNext();) {
				currentCRL = (X509CRL) crlIt.next();
				// With no validation date, each CRL is compared with a fresh reading of the clock.
				java.util.Date currentTime = dateOrNow(validationDate);
				java.util.Date next = currentCRL.getNextUpdate();
				// Staleness is judged against validationDate (the current clock if none).
				if (next != null && next.before(currentTime)) {
					if (debug != null) {
						System.out
								.println("CERTPATH: We can't use this crl, nextUpdate is earlier than current time");
					}
					continue;
				}
				// Check Signature
				try {
					// Any exception from verify, not only a signature mismatch, just skips this
					// CRL.
					currentCRL.verify(trustCaPubKey);
				} catch (Exception e) {
					if (debug != null) {
						System.out
								.println("CERTPATH: Unable to verify CRL signature"
										+ e.toString()
										+ "CRL issuer="
										+ currentCRL.getIssuerDN().getName());
					}
					continue;
				}
				// Check IDP
				byte[] idp = currentCRL.getExtensionValue("2.5.29.28");
				if (idp != null) {
					try {
						byte[] encoded = (new DerValue(idp)).getOctetString();
						IssuingDistributionPointExtension newExt = new IssuingDistributionPointExtension(
								encoded);
						if (isCA == true) {
							if (((Boolean) newExt.get("user_certs_only"))
									.booleanValue()) {
								continue;
							}
						} else {
							if (((Boolean) newExt.get("ca_certs_only"))
									.booleanValue()) {
								continue;
							}
						}
					} catch (java.io.IOException e) {
					}
				}
				// a revoked entry ends the search
				X509CRLEntryImpl revoked = (X509CRLEntryImpl) currentCRL
						.getRevokedCertificate(targetCertSerialNumber);
				if (revoked != null) {
					// Check reason code
					byte[] axevalue = revoked.getExtensionValue("2.5.29.21");
					if (axevalue != null) {
						try {
							result = (1000 + ((Integer) (new CRLReasonCodeExtension(
									Boolean.FALSE,
									(new DerValue(axevalue)).getOctetString()))
									.get("reason"))
									.intValue()); // return abnormal reason
						} catch (java.io.IOException e) {
							result = 2002; //statusRevokedUnknown;
						}
					} else {
						result = 2002; //CRSResult.statusRevokedUnknown;
					}
					return result;
				}
				// Check delta CRL
				byte[] cri = currentCRL.getExtensionValue("2.5.29.27");
				if (cri != null) {
					try {
						byte[] encoded = (new DerValue(cri)).getOctetString();
						new DeltaCRLIndicatorExtension(Boolean.TRUE, encoded);
					} catch (IOException e) {
						if (debug != null) {
							System.out
									.println("CERTPATH: Failed to construct DeltaCRLIndicatorExtension"
											+ e.toString());
						}
					}
					if (debug != null) {
						System.out.println("CERTPATH: Delta crl: "
								+ currentCRL.getIssuerDN().getName());
					}
				} else {
					foundVerifiedCRL = true;
				}
			}
			//end for
			if (foundVerifiedCRL) {
				result = 2000;
			}
			if (debug != null) {
				System.out
						.println("CERTPATH: Verify crl in memory cache, result="
								+ result);
			}
		}

		return result;
	}

	/**
	 * Hashtable lookup relies on the Principal's hashCode. The fallback scan tests each key with
	 * equals, so a key that equals trustCaPrin but hashes differently is still found. Returns null
	 * when no key matches.
	 */
	ArrayList getCRLCache(Principal trustCaPrin) {
		ArrayList crls = (ArrayList) CRLCache.get(trustCaPrin);
			if (crls == null) {
			Principal p;
			for (Enumeration principals = CRLCache.keys(); principals.hasMoreElements();) {
				p = (Principal) principals.nextElement();
			    if (p.equals(trustCaPrin)) {
				crls = (ArrayList) CRLCache.get(p);
			break;
		    }
		}
		}
		if (debug != null) {
		if (crls == null) {
			System.out
					.println("CERTPATH: Inside memory cache, cannot find crl with issuer "
							+ trustCaPrin.getName());
		} else {
			System.out
			.println("CERTPATH: Found crl with issuer "
					+ trustCaPrin.getName() + " in memory cache");
		}
		}
		return crls;
	}

	/**
	 * Starts from 2000 and overwrites the status with each composite CRL whose issuer matches,
	 * stopping at the first revoked code. If no point covers any needed reason, a 2000 result is
	 * turned into 2001. For example, an empty array returns 2001. Points that give 2001 and then
	 * 2000 end with 2000.
	 */
	int processDistributionPoints(DistributionPoint[] distributionPoints,
			X509Certificate cert, Collection willBeTrusedCollection,
			Collection certStores, boolean useDeltas, Collection trustBaseSet,
			boolean isCA, Date validationDate, boolean[] userReasons,
			String sigProvider) throws CertPathValidatorException {
		int status = 2000;// statusIsTrue;
		boolean allUserReasonsCovered = false;
		for (int i = 0; i < distributionPoints.length; i++) {
			// process coveredUserReasons
			boolean[] good_userReasons = null;
			try {
				// An absent reasons field means the point covers all reasons, shown here as null.
				ReasonFlags rflags = distributionPoints[i].getReasons();
				if (rflags == null) {
					good_userReasons = null;
				} else {
					good_userReasons = rflags.getReasonFlags()
							.toBooleanArray();
				}
			} catch (IOException e) {
				if (debug != null) {
					System.out
							.println("CERTPATH: Exception in processing distribution points"
									+ e.toString());
				}
				throw new CertPathValidatorException(
						"An internal error has occurred in processing the certificate.",
						e);
			}
			// get the composite CRL for this distribution point
			CompositeCRL compositeCRL = getCompositeCRLFromDP(
					distributionPoints[i], cert, willBeTrusedCollection,
					certStores, useDeltas, trustBaseSet, isCA, validationDate,
					good_userReasons, sigProvider);
			if (compositeCRL != null) {
				// for security, compare the issuer name in compositeCRL with one
				// in certificate
				try {
					// The CRL must come from the DN in the point's cRLIssuer field, or from the
					// certificate's issuer when that field has no DN. A mismatch skips this point
					// without changing status or coverage.
					Principal crlIssuerPrin = CertPathUtil
							.findDNCRLIssuer(distributionPoints[i].getIssuer());
					if (crlIssuerPrin != null) {
						if (crlIssuerPrin.equals(compositeCRL.getIssuerName()))
							;
						else
							continue;
					} else if (cert.getIssuerDN().equals(
							compositeCRL.getIssuerName()))
						;
					else
						continue;
					// Only a CRL from the right issuer covers reasons.
					boolean[] crl_userReasons = compositeCRL.getReasons();
					// A null reasons array on either side counts as full coverage. Otherwise one
					// shared reason flag is enough, and once coverage is set it stays set for the
					// remaining points.
					if (crl_userReasons == null || good_userReasons == null) {
						allUserReasonsCovered = true;
					} else {
						if (!allUserReasonsCovered) {
							allUserReasonsCovered = intersectReasons(
									crl_userReasons, good_userReasons);
						}
					}
					status = compositeCRL.getStatus(
							cert.getSerialNumber(), validationDate);
					// stop at the first revoked status
					if (status != 2000 && status != 2001) {
						break;
					}
				} catch (IOException e) {
					if (debug != null) {
						System.out
								.println("CERTPATH: Error occurs when processing distribution points "
										+ e.toString());
					}
				} catch (GeneralNamesException e) {
					if (debug != null) {
						System.out
								.println("CERTPATH: Error occurs when processing distribution points "
										+ e.toString());
					}
				}
			}
		}// end for
		// Reached after all points, or after a revoked break, which leaves its code unchanged.
		if (status == 2000 // statusIsTrue
				&& !allUserReasonsCovered) {
			status = 2001;// statusIsUnknown;
		}
		return status;
	}

	/*
	 * Method which will return a compositeCRL (or null) to the processDistributionPoints method.
	 */
	CompositeCRL getCompositeCRLFromDP(DistributionPoint distributionPoint,
			X509Certificate cert, Collection willBeTrusedCollection,
			Collection certStores, boolean useDeltas, Collection trustBaseSet,
			boolean isCA, Date validationDate, boolean[] userReasons,
			String sigProvider) throws CertPathValidatorException {

		// Returns null when the point has no supported name, when the CRL cannot be fetched or
		// when its issuer is not trusted.
		CompositeCRL compositeCRL = null;

		// Search for DN CRL issuer
		GeneralNames dpIssuer = null;// issuer from DP
		// A point whose issuer field cannot be read is treated as having none, so the
		// certificate's issuer is used.
		try {
			dpIssuer = distributionPoint.getIssuer();

		} catch (IOException e) {
		} catch (GeneralNamesException e) {
		}
		Principal crlIssuerPrin = CertPathUtil.findDNCRLIssuer(dpIssuer);
		if (crlIssuerPrin == null) {
			crlIssuerPrin = cert.getIssuerDN();
		}
		GeneralName name = null;
		// A name that cannot be read leaves name null and the point yields no CRL.
		try {
			name = CertPathUtil
					.getSupportedNameObjectFromGeneralNames((GeneralNames) distributionPoint
							.getName());
		} catch (IOException e) {
		} catch (GeneralNamesException e) {
		}
		if (name != null) {
			if (name.getType() == 6) { // URI
				// The cleaned URI is also the key in the static composite CRL tables.
				String uri = CertPathUtil.stripJunk(name.toString());

				if (debug != null) {
					System.out
							.println("CERTPATH: Get a URI from distribution point: "
									+ uri);
				}

				compositeCRL = getCompositeCRLByDPName(uri, crlIssuerPrin,
						certStores, useDeltas, willBeTrusedCollection,
						trustBaseSet, isCA, validationDate, sigProvider);
				// Need to x509verify if certificate has not been trusted
				if (compositeCRL != null) {
					X509Certificate crlIssuerCert = compositeCRL
							.getIssuerCertificate();
					// Cached and new entries alike are rechecked, because the set of trusted path
					// certificates changes as the path is walked.
					if (!isIssuerTrusted(crlIssuerCert, willBeTrusedCollection,
							trustBaseSet, sigProvider)) {
						compositeCRL = null;
					}
				}
			} else if (name.getType() == 4) { // directory name

				// The directory name's string form is the issuer key for the cache and cert store
				// lookup, with allReasonsRequired false.
				compositeCRL = getCompositeCRLByIssuerName(name.toString(),
						validationDate, certStores, userReasons, false, isCA,
						willBeTrusedCollection, trustBaseSet, useDeltas,
						sigProvider);
			}
		}

		return compositeCRL;
	}

	/**
	 * Looks up the URI in the static CA or end-entity table, then refreshes or replaces the entry.
	 * HTTP entries are refetched when the server's Last-Modified value differs from the stored
	 * one. LDAP entries are refetched once they are older than CHECK_INTERVAL. For any other
	 * scheme the table entry is returned as found.
	 */
	CompositeCRL getCompositeCRLByDPName(String uri, Principal crlIssuerPrin,
			Collection certStores, boolean useDeltas,
			Collection willBeTrusedCollection, Collection trustBaseSet,
			boolean isCA, Date validationDate, String sigProvider)
			throws CertPathValidatorException {
		Hashtable compositeCRLHash;

		if (isCA == true)
			compositeCRLHash = CompositeCRL.CAcompositeCRLHashtable;
		else
			compositeCRLHash = CompositeCRL.EEcompositeCRLHashtable;

		String key = uri;
		CompositeCRL compositeCRL = null;
		compositeCRL = (CompositeCRL) compositeCRLHash.get(key);

		URL url = null;
		URLConnection urlConn = null;
		long lastmod = -1;
		boolean urlFormat = false;
		// Opening the connection only reads the Last-Modified header here; URLConnection reports 0
		// when the server sends none. On a failure urlFormat stays false.
		if (CertPathUtil.isHTTPURI(uri)) {
			try {
				url = new URL(uri);

				urlConn = url.openConnection();
				lastmod = urlConn.getLastModified();
				urlFormat = true;
			} catch (MalformedURLException e) {
				if (debug != null) {
					System.out
							.println("CERTPATH: exception thrown when trying to connect to "
									+ uri + ":" + e.toString());
				}
			} catch (IOException e) {
				if (debug != null) {
					System.out
							.println("CERTPATH: exception thrown when trying to connect to "
									+ uri + ":" + e.toString());
				}
			}

			if (compositeCRL != null) {
				// we've created the crl before
				if (debug != null) {
					System.out.println("CERTPATH: found a comp crl in the cache");
				}
				// For example, a stored time of 1000 against a server time of 2000 forces a new
				// download. The entry is kept only if update returns 1003; any other result,
				// including a failed download, makes this call return null.
				if (urlFormat && lastmod != compositeCRL.getModifiedTime()) {
					int updateStatus = 0;
					if (debug != null) {
						System.out.println("CERTPATH: current lastModified="
								+ lastmod + ", last lastModified="
								+ compositeCRL.getModifiedTime());
						System.out.println("CERTPATH: refresh it");
					}
					if (!(urlConn instanceof HttpURLConnection)) {
						throw new CertPathValidatorException(
								"distribution point name error");
					}
					X509CRL crlFromHost = getCRLWithHttp((HttpURLConnection) urlConn);
					if (crlFromHost != null) {
						updateStatus = compositeCRL.update(crlFromHost,
								validationDate, sigProvider, lastmod);
					}
					if (updateStatus != 1003) {
						compositeCRL = null;
					}
				} else if (compositeCRL.getNextUpdate().getTime() < dateOrNow(validationDate).getTime()) {
					compositeCRL = null;
				}
			} else if (urlFormat) { // first time for this URI, connect to server
				CompositeCRL[] compositeCRLs = new CompositeCRL[2];
				X509CRL crlFromHost = getCRLWithHttp((HttpURLConnection) urlConn);

				if (crlFromHost != null) {
					compositeCRL = new CompositeCRL(null);
					compositeCRL.update(crlFromHost);
					if (debug != null) {
						System.out
								.println("CERTPATH: Set lastmodified="
										+ lastmod);
					}

					compositeCRL.setModifiedTime(lastmod);
					X509Certificate crlIssuerCert = null;
					try {
						// Need to check signature if we can get the CRL
						// issuer certificate
						crlIssuerCert = CertPathUtil.findIssuerOfCRL(
								crlFromHost, willBeTrusedCollection,
								trustBaseSet, certStores, sigProvider);
					} catch (java.security.cert.CertificateNotYetValidException e) {
						crlIssuerCert = null;
					}

					if (crlIssuerCert == null) {
						compositeCRL = null;
					} else {
						compositeCRL.setIssuerCertificate(crlIssuerCert);
						// Need to x509verify if certificate has not
						// been trusted
						if (isIssuerTrusted(crlIssuerCert,
								willBeTrusedCollection, trustBaseSet,
								sigProvider)) {
							compositeCRLs[0] = compositeCRL;
							compositeCRLs[1] = compositeCRL;
						}
					}
				}
				if ((compositeCRLs[0]) != null && isCA == true) {
					CompositeCRL.CAcompositeCRLHashtable.put(key,
							compositeCRLs[0]);
				}
				if (compositeCRLs[1] != null && isCA == false) {
					CompositeCRL.EEcompositeCRLHashtable.put(key,
							compositeCRLs[1]);
				}
				if (isCA == true) {
					compositeCRL = compositeCRLs[0];
				} else {
					if (isCA == false) {
						compositeCRL = compositeCRLs[1];
					}
				}
			}
		} else if (CertPathUtil.isLDAPURI(uri)) {
			// LDAP case
			long currentTime = System.currentTimeMillis();
			if (compositeCRL != null) {
				// For example, an entry fetched at 100000 ms is reused at 125000 ms (25000 <
				// 30000) and fetched again at 131000 ms.
				if (currentTime - compositeCRL.getModifiedTime() < CHECK_INTERVAL) {
					if (debug != null) {
						System.out
								.println("CERTPATH: reuse the crl in cache within interval time");
					}
				} else {
					// must recreate, a new crl like situation
					compositeCRL = null;
				}
			}
			if (compositeCRL == null) {
				if (debug != null) {
					System.out
							.println("CERTPATH: fetch a crl from LDAP");
				}
				CompositeCRL[] compositeCRL_x = null;
				// When both slots are filled, slot 1 is stored last under the same key and becomes
				// the result.
				compositeCRL_x = createCompositeCRLWithDPName(uri,
						willBeTrusedCollection, certStores,
						sigProvider);

				if (compositeCRL_x[0] != null) {
					if (isCA == true) {
						CompositeCRL.CAcompositeCRLHashtable.put(
								key, compositeCRL_x[0]);
					} else {
						CompositeCRL.EEcompositeCRLHashtable.put(
								key, compositeCRL_x[0]);
					}
					compositeCRL = compositeCRL_x[0];
					// The local fetch time, not a server value, is the base for the interval test
					// above.
					compositeCRL.setModifiedTime(currentTime);
				}
				if (compositeCRL_x[1] != null) {
					if (isCA == true) {
						CompositeCRL.CAcompositeCRLHashtable.put(
								key, compositeCRL_x[1]);
					} else {
						CompositeCRL.EEcompositeCRLHashtable.put(
								key, compositeCRL_x[1]);
					}
					compositeCRL = compositeCRL_x[1];
					compositeCRL.setModifiedTime(currentTime);
				}
			}
		}

		return compositeCRL;
	}

	/**
	 * Splits the URI into server URL and DN, reads all CRL attributes from the directory, and
	 * wraps element 0 and element 1 of the result each in a composite CRL whose issuer was found
	 * and verified. The returned array always has two slots; both are null if the URI has no
	 * usable server and DN or if no directory context is obtained.
	 */
	CompositeCRL[] createCompositeCRLWithDPName(String uri,
			Collection willBeTrusedCollection, Collection certStores,
			String sigProvider) throws CertPathValidatorException {
		// Fetch both the base and the delta
		CompositeCRL[] compositeCRL = new CompositeCRL[2];

		String[] ldapURL_DN = getLDAPURLAndDN(uri);
		// The bitwise AND of the two 0/1 values is non-zero only when both parts were parsed.
		boolean ldapFormat = (((ldapURL_DN[0] != null) ? 1 : 0) & ((ldapURL_DN[1] != null) ? 1
				: 0)) != 0;
		if (ldapFormat) { // For LDAP, may be EE/CA here.
			DirContext ctx = CertPathUtil.getDirContext(ldapURL_DN[0]);
			if (ctx != null) {
				X509CRLImpl[] x509crls = CertPathUtil.retrieveCRLs(ctx,
						ldapURL_DN[1], allCRLAttrIDArray);
				// Stays null, so createOneCompositeCRL searches for the issuer of each CRL itself.
				X509Certificate crlIssuerCert = null;
				X509CRLImpl baseCRLFromHost = x509crls[0];
				// Need to check signature if we can get the CRL
				// issuer certificate
				CompositeCRL caCompositeCRL = createOneCompositeCRL(
						ldapURL_DN[1], willBeTrusedCollection, certStores,
						baseCRLFromHost, crlIssuerCert, sigProvider);
				X509CRLImpl baseEECRLFromHost = x509crls[1];
				CompositeCRL eeCompositeCRL = createOneCompositeCRL(
						ldapURL_DN[1], willBeTrusedCollection, certStores,
						baseEECRLFromHost, crlIssuerCert, sigProvider);
				compositeCRL[0] = caCompositeCRL;
				compositeCRL[1] = eeCompositeCRL;
				// the delta is applied to the second composite CRL only
				if (x509crls[2] != null && compositeCRL[1] != null)
					compositeCRL[1].refresh(x509crls[2]);
			}
		}

		return compositeCRL;
	}

	/** The validation date, or the current time when the checker has none. */
	private static Date dateOrNow(Date validationDate) {
		return validationDate != null ? validationDate : new Date();
	}

	/**
	 * Parses a single CRL from the response body. Malformed URL, CRL parse and I/O failures all
	 * give null, and the stream is closed in every case, ignoring errors on close.
	 */
	X509CRL getCRLWithHttp(HttpURLConnection urlConn) {
		X509CRL crlFromHost = null;
		InputStream in = null;

		try {
			in = urlConn.getInputStream();
			crlFromHost = (X509CRL) new CertificateFactoryImpl()
					.engineGenerateCRL(in);

		} catch (java.net.MalformedURLException e) {
			if (debug != null) {
				System.out
						.println("CERTPATH: Failed to retrieve CRL from "
								+ urlConn.getURL());
				e.printStackTrace();
			}

		} catch (CRLException e) {
			if (debug != null) {
				System.out
						.println("CERTPATH: Failed to retrieve CRL from "
								+ urlConn.getURL());
				e.printStackTrace();
			}

		} catch (IOException e) {
			if (debug != null) {
				System.out
						.println("CERTPATH: Failed to retrieve CRL from "
								+ urlConn.getURL());
				e.printStackTrace();
			}

		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return crlFromHost;
	}

	/**
	 * Returns null when there is no CRL or no issuer can be confirmed. A supplied issuer is kept
	 * only when verifyCRLIssuer returns 0; otherwise the issuer is searched among the path
	 * certificates, the checker's trustBaseSet field and the cert stores.
	 */
	CompositeCRL createOneCompositeCRL(String uri,
			Collection willBeTrusedCollection, Collection certStores,
			X509CRLImpl baseCRLFromHost, X509Certificate crlIssuerCert,
			String sigProvider) throws CertPathValidatorException {
		X509Certificate crlIssuerCert_=crlIssuerCert;
		CompositeCRL compositeCRL= null;
		if (baseCRLFromHost != null) {
			if (debug != null) {
				System.out
						.println("CERTPATH: CRSChecker.createOneCompositeCRL crl found");
			}
			if (crlIssuerCert_ != null) {
				if (!(crlIssuerCert_ instanceof X509CertImpl)) {
					try {
						crlIssuerCert_ = new X509CertImpl(crlIssuerCert_
								.getEncoded());
					} catch (CertificateException ce) {
						throw new CertPathValidatorException(ce.getMessage());
					}
				}
				int verifyCrl = 0;
				try {
					verifyCrl = CertPathUtil.verifyCRLIssuer(baseCRLFromHost, crlIssuerCert_
							.getPublicKey(), crlIssuerCert_.getIssuerDN(), sigProvider);
				} catch (CertificateNotYetValidException e) {
					// Any non-zero value discards the supplied issuer; MAX_VALUE marks an issuer
					// that is not yet valid.
					verifyCrl = Integer.MAX_VALUE;
				}
				// keep the given issuer only if it verifies the CRL
				if (verifyCrl != 0) {
					crlIssuerCert_ = null;
				}
			}
			if (crlIssuerCert_ == null) {
				if (debug != null) {
					System.out
							.println("CERTPATH: crl issuer null");
				}
				try {
					crlIssuerCert_ = CertPathUtil.findIssuerOfCRL(baseCRLFromHost,
							willBeTrusedCollection, trustBaseSet, certStores,
							sigProvider);
				} catch (java.security.cert.CertificateNotYetValidException e) {
					if (debug != null) {
						System.out
								.println("CERTPATH: CRSChecker.createOneCompositeCRL" + e.getMessage());
					}
					crlIssuerCert_ = null;
				}
			}
			if (crlIssuerCert_ != null) {
				if (debug != null) {
					System.out
							.println("CERTPATH: componsiteCRL is created");
				}
				compositeCRL = new CompositeCRL(uri);
				compositeCRL.update(baseCRLFromHost);
				compositeCRL.setIssuerCertificate(crlIssuerCert_);
			}
		}
		return compositeCRL;
	}

	/**
	 * Refreshes a composite CRL from LDAP. CA certificates use the authority list; end-entity
	 * certificates try a delta first when deltas are enabled and read the base CRL unless the
	 * delta step returned 1001. Returns 0 when the URI lacks a server or DN.
	 */
	int updateCompositeCRL(String uri, CompositeCRL compositeCRL,
			boolean useDeltas, boolean isCA, Date validationDate,
			String sigProvider) throws CertPathValidatorException {
		int status = 0;

		String[] ldapURL_DN = getLDAPURLAndDN(uri);
		boolean ldapFormat = (((ldapURL_DN[0] != null) ? 1 : 0) & ((ldapURL_DN[1] != null) ? 1
				: 0)) != 0;
		if (ldapFormat) { // For LDAP, may be EE/CA here.
			DirContext ctx = CertPathUtil.getDirContext(ldapURL_DN[0]);

			if (isCA == true) {
				status = retrieveBaseCRL(compositeCRL, ctx, ldapURL_DN[1],
						baseARLAttrIDArray, validationDate, sigProvider);
			} else if (isCA == false) {
				if (useDeltas) {
					status = retrieveDeltaCRL(compositeCRL, ctx,
							ldapURL_DN[1], deltaCRLAttrIDArray, validationDate,
							sigProvider);
					if ((status != 1001) && (status != 1001)) {
						status = retrieveBaseCRL(compositeCRL, ctx,
								ldapURL_DN[1], baseCRLAttrIDArray,
								validationDate, sigProvider);
					}
				} else {
					status = retrieveBaseCRL(compositeCRL, ctx, ldapURL_DN[1],
							baseCRLAttrIDArray, validationDate, sigProvider);
				}
			}
		}

		return status;
	}

	/**
	 * Cert stores are consulted only when no suitable entry is cached yet.
	 */
	CompositeCRL getCompositeCRLByIssuerName(String issuerName,
			Date validationDate, Collection certStores, boolean[] userReasons,
			boolean allReasonsRequired, boolean isCA,
			Collection willBeTrustedCollection, Collection trustBaseSet,
			boolean useDeltas, String sigProvider)
			throws CertPathValidatorException {
		CompositeCRL compositeCRL = null;
		// A cached entry whose reasons satisfy the minimal requirement avoids any cert store
		// query.
		compositeCRL = getFirstFindFromCache(issuerName, userReasons, isCA);
		if (compositeCRL == null) {
			// reload the caches for this issuer from the cert stores
			getStatusFromCertStores(issuerName, isCA, validationDate,
					certStores, userReasons, true, willBeTrustedCollection,
					trustBaseSet, useDeltas, sigProvider);
			compositeCRL = getFirstFindFromCache(issuerName, userReasons, isCA);

		}
		return compositeCRL;
	}

	/**
	 * The per-issuer table maps CRL numbers to composite CRLs. The first entry the enumeration
	 * yields whose reasons meet minimalUserReasonsSatisfied is returned, or null. Hashtable
	 * enumeration order is unspecified, so with several matching entries any of them may be
	 * chosen.
	 */
	CompositeCRL getFirstFindFromCache(String issuerName, boolean[] userReasons,
			boolean isCA) {
		CompositeCRL compositeCRL = null;

		Hashtable cache;
		if (isCA == true)
			cache = (Hashtable) CompositeCRL.CAcompositeCRLHashtable
					.get(issuerName);
		else
			cache = (Hashtable) CompositeCRL.EEcompositeCRLHashtable
					.get(issuerName);
		if (cache != null) {
			// Locks the nested table so the enumeration does not run alongside puts made while
			// another thread refills it.
			synchronized (cache) {
				for (Enumeration e = cache.elements(); e.hasMoreElements();) {
					compositeCRL = (CompositeCRL) e.nextElement();

					if (CertPathUtil.minimalUserReasonsSatisfied(userReasons,
							compositeCRL.getReasons()) == false) {
						compositeCRL = null;
					} else
						break;
				}
			}
		}
		return compositeCRL;
	}

	/**
	 * Looks up the status in the per-issuer cache and, if it is unknown, refills the cache from
	 * the cert stores and asks again, using the CA or end-entity table as isCA selects.
	 */
	int processIssuerName(X509Certificate cert,
			Collection willBeTrusedCollection, Collection certStores,
			boolean useDeltas, Collection trustBaseSet, boolean isCA,
			Date validationDate, boolean[] userReasons, String sigProvider)
			throws CertPathValidatorException {
		int status = 2001;// statusIsUnknown;
		String issuerName = cert.getIssuerDN().toString();
		BigInteger msn = cert.getSerialNumber();
		Hashtable cache;
		if (isCA == true)
			cache = (Hashtable) CompositeCRL.CAcompositeCRLHashtable
					.get(issuerName);
		else
			cache = (Hashtable) CompositeCRL.EEcompositeCRLHashtable
					.get(issuerName);
		if (cache != null) {
			status = getCRSFromCache(cache, validationDate, msn, userReasons);

		}
		if (status == 2001)// Didn't found the serial number
		{
			Object[] result;
			result = getStatusFromCertStores(issuerName, isCA, validationDate,
					certStores, userReasons, true, willBeTrusedCollection,
					trustBaseSet, useDeltas, sigProvider);
			if (isCA == true)
				cache = (Hashtable) result[0]; // CA cache
			else
				cache = (Hashtable) result[1]; // EE cache
			status = getCRSFromCache(cache, validationDate, msn, userReasons);
		}

		return status;
	}

	/** get the status from the cache */
	int getCRSFromCache(Hashtable cache, Date validationDate, BigInteger msn,
			boolean[] userReasons) throws CertPathValidatorException {
		int status = 2001; //statusIsUnknown;
		boolean[] unionUserReasons = { false, false, false, false, false,
				false, false, false, false, };
		CompositeCRL compositeCRL = null;
		for (Enumeration e = cache.elements(); e.hasMoreElements();) {
			compositeCRL = (CompositeCRL) e.nextElement();
			status = compositeCRL.getStatus(msn, validationDate);
			if ((status == 2001) || (status == 2000)) {
				CertPathUtil.unionReasons(unionUserReasons, compositeCRL
						.getReasons());
				if (CertPathUtil.allUserReasonsSatisfied(userReasons,
						unionUserReasons) == false) {
					continue;
				} else
					break;
			}
		}
		return status;

	}

	/**
	 * Makes sure both per-issuer tables exist, then fills them from the cert stores and returns
	 * them as {CA table, end-entity table}.
	 */
	Object[] getStatusFromCertStores(String issuerName, boolean isCA,
			Date validationDate, Collection certStores, boolean[] userReasons,
			boolean allReasonsRequired, Collection willBeTrustedCollection,
			Collection trustBaseSet, boolean useDeltas, String sigProvider)
			throws CertPathValidatorException {
		Object[] toReturn = new Object[2];
		Hashtable cacheByCA = null;
		Hashtable cacheByEE = null;

		// The check and the put happen under one lock, so concurrent callers end up sharing a
		// single nested table for this issuer.
		synchronized (CompositeCRL.CAcompositeCRLHashtable) {
			cacheByCA = (Hashtable) CompositeCRL.CAcompositeCRLHashtable
					.get(issuerName);
			if (cacheByCA == null) {
				cacheByCA = new Hashtable();
				CompositeCRL.CAcompositeCRLHashtable.put(issuerName, cacheByCA);
			}
		}
		synchronized (CompositeCRL.EEcompositeCRLHashtable) {
			cacheByEE = (Hashtable) CompositeCRL.EEcompositeCRLHashtable
					.get(issuerName);
			if (cacheByEE == null) {
				cacheByEE = new Hashtable();
				CompositeCRL.EEcompositeCRLHashtable.put(issuerName, cacheByEE);
			}
		}

		updateCachesFromCertStores(issuerName, isCA, validationDate,
				certStores, cacheByCA, cacheByEE, userReasons,
				allReasonsRequired, willBeTrustedCollection, trustBaseSet,
				useDeltas, sigProvider);

		toReturn[0] = cacheByCA;
		toReturn[1] = cacheByEE;
		return toReturn;
	}

	/**
	 * Asks every store for CRLs of the issuer. Base CRLs are wrapped and cached by
	 * createCompositeCRL, and each delta is kept aside. The store loop stops once the reasons
	 * gathered from CRLs of the requested type meet the requirement. After that, each delta is
	 * applied to the cached entry of the requested type that matches its number.
	 */
	void updateCachesFromCertStores(String issuerName, boolean isCA,
			Date validationDate, Collection certStores, Hashtable cacheByCA,
			Hashtable cacheByEE, boolean[] userReasons,
			boolean allReasonsRequired, Collection willBeTrustedCollection,
			Collection trustBaseSet, boolean useDeltas, String sigProvider)
			throws CertPathValidatorException {
		boolean[] unionUserReasons = { false, false, false, false, false,
				false, false, false, false, };
		X509CRLSelector selector = new X509CRLSelector();
		try {
			selector.addIssuerName(issuerName);
		} catch (IOException e) {
			// An issuer name the selector cannot parse leaves the caches unchanged.
			return;
		}
		// delta CRLs are applied after all base CRLs have been collected
		Vector waitingDeltaCRLs = new Vector();
		// Go get from cert stores
		for (Iterator sIt = certStores.iterator(); sIt.hasNext();) {
			Collection certCollection = null;
			CertStore certStore = (CertStore) sIt.next();

			try {
				certCollection = certStore.getCRLs(selector);
			} catch (CertStoreException e) {
				certCollection = null;
			}
			if (certCollection != null) {
				// Carries the inner break out to the store loop, so no further stores are queried.
				boolean break_outside = false;
				for (Iterator cIt = certCollection.iterator(); cIt.hasNext();) {
					X509CRL crl = (X509CRL) cIt.next();
					if (CompositeCRL.isDeltaCRL(crl)) {
						waitingDeltaCRLs.add(crl);
						continue;
					}
					CompositeCRL compositeCRL = createCompositeCRL(cacheByEE,
							cacheByCA, crl, certStores, willBeTrustedCollection,
							trustBaseSet, sigProvider);
					if (compositeCRL == null) {
						continue;
					}
					if ((isCA && compositeCRL.isTypeCA())
							|| (!isCA && compositeCRL.isTypeEE())) {
						CertPathUtil.unionReasons(unionUserReasons,
								compositeCRL.getReasons());
						if (allReasonsRequired) {
							// Stops only when the reasons are covered and the CRL's nextUpdate is
							// after the validation date. For example, a CRL whose nextUpdate is
							// yesterday never stops the search, even when it covers every reason.
							if ((CertPathUtil.allUserReasonsSatisfied(
									userReasons, unionUserReasons) == true)
									&& (compositeCRL.getNextUpdate().compareTo(
											dateOrNow(validationDate)) > 0)) {
								// all reason satisfied and nextupdate bigger
								// than validation date
								break_outside = true;
								break;
							}
						} else {
							if (CertPathUtil
									.minimalUserReasonsSatisfied(userReasons,
											unionUserReasons) == true) {
								break_outside = true;
								break;
							}
						}
					}
				}
				if (break_outside == true) {
					break;
				}
			}
		}
		// Deltas are applied only to the table of the requested certificate type; one without a
		// matching base entry is ignored.
		Hashtable cache = (isCA) ? cacheByCA : cacheByEE;
		for (Iterator iterator = waitingDeltaCRLs.iterator(); iterator
				.hasNext();) {
			X509CRL deltaCRL = (X509CRL) iterator.next();
			CompositeCRL compositeCRL = (CompositeCRL) cache
					.get(CompositeCRL.getCRLNumber(deltaCRL));
			if (compositeCRL == null) {
				continue;
			}
			compositeCRL.refresh(deltaCRL);
		}
	}

	/**
	 * A CRL may be scoped to end-entity certificates, CA certificates or both. A CRL number
	 * already present in every table it belongs to returns null without an issuer search.
	 * Otherwise the wrapped CRL is returned whenever an issuer is found, but it is stored in the
	 * tables only if that issuer is trusted.
	 */
	CompositeCRL createCompositeCRL(Hashtable cacheByEE, Hashtable cacheByCA,
			X509CRL crl, Collection certStores,
			Collection willBeTrustedCollection, Collection trustBaseSet,
			String sigProvider) throws CertPathValidatorException {
		CompositeCRL compositeCRL = null;
		CompositeCRL compositeCRL_ = new CompositeCRL(null);
		compositeCRL_.update(crl);

		boolean putEE = false;
		boolean putCA = false;
		BigInteger baseNumber = compositeCRL_.getNumber();
		if (compositeCRL_.isTypeEE()) {
			if (cacheByEE.get(baseNumber) == null) {
				putEE = true;
			}
		}
		if (compositeCRL_.isTypeCA()) {
			if (cacheByCA.get(baseNumber) == null) {
				putCA = true;
			}
		}
		if (!(putEE || putCA)) {
			return null;
		}
		X509Certificate crlIssuerCert = null;
		try {
			crlIssuerCert = CertPathUtil.findIssuerOfCRL(crl,
					willBeTrustedCollection, trustBaseSet, certStores, sigProvider);
		} catch (java.security.cert.CertificateNotYetValidException e) {
			// An issuer that is not yet valid counts as not found, so the CRL is neither returned
			// nor cached.
			crlIssuerCert = null;
		}
		// Cache this only if crl issuer is trusted
		if (crlIssuerCert != null) {
			compositeCRL_.setIssuerCertificate(crlIssuerCert);
			boolean isIssuerTrusted;
			isIssuerTrusted = isIssuerTrusted(crlIssuerCert,
					willBeTrustedCollection, trustBaseSet, sigProvider);
			compositeCRL = compositeCRL_;
			if (isIssuerTrusted) {
				if (putEE) {
					cacheByEE.put(baseNumber, compositeCRL);
				}
				if (putCA) {
					cacheByCA.put(baseNumber, compositeCRL);
				}
			}
		}
		return compositeCRL;
	}

	/**
	 * Accepts an issuer found among the path certificates that already passed. If none is found
	 * there, it accepts an issuer that chains to one of the trust anchors; a lookup failure counts
	 * as not trusted.
	 */
	boolean isIssuerTrusted(X509Certificate crlIssuerCert,
			Collection willBeTrustedCollection, Collection trustBaseSet, String sigProvider) {
		boolean isIssuerTrusted;
		TrustAnchor anchor = null;
		isIssuerTrusted = CertPathUtil.findIssuerForCRSCheck(crlIssuerCert,
				willBeTrustedCollection, sigProvider);
		if (isIssuerTrusted == false) {
			try {
				anchor = CertPathUtil.findIssuer(crlIssuerCert, trustBaseSet, sigProvider);
			} catch (CertPathValidatorException e) {
				anchor = null;
			}
			if (anchor != null) {
				isIssuerTrusted = true;
			}
		}
		return isIssuerTrusted;
	}

	/*
	 * Retrieves a base CRL from the directory and updates the composite CRL with it.
	 */
	int retrieveBaseCRL(CompositeCRL baseCRL, DirContext ctx, String ldapDN,
			String[] attrIDArray, Date validationDate, String sigProvider)
			throws CertPathValidatorException {
		int status = 0;
		// Only element 0 of the retrieved array is used; updateBase's status is returned
		// unchanged.
		X509CRLImpl[] x509crls = CertPathUtil.retrieveCRLs(ctx, ldapDN,
				attrIDArray);
		X509CRLImpl baseCRL_ = x509crls[0];
		status = baseCRL.updateBase(baseCRL_, validationDate, sigProvider);
		return status;
	}

	/*
	 * Retrieves a delta CRL from the directory and updates the composite CRL with it.
	 */
	int retrieveDeltaCRL(CompositeCRL deltaCRL, DirContext ctx, String ldapDN,
			String[] attrIDArray, Date validationDate, String sigProvider)
			throws CertPathValidatorException {
		int status = 0;
		X509CRLImpl[] x509crls = CertPathUtil.retrieveCRLs(ctx, ldapDN,
				attrIDArray);
		// As for the base CRL, only element 0 is used and updateDelta's status is returned
		// unchanged.
		X509CRLImpl deltaCRL_ = x509crls[0];
		status = deltaCRL.updateDelta(deltaCRL_, validationDate, sigProvider);
		return status;
	}

	String[] getLDAPURLAndDN(String uri) {
		// "ldap://ldap.example:389/CN=LDAP,O=Example%20Org,C=US"
		String[] ldapURL_DN = new String[2];
		try {
			CompositeName compName = new CompositeName(uri);
			ldapURL_DN[0] = compName.get(0) + "//" + compName.get(2);
			String dn = compName.getSuffix(3).toString();
			//dn may contain the remaining part of server URL
			int qmark = dn.indexOf('?');
			// Drops any query part such as an attribute selector, so only the DN is kept.
			if (qmark >= 0) {// exclude "?certificateRevocationList;binary" part
				dn = dn.substring(0, qmark);
			}
			StringBuffer sb = new StringBuffer();
			if (dn.indexOf('%') >= 0) {
				//decode hex escapes to characters
				for (int i = 0; i < dn.length(); i++) {
					char c = dn.charAt(i);
					if (c == '%') {
						// Fewer than two characters follow, so the '%' is copied as is. For
						// example, in "CN=A%2" the '%' at index 4 of 6 is kept.
						if (i >= dn.length() - 2) {
							sb.append(dn.charAt(i));
						} else {
							StringBuffer xbuf = new StringBuffer();
							xbuf.append(dn.charAt(i + 1));
							xbuf.append(dn.charAt(i + 2));
							//do a hex to dec decoding dn ie. %20 is a ' '
							try {
								// A valid pair such as "20" becomes character 32, a space. Invalid
								// digits leave the '%' in place and the next two characters are
								// copied on the following passes.
								Integer ichar = Integer.valueOf(xbuf.toString(), 16);
								i += 2; //skip the two hex digits
								sb.append((char) ichar.intValue());
							} catch (NumberFormatException e) {
								sb.append(dn.charAt(i)); //keep the '%' as is
							}
						}
					} else {
						sb.append(dn.charAt(i));
					}
				}
				ldapURL_DN[1] = sb.toString();
			} else {
				ldapURL_DN[1] = dn;
			}
		} catch (InvalidNameException e) {
			if (debug != null) {
				System.out.println("CERTPATH: Failed to retrieve CRL from " + uri);
				e.printStackTrace();
			}
		} catch (NamingException e) {
			if (debug != null) {
				System.out.println("CERTPATH: Failed to retrieve CRL from " + uri);
				e.printStackTrace();
			}
		}
		return ldapURL_DN;
	}

	/**
	 * Keeps the stores whose type is "Collection" and returns null instead of an empty collection
	 * when there are none.
	 */
	private Collection getIBMCollectionCertStores(Collection certStores) {
		Collection collectionCertStores = new Vector();
		for (Iterator i = certStores.iterator(); i.hasNext();) {
			CertStore store = (CertStore) i.next();
			if (store.getType().equals("Collection")) {
				collectionCertStores.add(store);
			}
		}
		if (collectionCertStores.size() <= 0) {
			collectionCertStores = null;
		}

		return collectionCertStores;
	}

	/**
	 * Loads CRLs into CRLCache grouped by issuer Principal. A Collection store yields all of its
	 * CRLs. An LDAP store is asked only for CRLs of the issuers named in the path. Other store
	 * types are skipped. CRLs are re-parsed as X509CRLImpl, and any that fail to parse are
	 * dropped.
	 */
	private Hashtable setCRLCache(Collection certStores) {
		// With no stores the table from the field initializer is returned empty.
		if (!certStores.isEmpty()) {
			Collection certCollection = null;
			for (Iterator sIt = certStores.iterator(); sIt.hasNext();) {
				certCollection = null;
				CertStore certStore = (CertStore) sIt.next();
				if (certStore.getType().equals("Collection")) {
					try {
						certCollection = certStore.getCRLs(null);
					} catch (CertStoreException e) {
						certCollection = null;
					}
				} else if (certStore.getType().equals("LDAP")) {
					// For LDAP stores, select the CRLs of the issuers in the cert path
					List certs = certPath.getCertificates();
					if (!certs.isEmpty()) {
						X509CRLSelector target = new X509CRLSelector();
						for (Iterator cIt = certs.iterator(); cIt.hasNext();) {
							X509Certificate crt = (X509Certificate) cIt.next();
							String issuerName = crt.getIssuerDN().toString();
							try {
								// A name the selector rejects is skipped so the other issuers are
								// still requested.
								target.addIssuerName(issuerName);
							} catch (IOException e) {
								//not to throw CertPathValidatorException in the
								//middle of gathering CRLs for this certPath
							}

						}
						try {
							certCollection = certStore.getCRLs(target);
						} catch (CertStoreException e) {
							certCollection = null;
						}
					}
				}
				if (certCollection != null) {
					for (Iterator cIt = certCollection.iterator(); cIt.hasNext();) {
						X509CRL crl = (X509CRL) cIt.next();
						if (!(crl instanceof X509CRLImpl)) {
							try {
								crl = new X509CRLImpl(crl.getEncoded());
							} catch (java.security.cert.CRLException ce) {
								continue;
							}
						}
						// CRLs from every store with the same issuer end up in one list, in store
						// order.
						Principal crlIssuer = crl.getIssuerDN();
						ArrayList crls = (ArrayList) CRLCache
								.get(crlIssuer);
						if (crls != null) {
							crls.add(crl);
							CRLCache.put(crlIssuer, crls);

						} else {
							crls = new ArrayList();
							crls.add(crl);
							CRLCache.put(crlIssuer, crls);
						}
					}
				}

			} //end for sIt
			if (debug != null) {
				System.out.println("CERTPATH: The list of CRLs in memory cache:");
				for (Enumeration e = CRLCache.keys(); e.hasMoreElements();) {
					Principal p = (Principal) e.nextElement();
					ArrayList crls = (ArrayList) CRLCache.get(p);
					for (int m = 0; m < crls.size(); m++) {
						X509CRL crl = (X509CRL) crls.get(m);
						System.out.println("\n"
								+ crl.getIssuerDN().getName()
								+ ", "
								+ crl.getThisUpdate().toString());
					}
				}
				System.out.println("End of list");
			}
		}
		return CRLCache;
	}

	/**
	 * True if any index is set in both arrays, comparing up to the shorter length. For example,
	 * [F,T,F] and [F,F,T,T] give false.
	 */
	private boolean intersectReasons(boolean[] reasons1, boolean[] reasons2) {
		int n = Math.min(reasons1.length, reasons2.length);
		for (int i = 0; i < n; i++) {
			if ((reasons1[i] == true) && (reasons2[i] == true)) {
				return true;
			}
		}
		return false;
	}

	/*
	 * Method which examines the "com.ibm.security.enableCRLDP" system property and returns true if it
	 * is set to "true" and false otherwise.  It will return false unless the property is found and set to
	 * true.
	 */
	private boolean checkCRLDPEnabled() {
		// Reads the property inside doPrivileged, so this code's own permissions apply when a
		// security manager is installed.
		String CRLDPEnabled = (String) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return (System.getProperty("com.ibm.security.enableCRLDP"));
			}
		});

		// Boolean(String) is true only for "true" in any letter case; an absent property gives
		// null and so false.
		return (new Boolean(CRLDPEnabled)).booleanValue(); // false if the property is not set
	}

}
