package examples;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import com.ibm.security.cert.CRSChecker;

/**
 * Validates a certificate path with the JDK's PKIX validator and the CRL
 * revocation checker (the JDK's own revocation checking off).
 * <pre>
 * java examples.CrlCheck -anchor root.cer [-crl file.crl]... target.cer [ca.cer]...
 * </pre>
 * The path is given from the target certificate up to the one the anchor
 * issued. CRLs named in distribution points are fetched too when
 * -Dcom.ibm.security.enableCRLDP=true is set. Exit code 0 when the path is
 * valid, 1 when it is not.
 */
public class CrlCheck {

	public static void main(String[] args) throws Exception {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate anchor = null;
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		List<Object> storeContent = new ArrayList<Object>();
		for (int i = 0; i < args.length; i++) {
			boolean option = (args[i].equals("-anchor") || args[i].equals("-crl"))
					&& i + 1 < args.length;
			try (InputStream in = new FileInputStream(option ? args[i + 1] : args[i])) {
				if (args[i].equals("-crl") && option) {
					storeContent.addAll(cf.generateCRLs(in));
				} else if (option) {
					anchor = (X509Certificate) cf.generateCertificate(in);
				} else {
					certs.add((X509Certificate) cf.generateCertificate(in));
				}
			}
			if (option)
				i++;
		}
		if (anchor == null || certs.isEmpty()) {
			System.err.println("usage: java examples.CrlCheck -anchor root.cer [-crl file.crl]... target.cer [ca.cer]...");
			System.exit(2);
		}
		storeContent.addAll(certs);
		CertPath path = cf.generateCertPath(certs);
		Set<TrustAnchor> anchors = Collections.singleton(new TrustAnchor(anchor, null));
		PKIXParameters params = new PKIXParameters(anchors);
		params.setRevocationEnabled(false);
		params.addCertStore(CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(storeContent)));
		try {
			params.addCertPathChecker(new CRSChecker(path, params.getCertStores(),
					true, true, anchors, new Date(), false, null));
			CertPathValidator.getInstance("PKIX").validate(path, params);
			System.out.println("valid");
		} catch (CertPathValidatorException e) {
			System.out.println("not valid: certificate " + e.getIndex() + ": "
					+ e.getMessage());
			System.exit(1);
		}
	}
}
