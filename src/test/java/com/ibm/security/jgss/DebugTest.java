/*
 * Checks that a Debug created while no debug property is set writes application-category messages
 * to standard output, printing byte arrays as spaced uppercase hex, and drops context messages.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DebugTest {

    @Test
    public void tracesApplicationCategoryToStandardOutput() {
        // The expected output holds only while the debug property is unset.
        assertNull(System.getProperty(GetDebugPropertyAction.DEBUG_PROPERTY));
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output is captured through an autoflushing stream, and System.out is restored in the
        // finally block even if a call fails.
        System.setOut(new PrintStream(out, true));
        try {
            Debug debug = new Debug();
            debug.out(Debug.OPTS_CAT_APPLICATION, "traced line");
            debug.out(Debug.OPTS_CAT_APPLICATION, new byte[] {0x41, 0x7f});
            debug.out(Debug.OPTS_CAT_CONTEXT, "not traced");
            assertFalse(debug.on(Debug.OPTS_CAT_WRAP));
        } finally {
            System.setOut(saved);
        }
        String text = out.toString();
        assertTrue(text, text.contains("traced line"));
        assertTrue(text, text.contains("41 7F"));
        assertFalse(text, text.contains("not traced"));
    }
}
