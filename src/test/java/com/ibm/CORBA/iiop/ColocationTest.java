/*
 * Checks that a reference to a servant in the same ORB is served in-process. When the types match,
 * the ORB hands out the servant object itself. When the servant's interface came from another
 * class loader, the ORB hands out a proxy and copies the arguments into that loader. Each test
 * gets a fresh ORB with an active root POA from start, and stop shuts it down. The second test
 * takes a reference with an empty host and port 0, and checks that a client delegate on another
 * ORB can turn it into a callback reference that reaches the served object.
 */
package com.ibm.CORBA.iiop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import examples.EchoServer;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ServantObject;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

/** Colocated calls through the servant, and callback references. */
public class ColocationTest {

    /**
     * Its name starts with the prefix that OwnLoader defines itself, so that loader gets its own
     * copy of this interface.
     */
    public interface Greeter {
        String greet(GreeterName name);
    }

    /**
     * Serializable so that a colocated call can copy it into the servant's class loader instead of
     * passing the caller's instance.
     */
    public static class GreeterName implements java.io.Serializable {
        final String text;

        GreeterName(String text) {
            this.text = text;
        }
    }

    public static class GreeterServant extends Servant implements Greeter {
        public String[] _all_interfaces(POA poa, byte[] id) {
            return new String[] { "IDL:Greeter:1.0" };
        }

        /**
         * The reply ends with the simple class name of the loader that defined GreeterName for
         * this servant's class, which tells the caller whose copy of the argument arrived.
         */
        public String greet(GreeterName name) {
            return "hello " + name.text + " from " + GreeterName.class.getClassLoader().getClass().getSimpleName();
        }
    }

    public static class GreeterStub extends ObjectImpl implements Greeter {
        public String[] _ids() {
            return new String[] { "IDL:Greeter:1.0" };
        }

        public String greet(GreeterName name) {
            // Passing Greeter.class asks for an object the caller can cast to its own Greeter, and
            // the finally block pairs the preinvoke with a postinvoke even when greet throws.
            ServantObject so = _servant_preinvoke("greet", Greeter.class);
            try {
                return ((Greeter) so.servant).greet(name);
            } finally {
                _servant_postinvoke(so);
            }
        }
    }

    /** Loads the greeter types itself, as an application with its own class loader would. */
    static class OwnLoader extends URLClassLoader {
        OwnLoader() {
            // The search path is the location holding the compiled test classes, and the test's
            // own loader is the parent for every name not taken below.
            super(new URL[] { Greeter.class.getProtectionDomain().getCodeSource().getLocation() },
                  ColocationTest.class.getClassLoader());
        }

        protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Only names with the ColocationTest$Greeter prefix are loaded child-first (Greeter,
            // GreeterName, GreeterServant, GreeterStub); all others go to the parent, so ORB and
            // Servant types stay shared.
            if (!name.startsWith(ColocationTest.class.getName() + "$Greeter"))
                return super.loadClass(name, resolve);
            // Taking the loading lock and checking findLoadedClass first stops a second define of
            // the same name, which would fail with a LinkageError.
            synchronized (getClassLoadingLock(name)) {
                Class c = findLoadedClass(name);
                return c != null ? c : findClass(name);
            }
        }
    }

    private org.omg.CORBA.ORB orb;
    private POA root;

    @Before
    public void start() throws Exception {
        orb = org.omg.CORBA.ORB.init(new String[0], EchoServer.orbProperties("127.0.0.1"));
        root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        // The POA manager must be active before colocated calls or remote requests on its
        // references are dispatched.
        root.the_POAManager().activate();
    }

    @After
    public void stop() {
        orb.shutdown(true);
    }

    @Test
    public void colocatedCallReachesTheServantDirectlyOrThroughAProxy() throws Exception {
        EchoServer.EchoServant echo = new EchoServer.EchoServant();
        ObjectImpl ref = (ObjectImpl) root.servant_to_reference(echo);
        assertTrue(ref._is_local());
        // Asking for Object.class needs no type match, so the servant itself comes back.
        ServantObject so = ref._servant_preinvoke("echo", Object.class);
        assertSame(echo, so.servant);
        ref._servant_postinvoke(so);

        // a servant whose Greeter type comes from another loader is called through a proxy
        Servant own = (Servant) new OwnLoader().loadClass(GreeterServant.class.getName()).getDeclaredConstructor()
            .newInstance();
        GreeterStub stub = new GreeterStub();
        // The stub takes over the delegate of the reference made for the foreign-loader servant,
        // so its preinvoke goes down the same colocation path.
        stub._set_delegate(((ObjectImpl) root.servant_to_reference(own))._get_delegate());
        assertTrue(stub._is_local());
        // the argument is copied into the servant's loader
        assertEquals("hello you from OwnLoader", stub.greet(new GreeterName("you")));
        so = stub._servant_preinvoke("greet", Greeter.class);
        // The servant handed out differs from own, which shows the ORB returned a proxy because
        // own's Greeter is a different class.
        assertNotSame(own, so.servant);
        stub._servant_postinvoke(so);
    }

    @Test
    public void callbackReferenceFromAHeadlessReference() throws Exception {
        com.ibm.rmi.IOR served = (com.ibm.rmi.IOR) ((com.ibm.rmi.corba.ORB) orb)
            .objectToIOR(root.servant_to_reference(new EchoServer.EchoServant()));
        // Built from the served object key but with an empty host and port 0.
        com.ibm.rmi.IOR headless = new com.ibm.rmi.IOR(orb, "IDL:Echo:1.0", "", 0,
                                                       served.getProfile().getObjectKeyObject(), null);
        org.omg.CORBA.ORB client = org.omg.CORBA.ORB.init(new String[0], EchoServer.orbProperties("127.0.0.1"));
        try {
            ClientDelegate delegate = new ClientDelegate();
            delegate.setOrb((com.ibm.rmi.corba.ORB) client, headless);
            assertTrue(delegate.isClientCallback());
            // The callback is requested at the served port, so the echo request below reaches the
            // servant activated on the first ORB.
            IOR callback = delegate.getCallbackIOR("127.0.0.1", served.getProfile().getPort());
            assertEquals("IDL:Echo:1.0", callback.getTypeId());
            ObjectImpl obj = (ObjectImpl) ((com.ibm.rmi.corba.ORB) client).IORToObject(callback);
            OutputStream out = obj._request("echo", true);
            out.write_string("back");
            assertEquals("back", obj._invoke(out).read_string());
        } finally {
            client.shutdown(true);
        }
    }
}
