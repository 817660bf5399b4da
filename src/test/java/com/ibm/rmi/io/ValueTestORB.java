package com.ibm.rmi.io;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** The ORB of the value tests, started once for each test class. */
public abstract class ValueTestORB {

    static org.omg.CORBA.ORB orb;

    @BeforeClass
    public static void start() {
        orb = org.omg.CORBA.ORB.init(new String[0], examples.EchoServer.orbProperties("127.0.0.1"));
    }

    @AfterClass
    public static void stop() {
        orb.destroy();
    }

    /** Serves the servant from the root POA; its reference as a string. */
    static String serve(org.omg.PortableServer.Servant servant) throws Exception {
        org.omg.PortableServer.POA root = org.omg.PortableServer.POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        root.the_POAManager().activate();
        return orb.object_to_string(root.servant_to_reference(servant));
    }
}
