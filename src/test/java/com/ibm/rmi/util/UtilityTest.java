/*
 * Checks that CORBA system exceptions written with Utility.writeSystemException read back through
 * Utility.readSystemException with the same class, minor code and completion status. It also
 * checks that Utility.isSystemException tells a standard system-exception repository id from
 * another one. An IIOP ORB supplies the output stream, and the input stream made from it reads
 * back what was written. The ORB is destroyed in a finally block.
 */
package com.ibm.rmi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.UnknownException;

public class UtilityTest {

    @Test
    public void systemExceptionsTravelAsIdMinorAndCompletion() {
        Properties props = new Properties();
        // Both the ORB class and the singleton class are named, so ORB.init builds an IIOP ORB
        // from these properties.
        props.put("org.omg.CORBA.ORBClass", "com.ibm.rmi.iiop.ORB");
        props.put("org.omg.CORBA.ORBSingletonClass", "com.ibm.rmi.iiop.ORBSingleton");
        ORB orb = ORB.init(new String[0], props);
        try {
            OutputStream out = orb.create_output_stream();
            // The minor code and COMPLETED_MAYBE are checked after the read, so they must survive
            // the encoding unchanged.
            Utility.writeSystemException(new TRANSIENT("t", 0x4942F0AA, CompletionStatus.COMPLETED_MAYBE), out);
            // UnknownException wraps a plain Error rather than a standard system exception, and
            // the test expects it to come back as UNKNOWN.
            Utility.writeSystemException(new UnknownException(new Error()), out);
            // The input stream replays the two exceptions in the order they were written.
            InputStream in = out.create_input_stream();
            SystemException e = Utility.readSystemException(in);
            assertEquals(TRANSIENT.class, e.getClass());
            assertEquals(0x4942F0AA, e.minor);
            assertEquals(CompletionStatus.COMPLETED_MAYBE, e.completed);
            assertEquals(UNKNOWN.class, Utility.readSystemException(in).getClass());
        } finally {
            orb.destroy();
        }
        // Only the repository id is checked here, so no ORB is needed.
        assertTrue(Utility.isSystemException("IDL:omg.org/CORBA/TRANSIENT:1.0"));
        assertFalse(Utility.isSystemException("IDL:omg.org/CORBA/Object:1.0"));
    }
}
