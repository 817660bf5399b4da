/*
 * Registers the Initializer through an ORB property, so ORB.init installs a client, a server and
 * an IOR interceptor and allocates one PICurrent slot. The interceptors log each interception
 * point as a string in the static events list, and the tests compare that list with the expected
 * sequence for remote, colocated, failing, forwarded, dynamic-servant and DII calls. State shared
 * across the static and instance members includes the events list, the slot id, the saved
 * ORBInitInfo, the duplicate flag and the forwardFrom and forwardTo pair that drives forwarding.
 * Each test builds a server ORB and a client ORB with the same properties; start clears the events
 * and the forward before the test runs.
 */
package com.ibm.rmi.pi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.CORBA.iiop.ExtendedIORInfo;

import examples.EchoServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.IORInfo;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/** Interceptors registered by an ORB initializer, called on both sides of remote calls. */
public class InterceptorTest {

    /**
     * One id for the tagged IOR component and one each for the request and reply service contexts;
     * the interceptors write under these ids and read them back.
     */
    static final int TAG = 0x7e57, REQUEST_CTX = 0x7e58, REPLY_CTX = 0x7e59;
    /**
     * A raw list filled by both sides in the order of the calls; tests compare it element by
     * element, so that order matters.
     */
    static final List events = new ArrayList();
    /**
     * When a request's object id equals forwardFrom, Server.receive_request forwards it to
     * forwardTo; null turns forwarding off.
     */
    static byte[] forwardFrom;
    static org.omg.CORBA.Object forwardTo;
    static int slot;

    /** The long in a PICurrent slot, or "-" when the slot is empty. */
    static String slot(org.omg.CORBA.Any any) {
        // A slot that was never set holds an Any that is not a long, which shows as "-".
        return any.type().kind() == org.omg.CORBA.TCKind.tk_long ? String.valueOf(any.extract_long()) : "-";
    }

    /** The system exception in an exception Any: its name, minor code and completion status. */
    static String exception(org.omg.CORBA.Any any) {
        assertEquals(org.omg.CORBA.TCKind.tk_except, any.type().kind());
        // The Any's stream holds the exception's repository id, minor code and completion status.
        // The result reads, for example, "BAD_OPERATION 0 1", where 1 is COMPLETED_NO.
        org.omg.CORBA.SystemException e = com.ibm.rmi.util.Utility.readSystemException(any.create_input_stream());
        return e.getClass().getSimpleName() + " " + e.minor + " " + e.completed.value();
    }

    static org.omg.CORBA.Any number(ORB orb, int n) {
        org.omg.CORBA.Any any = orb.create_any();
        any.insert_long(n);
        return any;
    }

    static ORBInitInfo initInfo;
    static boolean duplicateRefused;

    public static class Initializer extends LocalObject implements ORBInitializer {
        /**
         * Runs inside ORB.init for each of the two ORBs, which sets initInfo, duplicateRefused and
         * slot before any test body runs.
         */
        public void pre_init(ORBInitInfo info) {
            initInfo = info;
            try {
                info.add_client_request_interceptor(new Client());
                try {
                    // A second interceptor with the same name "client" must raise DuplicateName;
                    // the flag records that it was refused.
                    info.add_client_request_interceptor(new Client());
                } catch (org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName e) {
                    duplicateRefused = true;
                }
                info.add_server_request_interceptor(new Server());
                info.add_ior_interceptor(new Ior());
                slot = info.allocate_slot_id();
            } catch (Exception e) {
                // Wraps the checked exceptions of the registration calls, since pre_init declares
                // none.
                throw new RuntimeException(e);
            }
        }

        public void post_init(ORBInitInfo info) {
        }
    }

    static class Ior extends LocalObject implements IORInterceptor {
        public String name() { return "ior"; }
        public void destroy() { }
        public void establish_components(IORInfo info) {
            ExtendedIORInfo ext = (ExtendedIORInfo) info;
            info.add_ior_component(new TaggedComponent(TAG, ext.getProfile().getHost().getBytes()));
        }
    }

    static class Client extends LocalObject implements ClientRequestInterceptor {
        public String name() { return "client"; }
        public void destroy() { }
        public void send_request(ClientRequestInfo ri) {
            // Logs the operation, the host from the IOR component, and the request's slot, which
            // takes its value from the client thread's PICurrent (7 in the remote tests).
            events.add("send_request " + ri.operation() + " " + new String(ri.get_effective_component(TAG).component_data)
                       + " " + slot(get(ri)));
            // The operation name travels as a request context, and the server logs it as "rrsc
            // <op>"; false means a context with the same id is not replaced.
            ri.add_request_service_context(new ServiceContext(REQUEST_CTX, ri.operation().getBytes()), false);
        }
        public void send_poll(ClientRequestInfo ri) { }
        private org.omg.CORBA.Any get(ClientRequestInfo ri) {
            try {
                return ri.get_slot(slot);
            } catch (org.omg.PortableInterceptor.InvalidSlot e) {
                throw new RuntimeException(e);
            }
        }
        public void receive_reply(ClientRequestInfo ri) {
            events.add("receive_reply " + new String(ri.get_reply_service_context(REPLY_CTX).context_data));
            try {
                // Stream-based calls raise NO_RESOURCES here, so "reply ..." is logged only for
                // the DII request.
                events.add("reply " + ri.arguments()[0].argument.extract_string() + " " + ri.result().extract_string());
            } catch (NO_RESOURCES e) {
                // only a dynamic invocation shows its arguments and result
            }
        }
        public void receive_exception(ClientRequestInfo ri) {
            events.add("receive_exception " + ri.received_exception_id() + " " + exception(ri.received_exception()));
        }
        public void receive_other(ClientRequestInfo ri) {
            // 3 is LOCATION_FORWARD, the status that a ForwardRequest from the server produces.
            events.add("receive_other " + ri.reply_status());
        }
    }

    static class Server extends LocalObject implements ServerRequestInterceptor {
        public String name() { return "server"; }
        public void destroy() { }
        private org.omg.CORBA.Any get(ServerRequestInfo ri) {
            try {
                return ri.get_slot(slot);
            } catch (org.omg.PortableInterceptor.InvalidSlot e) {
                throw new RuntimeException(e);
            }
        }
        /**
         * Sets the slot to 8 before anything else, so every later server point, and the servant,
         * sees 8.
         */
        public void receive_request_service_contexts(ServerRequestInfo ri) {
            try {
                ri.set_slot(slot, number(((LocalObject) ri)._orb(), 8));
            } catch (org.omg.PortableInterceptor.InvalidSlot e) {
                throw new RuntimeException(e);
            }
            events.add("rrsc " + new String(ri.get_request_service_context(REQUEST_CTX).context_data));
            // Raised at the first server point, so the servant and the server's send points never
            // run; the client gets NO_PERMISSION with minor 1 and COMPLETED_NO.
            if (ri.operation().equals("deny"))
                throw new NO_PERMISSION("denied", 1, CompletionStatus.COMPLETED_NO);
        }
        public void receive_request(ServerRequestInfo ri) throws ForwardRequest {
            try {
                events.add("arguments " + ri.arguments()[0].argument.extract_string());
            } catch (NO_RESOURCES e) {
                // the arguments of a call through streams are not known to the ORB
            }
            // Adds " local" when the request came through a colocated call and not over the
            // network.
            events.add("receive_request " + ri.operation() + " " + ri.target_most_derived_interface() + " " + slot(get(ri))
                       + (((com.ibm.CORBA.iiop.ExtendedServerRequestInfo) ri).isLocal() ? " local" : ""));
            // Forwarding repeats while ids match, but forwardTo has a different object id, so the
            // re-sent request is served there and the loop in echo ends.
            if (forwardFrom != null && Arrays.equals(ri.object_id(), forwardFrom))
                throw new ForwardRequest(forwardTo);
        }
        public void send_reply(ServerRequestInfo ri) {
            events.add("send_reply " + ri.reply_status() + " " + slot(get(ri)));
            // The "done" context is what Client.receive_reply logs.
            ri.add_reply_service_context(new ServiceContext(REPLY_CTX, "done".getBytes()), false);
            try {
                events.add("result " + ri.result().extract_string());
            } catch (NO_RESOURCES e) {
                // nor is the result
            }
        }
        public void send_exception(ServerRequestInfo ri) {
            events.add("send_exception " + ri.reply_status() + " " + exception(ri.sending_exception()));
        }
        public void send_other(ServerRequestInfo ri) {
            events.add("send_other " + ri.reply_status());
        }
    }

    /** A dynamic servant: its arguments and result are seen by the interceptors. */
    class Upper extends org.omg.PortableServer.DynamicImplementation {
        public String[] _all_interfaces(POA poa, byte[] id) {
            return new String[] { "IDL:Upper:1.0" };
        }

        public void invoke(org.omg.CORBA.ServerRequest request) {
            // Declares one string in-argument; request.arguments reads it from the request, and
            // this is the point at which receive_request runs.
            org.omg.CORBA.NVList args = server.create_list(1);
            org.omg.CORBA.Any arg = server.create_any();
            arg.type(server.get_primitive_tc(org.omg.CORBA.TCKind.tk_string));
            args.add_value("s", arg, org.omg.CORBA.ARG_IN.value);
            request.arguments(args);
            // Replies with the argument in upper case, so "abc" gives "ABC".
            request.set_result(string(arg.extract_string().toUpperCase()));
        }
    }

    org.omg.CORBA.Any string(String s) {
        org.omg.CORBA.Any any = server.create_any();
        any.insert_string(s);
        return any;
    }

    private ORB server, client;

    @Before
    public void start() {
        Properties props = EchoServer.orbProperties("127.0.0.1");
        // The initializer is found by a property name built from the prefix and the class name;
        // the value itself is empty.
        props.setProperty(InterceptorManager.INITIALIZER_PREFIX + Initializer.class.getName(), "");
        // an initializer that cannot be loaded is left out
        props.setProperty(InterceptorManager.INITIALIZER_PREFIX + "no.such.Initializer", "");
        server = ORB.init(new String[0], props);
        client = ORB.init(new String[0], props);
        // events and forwardFrom are static and outlive each test, so start resets both.
        events.clear();
        forwardFrom = null;
    }

    @After
    public void stop() {
        client.shutdown(true);
        server.shutdown(true);
    }

    private String echo(org.omg.CORBA.Object ref, String op, String s) throws Exception {
        // Going through the string form gives the client ORB its own reference, so the call goes
        // over the network and not colocated.
        ObjectImpl obj = (ObjectImpl) client.string_to_object(server.object_to_string(ref));
        // A forward shows up as RemarshalException; the loop sends the request again, and the ORB
        // now targets the forwarded object.
        while (true) {
            try {
                OutputStream out = obj._request(op, true);
                out.write_string(s);
                return obj._invoke(out).read_string();
            } catch (org.omg.CORBA.portable.RemarshalException e) {
                // forwarded: send again
            }
        }
    }

    @Test
    public void initInfoAndSlotRules() throws Exception {
        assertTrue(duplicateRefused);
        try {
            // An ORBInitInfo must not be used once initialization is over, and doing so raises
            // OBJECT_NOT_EXIST.
            initInfo.allocate_slot_id();
            fail("ORBInitInfo after initialization");
        } catch (org.omg.CORBA.OBJECT_NOT_EXIST e) {
            // only usable in pre_init and post_init
        }
        org.omg.PortableInterceptor.Current pic = org.omg.PortableInterceptor.CurrentHelper.narrow(
            client.resolve_initial_references("PICurrent"));
        assertEquals("-", slot(pic.get_slot(slot)));
        try {
            pic.get_slot(slot + 1);
            fail("slot not allocated");
        } catch (org.omg.PortableInterceptor.InvalidSlot e) {
            // one slot per allocate_slot_id
        }
    }

    @Test
    public void interceptorsSeeRemoteCallsExceptionsAndForwards() throws Exception {
        POA root = POAHelper.narrow(server.resolve_initial_references("RootPOA"));
        root.the_POAManager().activate();
        // This servant logs the slot value it sees and then sets 9; send_reply still logs 8
        // afterwards.
        org.omg.CORBA.Object one = root.servant_to_reference(new EchoServer.EchoServant() {
            public OutputStream _invoke(String method, org.omg.CORBA.portable.InputStream in,
                                        org.omg.CORBA.portable.ResponseHandler handler) {
                try {
                    // the servant sees the request's slots in its own copy (value copier)
                    org.omg.PortableInterceptor.Current pic = org.omg.PortableInterceptor.CurrentHelper.narrow(
                        server.resolve_initial_references("PICurrent"));
                    events.add("servant " + slot(pic.get_slot(slot)));
                    pic.set_slot(slot, number(server, 9));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return super._invoke(method, in, handler);
            }
        });
        org.omg.CORBA.Object two = root.servant_to_reference(new EchoServer.EchoServant());

        org.omg.PortableInterceptor.Current pic = org.omg.PortableInterceptor.CurrentHelper.narrow(
            client.resolve_initial_references("PICurrent"));
        // The client thread's slot value 7 is copied into each request's slot and shows in
        // send_request.
        pic.set_slot(slot, number(client, 7));
        assertEquals("hi", echo(one, "echo", "hi"));
        assertEquals(Arrays.asList("send_request echo 127.0.0.1 7", "rrsc echo", "receive_request echo IDL:Echo:1.0 8",
                                   "servant 8", "send_reply 0 8", "receive_reply done"), events);
        // The call does not change the client thread's own slot.
        assertEquals("7", slot(pic.get_slot(slot)));

        // a colocated call runs the same interceptors
        events.clear();
        // one is a reference of the server ORB, not the client ORB where 7 was set, so
        // send_request logs "-". The preinvoke and postinvoke pair runs the interceptors without
        // calling the servant's _invoke, so no "servant" entry appears.
        org.omg.CORBA.portable.ServantObject so = ((ObjectImpl) one)._servant_preinvoke("echo", Object.class);
        ((ObjectImpl) one)._servant_postinvoke(so);
        assertEquals(Arrays.asList("send_request echo 127.0.0.1 -", "rrsc echo", "receive_request echo IDL:Echo:1.0 8 local",
                                   "send_reply 0 8", "receive_reply done"), events);

        events.clear();
        try {
            echo(one, "nosuch", "x");
            fail("no exception");
        } catch (BAD_OPERATION e) {
            // the servant's exception
        }
        // send_exception logs status 1, SYSTEM_EXCEPTION, with minor 0 and completion 1.
        assertEquals(Arrays.asList("send_request nosuch 127.0.0.1 7", "rrsc nosuch",
                                   "receive_request nosuch IDL:Echo:1.0 8", "servant 8", "send_exception 1 BAD_OPERATION 0 1",
                                   "receive_exception IDL:omg.org/CORBA/BAD_OPERATION:1.0 BAD_OPERATION 0 1"), events);

        // an exception raised in receive_request_service_contexts ends the request; that
        // interceptor gets no send point
        events.clear();
        try {
            echo(one, "deny", "x");
            fail("no exception");
        } catch (NO_PERMISSION e) {
            assertEquals(1, e.minor);
        }
        assertEquals(Arrays.asList("send_request deny 127.0.0.1 7", "rrsc deny",
                                   "receive_exception IDL:omg.org/CORBA/NO_PERMISSION:1.0 NO_PERMISSION 1 1"), events);

        events.clear();
        // object_id gives the object id, not the whole object key
        forwardFrom = root.reference_to_id(one);
        forwardTo = two;
        // The first attempt ends in send_other and receive_other with status 3, and the second is
        // served by two.
        assertEquals("fwd", echo(one, "echo", "fwd"));
        assertEquals(Arrays.asList("send_request echo 127.0.0.1 7", "rrsc echo", "receive_request echo IDL:Echo:1.0 8",
                                   "send_other 3", "receive_other 3",
                                   "send_request echo 127.0.0.1 7", "rrsc echo", "receive_request echo IDL:Echo:1.0 8",
                                   "send_reply 0 8", "receive_reply done"), events);

        // a dynamic servant: receive_request runs when it reads its arguments, a forward there too
        org.omg.CORBA.Object upper = root.servant_to_reference(new Upper());
        forwardFrom = root.reference_to_id(upper);
        // A second Upper, whose own id differs from forwardFrom, so requests to it are not
        // forwarded.
        forwardTo = root.servant_to_reference(new Upper());
        events.clear();
        assertEquals("ABC", echo(upper, "upper", "abc"));
        assertEquals(Arrays.asList("send_request upper 127.0.0.1 7", "rrsc upper", "arguments abc",
                                   "receive_request upper IDL:Upper:1.0 8", "send_other 3", "receive_other 3",
                                   "send_request upper 127.0.0.1 7", "rrsc upper", "arguments abc",
                                   "receive_request upper IDL:Upper:1.0 8", "send_reply 0 8", "result ABC",
                                   "receive_reply done"), events);

        // a dynamic invocation: its reply is read when the interceptors receive it
        org.omg.CORBA.Request dii = client.string_to_object(server.object_to_string(forwardTo))._request("upper");
        dii.add_in_arg().insert_string("dii");
        dii.set_return_type(client.get_primitive_tc(org.omg.CORBA.TCKind.tk_string));
        events.clear();
        dii.invoke();
        assertEquals("DII", dii.return_value().extract_string());
        // The client's arguments and result are logged last, after the reply context.
        assertEquals(Arrays.asList("send_request upper 127.0.0.1 7", "rrsc upper", "arguments dii",
                                   "receive_request upper IDL:Upper:1.0 8", "send_reply 0 8", "result DII",
                                   "receive_reply done", "reply dii DII"), events);
    }

    @Test
    public void referenceCopierChosenBySystemProperty() throws Exception {
        // the strategy is fixed when its class is loaded: a fresh loader over the built classes
        // loads it again with the property set
        ClassLoader fresh = new java.net.URLClassLoader(new java.net.URL[] {
                PICurrentTableCopierStrategy.class.getProtectionDomain().getCodeSource().getLocation() },
                getClass().getClassLoader()) {
            protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("com.ibm.rmi.pi.PICurrentTable"))
                    return super.loadClass(name, resolve);
                // Defines each class at most once in this loader; findLoadedClass returns the copy
                // that was already defined.
                synchronized (getClassLoadingLock(name)) {
                    Class c = findLoadedClass(name);
                    return c != null ? c : findClass(name);
                }
            }
        };
        org.omg.CORBA.Any[] table = new org.omg.CORBA.Any[1];
        // With no property set, DEFAULT returns a new array rather than the same one.
        assertTrue(PICurrentTableCopierStrategy.DEFAULT.makeCopy(table) != table);
        System.setProperty("com.ibm.CORBA.PICurrentTableCopier", "reference");
        try {
            Class strategy = Class.forName(PICurrentTableCopierStrategy.class.getName(), true, fresh);
            Object copier = strategy.getField("DEFAULT").get(null);
            // Compared by name, because the class from the fresh loader is a different Class
            // object from the one this test sees.
            assertEquals(PICurrentTableReferenceCopier.class.getName(), copier.getClass().getName());
            java.lang.reflect.Method makeCopy = strategy.getDeclaredMethod("makeCopy", org.omg.CORBA.Any[].class);
            // setAccessible lets the reflective call run whatever access makeCopy declares.
            makeCopy.setAccessible(true);
            assertTrue(makeCopy.invoke(copier, (Object) table) == table);
        } finally {
            // Cleared in finally so the property does not reach other tests in the same JVM.
            System.clearProperty("com.ibm.CORBA.PICurrentTableCopier");
        }
    }
}
