/*
 * Runs the CrlCheck example in a separate JVM with the same class path, giving it an anchor
 * certificate file and a target certificate file, and checks the printed message and the exit
 * status. The target names the intermediate as its issuer but is signed with an unrelated fresh
 * key, and no intermediate certificate is supplied. The path therefore cannot reach the anchor,
 * and the program must print one not-valid line and exit with 1.
 */
package examples;

import static com.ibm.security.cert.CrlTestSupport.CA_USAGE;
import static com.ibm.security.cert.CrlTestSupport.EE;
import static com.ibm.security.cert.CrlTestSupport.INT;
import static com.ibm.security.cert.CrlTestSupport.ROOT;
import static com.ibm.security.cert.CrlTestSupport.cert;
import static com.ibm.security.cert.CrlTestSupport.keys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;

import org.junit.Test;

/** The CRL example program, started as a user starts it. */
public class CrlCheckTest {

	@Test
	public void pathTheAnchorDidNotIssueIsNotValid() throws Exception {
		KeyPair rootKeys = keys();
		// Both temp files are deleted in the finally block, whatever the outcome.
		File anchor = File.createTempFile("root", ".cer"), target = File.createTempFile("leaf", ".cer");
		try {
			Files.write(anchor.toPath(), cert(ROOT, rootKeys, ROOT, rootKeys.getPrivate(), 1, CA_USAGE).getEncoded());
			// the intermediate is left out
			Files.write(target.toPath(), cert(EE, keys(), INT, keys().getPrivate(), 3, 0).getEncoded());
			// Standard error is merged into standard output, so one regex covers everything the
			// program prints.
			Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
					+ "java", "-cp", System.getProperty("java.class.path"), CrlCheck.class.getName(), "-anchor",
					anchor.getPath(), target.getPath()).redirectErrorStream(true).start();
			// The output is read in full before waitFor, so the child cannot block on a full pipe.
			String out = new String(p.getInputStream().readAllBytes());
			assertTrue(out, out.matches("not valid: certificate 0: The certificate issued by .*Int CA.* is not trusted\n"));
			assertEquals(1, p.waitFor());
		} finally {
			anchor.delete();
			target.delete();
		}
	}
}
