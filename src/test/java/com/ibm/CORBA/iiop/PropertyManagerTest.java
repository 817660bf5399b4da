/*
 * Checks a property manager subclass that owns two ORB properties, and the IOR interceptor info
 * produced when a client delegate builds a callback reference. Initializer is named in the ORB
 * properties, so the ORB registers Recorder during init. Recorder appends every IORInfo it sees to
 * the static infos list, and the test reads the last entry after calling getCallbackIOR.
 */
package com.ibm.CORBA.iiop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.CORBA.transport.ConnectionKey;
import com.ibm.rmi.transport.ConnectionKeyImpl;

import examples.EchoServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.IORInfo;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;

/** A plug-in's property manager, and the extended IOR info of a callback reference. */
public class PropertyManagerTest {

    static final String LEVEL = "com.ibm.CORBA.plugin.Level", MODE = "com.ibm.CORBA.plugin.Mode";
    /**
     * Static because Recorder instances are created for the ORB rather than by the test; it
     * collects infos from every ORB in this JVM until it is cleared.
     */
    static final List infos = new ArrayList();

    /** The properties of a plug-in: it owns two, may set one and lets another manager take one. */
    static class PluginProperties extends DefaultPropertyManager {
        public String[] getPropertyNames() {
            return new String[] { LEVEL, MODE };
        }

        /**
         * Only LEVEL may be changed through setProperty; MODE keeps the value it was initialized
         * with.
         */
        protected boolean isPropertySettable(String name) {
            return LEVEL.equals(name);
        }

        /**
         * Only MODE may be handed to another manager through override.
         */
        protected boolean isOverridable(String name) {
            return MODE.equals(name);
        }
    }

    public static class Initializer extends LocalObject implements ORBInitializer {
        public void pre_init(ORBInitInfo info) {
            try {
                // pre_init cannot throw the checked exception of add_ior_interceptor, so it is
                // rethrown unchecked and ORB initialization fails.
                info.add_ior_interceptor(new Recorder());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public void post_init(ORBInitInfo info) {
        }
    }

    static class Recorder extends LocalObject implements IORInterceptor {
        public String name() { return ""; }
        public void destroy() { }
        public void establish_components(IORInfo info) {
            infos.add(info);
        }
    }

    @Test
    public void pluginPropertiesAndExtendedIORInfo() {
        Properties props = EchoServer.orbProperties("127.0.0.1");
        props.setProperty(LEVEL, "1");
        props.setProperty(MODE, "fast");
        props.setProperty("com.ibm.CORBA.plugin.Other", "x");
        // The standard initializer property prefix: the class name goes into the key and the value
        // is not used.
        props.setProperty("org.omg.PortableInterceptor.ORBInitializerClass." + Initializer.class.getName(), "");
        ORB orb = (ORB) org.omg.CORBA.ORB.init(new String[0], props);
        try {
            PluginProperties manager = new PluginProperties();
            // init takes the starting values of the names from getPropertyNames out of the ORB's
            // properties, so Other, although set above, is not listed and stays null.
            manager.init(orb);
            assertEquals("1", manager.getProperty(LEVEL));
            assertEquals("fast", manager.getProperty(MODE));
            assertNull(manager.getProperty("com.ibm.CORBA.plugin.Other"));
            // setProperty answers true when it takes the value; for MODE it answers false and
            // leaves "fast" in place.
            assertTrue(manager.setProperty(LEVEL, "2"));
            assertEquals("2", manager.getProperty(LEVEL));
            assertFalse(manager.setProperty(MODE, "slow"));
            assertEquals("fast", manager.getProperty(MODE));
            manager.override(MODE, new PluginProperties());
            try {
                // LEVEL is not overridable, so override throws BAD_PARAM.
                manager.override(LEVEL, new PluginProperties());
                fail("a property that is not overridable");
            } catch (BAD_PARAM e) {
                // still owned by this manager
            }

            // Emptied so that the last entry read below comes from getCallbackIOR.
            infos.clear();
            ClientDelegate delegate = new ClientDelegate();
            // An IOR with an empty host, port 0 and no object key is enough for the delegate to
            // build a callback.
            delegate.setOrb(orb, new com.ibm.rmi.IOR(orb, "IDL:Echo:1.0", "", 0, null, null));
            ConnectionKey key = new ConnectionKeyImpl("127.0.0.1", 4321);
            IOR callback = delegate.getCallbackIOR("127.0.0.1", 4321, key);
            // The interceptor's info must carry the callback's profile, the port passed in, the
            // same key object and no target.
            ExtendedIORInfo info = (ExtendedIORInfo) infos.get(infos.size() - 1);
            assertSame(callback.getProfile(), info.getProfile());
            assertEquals(4321, info.getProfile().getPort());
            assertSame(key, info.getConnectionKey());
            assertNull(info.getTarget());
        } finally {
            orb.shutdown(true);
        }
    }
}
