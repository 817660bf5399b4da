/*
 * Tests revocation checking when the leaf certificate names a CRL distribution point. A local HTTP
 * server or an in-memory LDAP directory serves the intermediate's CRL. The enableCRLDP property is
 * set in the instance initializer and cleared in @After along with the servers. For HTTP, the
 * served CRL and its Last-Modified time can be swapped between validations to exercise the cache
 * in CompositeCRL. The root CRL is always passed directly, so only the leaf's status depends on
 * the fetched CRL.
 */
package com.ibm.security.cert;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.cert.CRLReason;
import java.security.cert.CertPathValidatorException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/** CRLs named in distribution points, fetched from servers on 127.0.0.1. */
public class CrlDistributionPointTest extends CrlTestSupport {

	final X509Certificate intermediate = cert(INT, intKeys, ROOT, rootKeys.getPrivate(), 2, CA_USAGE);
	final X509CRL rootCrl = crl(ROOT, rootKeys.getPrivate());
	HttpServer http;
	InMemoryDirectoryServer ldap;
	/**
	 * The HTTP handler reads these fields on the server's own threads while the test thread
	 * replaces them, hence volatile.
	 */
	volatile byte[] served;
	volatile long lastModified;

	{
		// JUnit builds a new instance for each test, so this runs before every test and pairs with
		// the clearProperty in stop.
		System.setProperty("com.ibm.security.enableCRLDP", "true");
	}

	@After
	public void stop() {
		System.clearProperty("com.ibm.security.enableCRLDP");
		if (http != null)
			http.stop(0);
		if (ldap != null)
			ldap.shutDown(true);
	}

	/**
	 * The first call starts the server on an ephemeral port. Later calls only change what it
	 * serves.
	 */
	String serve(X509CRL crl, long modified) throws Exception {
		served = crl.getEncoded();
		lastModified = modified;
		if (http == null) {
			http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
			http.createContext("/", exchange -> {
				// The header is formatted as RFC 1123 in UTC from the millisecond time, so the
				// client can tell whether its cached copy changed.
				exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
						.format(Instant.ofEpochMilli(lastModified).atOffset(ZoneOffset.UTC)));
				// The exact body length is sent, and the exchange is closed after writing so the
				// client sees a complete response.
				exchange.sendResponseHeaders(200, served.length);
				exchange.getResponseBody().write(served);
				exchange.close();
			});
			http.start();
		}
		// The context at "/" answers every path, so the file name in the URI only makes it look
		// like a CRL location.
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/int.crl";
	}

	void assertRevoked(String message, X509Certificate leaf) throws Exception {
		try {
			validate(Arrays.asList(leaf, intermediate), rootCrl);
			fail("path validated");
		} catch (CertPathValidatorException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	@Test(timeout = 60000)
	public void httpCrlIsFetchedCachedAndRefreshed() throws Exception {
		String uri = serve(crl(INT, intKeys.getPrivate()), 1700000000000L);
		X509Certificate leaf = cert(EE, eeKeys, INT, intKeys.getPrivate(), 3, 0, uri);
		validate(Arrays.asList(leaf, intermediate), rootCrl);
		// The cache is keyed by the distribution point URI.
		assertTrue(CompositeCRL.EEcompositeCRLHashtable.containsKey(uri));
		validationDate = null; // the cached CRL, unchanged at the server, is current
		validate(Arrays.asList(leaf, intermediate), rootCrl);
		// The Last-Modified time is 60000 ms later, so the cache must refetch. The new CRL revokes
		// entry 3 as superseded.
		serve(crl(INT, intKeys.getPrivate(), 2, 0, false, NOW + DAY, 3, CRLReason.SUPERSEDED.ordinal()),
				1700000060000L);
		assertRevoked("superseded", leaf);
	}

	@Test(timeout = 60000)
	public void crlFromAnotherIssuerAtTheDistributionPointIsNotTrusted() throws Exception {
		// A root-signed CRL at the intermediate's distribution point must be rejected, leaving the
		// leaf's status undetermined.
		String uri = serve(crl(ROOT, rootKeys.getPrivate()), 1700000000000L);
		assertRevoked("could not be determined", cert(EE, eeKeys, INT, intKeys.getPrivate(), 3, 0, uri));
	}

	@Test(timeout = 60000)
	public void ldapCrlIsFetchedFromTheDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=Test");
		// With no schema, the directory accepts the cRLDistributionPoint entry without schema
		// checks.
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
				InetAddress.getByName("127.0.0.1"), 0, null));
		ldap = new InMemoryDirectoryServer(config);
		ldap.startListening();
		ldap.add("dn: o=Test", "objectClass: organization", "o: Test");
		// The CRL is stored as the binary certificateRevocationList attribute, which the LDAP
		// fetch is expected to read.
		ldap.add(new com.unboundid.ldap.sdk.Entry("cn=Int CA,o=Test", new com.unboundid.ldap.sdk.Attribute[] {
				new com.unboundid.ldap.sdk.Attribute("objectClass", "cRLDistributionPoint"),
				new com.unboundid.ldap.sdk.Attribute("certificateRevocationList;binary", crl(INT,
						intKeys.getPrivate(), 3, CRLReason.CERTIFICATE_HOLD.ordinal()).getEncoded()) }));
		// The space in the entry's name is escaped as %20 so the DN can sit in the URI path.
		String uri = "ldap://127.0.0.1:" + ldap.getListenPort() + "/cn=Int%20CA,o=Test";
		assertRevoked("put on hold", cert(EE, eeKeys, INT, intKeys.getPrivate(), 3, 0, uri));
	}
}
