/*
 * Tests Version in two ways. One test runs its main method with System.out redirected and compares
 * the printed line. The other sets the java.version property to several values and checks which
 * ones Version.checkVersions accepts and which it refuses with INITIALIZE. Each test restores the
 * global stream or property it changed, in a finally block.
 */
package com.ibm.rmi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.omg.CORBA.INITIALIZE;

public class VersionTest {

    @Test
    public void mainPrintsTheVersionLine() {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes the PrintStream pass everything to the byte buffer before it is read.
        System.setOut(new PrintStream(out, true));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(saved);
        }
        // The major version is expected in hex and the minor in decimal.
        assertEquals(Version.FULL + " version " + Integer.toHexString(Version.getVersionMajor()) + ":"
            + Version.getVersionMinor(), out.toString().trim());
    }

    @Test
    public void checkVersionsAcceptsThisJdkAndRejectsAnOldOne() {
        String saved = System.getProperty("java.version");
        try {
            // These cover a bare feature number, an early-access suffix, a dotted release and a
            // 1.4 release, and each one must pass without throwing.
            for (String v : new String[] { "17", "17-ea", "17.0.2", "1.4.2" }) {
                System.setProperty("java.version", v);
                Version.checkVersions();
            }
            System.setProperty("java.version", "1.3.1");
            Version.checkVersions();
            fail("a 1.3 JDK must be refused");
        } catch (INITIALIZE expected) {
            // The refusal must carry this exact minor code, not only the INITIALIZE type.
            assertEquals(0x4942F505, expected.minor);
        } finally {
            System.setProperty("java.version", saved);
        }
    }
}
