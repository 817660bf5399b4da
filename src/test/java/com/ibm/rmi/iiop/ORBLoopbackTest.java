/*
 * Runs a server ORB and a client ORB in one JVM and checks IIOP calls between them over 127.0.0.1.
 * start creates both before any test and stop destroys them after all tests. Tests therefore share
 * the server's RootPOA and the TestServant reference in ior, and tests needing other settings
 * create and destroy ORBs of their own. Servants report oneway calls through the static queues,
 * and the static latch holds the ping servant until a test releases it. Calls use hand-marshalled
 * stub requests in call, or dynamic invocation in measure.
 */
package com.ibm.rmi.iiop;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

import com.ibm.CORBA.iiop.ObjectKey;

/**
 * Client and server ORBs in one JVM, talking IIOP over 127.0.0.1.
 */
public class ORBLoopbackTest
{
    /**
     * Gets one entry for each ping that reaches a TestServant.
     */
    static final BlockingQueue pings = new LinkedBlockingQueue();
    /**
     * Holds the ping servant until counted down once; after that every await returns at once.
     */
    static final CountDownLatch release = new CountDownLatch(1);
    /**
     * Strings received by DynamicServant's oneway note.
     */
    static final BlockingQueue notes = new LinkedBlockingQueue();

    /** Forwards every request to the TestServant. */
    static class Forwarder extends Servant implements InvokeHandler
    {
        public String[] _all_interfaces(POA poa, byte[] id)
        {
            return new String[] { "IDL:Test:1.0" };
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh)
        {
            // Every operation answers with a forward to the TestServant reference in ior.
            // ForwardRequest is a checked exception that _invoke does not declare, so sneaky
            // throws it unchecked.
            throw ORBLoopbackTest.<RuntimeException>sneaky(
                new org.omg.PortableServer.ForwardRequest(server.string_to_object(ior)));
        }
    }

    static class TestServant extends Servant implements InvokeHandler
    {
        public String[] _all_interfaces(POA poa, byte[] id)
        {
            return new String[] { "IDL:Test:1.0", "IDL:Base:1.0" };
        }

        /**
         * Dispatches on the operation name. Arguments are read in the order the client wrote them,
         * since CDR carries no names.
         */
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh)
        {
            if (op.equals("echo")) {
                String s = in.read_string();
                // call writes the long 1 after the string, so echo of hi answers hi1.
                int n = in.read_long();
                OutputStream out = rh.createReply();
                out.write_string(s + n);
                return out;
            }
            if (op.equals("measure")) { // string measure(in string s, out long n)
                String s = in.read_string();
                OutputStream out = rh.createReply();
                out.write_string(s.toUpperCase());
                out.write_long(s.length());
                return out;
            }
            if (op.equals("ping")) { // oneway, no arguments
                try {
                    // Waits for release, or at most 5 seconds, so a test can show a oneway call
                    // returns before the servant finishes.
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                pings.add("ping");
                return null;
            }
            if (op.equals("fail")) {
                // Builds an exception reply whose body starts with the repository id, then the one
                // field.
                OutputStream out = rh.createExceptionReply();
                out.write_string("IDL:TestFailure:1.0");
                out.write_long(42);
                return out;
            }
            if (op.equals("sleep")) {
                try {
                    // The 1500 ms sleep outlasts the 300 RequestTimeout used in
                    // deadServerAndSlowReply.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                }
                return rh.createReply();
            }
            // Any other operation is refused with minor code 7 and COMPLETED_YES, which the client
            // receives unchanged.
            throw new NO_PERMISSION("denied", 7, CompletionStatus.COMPLETED_YES);
        }
    }

    /** string measure(inout string s, out long n): s comes back reversed; oneway note(in string s). */
    static class DynamicServant extends org.omg.PortableServer.DynamicImplementation
    {
        public String[] _all_interfaces(POA poa, byte[] id)
        {
            return new String[] { "IDL:Test:1.0" };
        }

        public void invoke(org.omg.CORBA.ServerRequest request)
        {
            // The argument list needs its types and directions before request.arguments can
            // unmarshal into it.
            org.omg.CORBA.NVList args = server.create_list(2);
            org.omg.CORBA.Any s = server.create_any();
            s.type(server.get_primitive_tc(TCKind.tk_string));
            org.omg.CORBA.Any n = server.create_any();
            boolean note = request.operation().equals("note");
            // note takes s as in and has no n; measure takes s as inout and n as out.
            args.add_value("s", s, note ? org.omg.CORBA.ARG_IN.value : org.omg.CORBA.ARG_INOUT.value);
            if (!note)
                args.add_value("n", n, org.omg.CORBA.ARG_OUT.value);
            // Fills s from the request, so it must come before s is read.
            request.arguments(args);
            String v = s.extract_string();
            if (note) {
                notes.add(v);
                // A oneway note sends no reply, so no result is set.
                return;
            }
            // Out values go into the same Anys after arguments, and the ORB marshals them into the
            // reply. For example, abcd gives n 4, s dcba and result ABCD.
            n.insert_long(v.length());
            s.insert_string(new StringBuilder(v).reverse().toString());
            org.omg.CORBA.Any result = server.create_any();
            result.insert_string(v.toUpperCase());
            request.set_result(result);
        }
    }

    static <T extends Throwable> T sneaky(Throwable t) throws T
    {
        // Erasure makes the cast to T unchecked, so any Throwable is rethrown without the compiler
        // requiring it to be declared.
        throw (T) t;
    }

    static org.omg.CORBA.ORB server, client;
    static POA root;
    static String ior;

    static Properties props(String... settings)
    {
        Properties p = examples.EchoServer.orbProperties("127.0.0.1");
        // settings are name and value pairs, and each name gets the com.ibm.CORBA. prefix. For
        // example, RequestTimeout, 300 sets com.ibm.CORBA.RequestTimeout. An odd count ends in
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2)
            p.setProperty("com.ibm.CORBA." + settings[i], settings[i + 1]);
        return p;
    }

    @BeforeClass
    public static void start() throws Exception
    {
        server = org.omg.CORBA.ORB.init(new String[0], props());
        root = POAHelper.narrow(server.resolve_initial_references("RootPOA"));
        // Activated so requests to this POA's objects are dispatched rather than held.
        root.the_POAManager().activate();
        ior = server.object_to_string(root.servant_to_reference(new TestServant()));
        // A second ORB acts as client, so calls cross a socket to the server ORB.
        client = org.omg.CORBA.ORB.init(new String[0], props());
    }

    @AfterClass
    public static void stop()
    {
        client.destroy();
        server.destroy();
    }

    static InputStream call(ObjectImpl o, String op, String arg) throws Exception
    {
        // A two-way request carrying the arg string and then the long 1. _invoke returns the reply
        // body or throws what the server sent.
        OutputStream out = o._request(op, true);
        out.write_string(arg);
        out.write_long(1);
        return o._invoke(out);
    }

    @Test(timeout = 10000)
    public void initGivesThisORBAndReferencesRoundTrip()
    {
        assertTrue(client instanceof com.ibm.rmi.iiop.ORB);
        org.omg.CORBA.Object o = client.string_to_object(ior);
        // Stringifying the parsed reference gives back the same IOR text.
        assertEquals(ior, client.object_to_string(o));
        assertEquals("IDL:Test:1.0", ((ObjectImpl) o)._ids()[0]);
        try {
            // 0g is not valid hex, so the string cannot be parsed.
            client.string_to_object("IOR:0g");
            fail();
        } catch (org.omg.CORBA.BAD_PARAM e) {
        }
    }

    @Test(timeout = 10000)
    public void twoWayOneWayAndConnectionReuse() throws Exception
    {
        ObjectImpl o = (ObjectImpl) client.string_to_object(ior);
        assertEquals("hi1", call(o, "echo", "hi").read_string());
        Connection first = ((IIOPOutputStream) o._request("echo", true)).getConnection();
        assertEquals("again1", call(o, "echo", "again").read_string());
        // A later request goes over the same connection, not a new one.
        assertSame(first, ((IIOPOutputStream) o._request("echo", true)).getConnection());
        assertNull(o._invoke(o._request("ping", false))); // returns while the servant still waits
        // Releases the waiting ping servant.
        release.countDown();
        assertEquals("ping", pings.poll(5, TimeUnit.SECONDS));
        assertNull(pings.poll(300, TimeUnit.MILLISECONDS)); // reached once, not dispatched again
    }

    /** measure(s, out long n) as a dynamic invocation; s is inout for the dynamic servant. */
    static Request measure(org.omg.CORBA.Object o, String s, boolean inout)
    {
        Request r = o._request("measure");
        (inout ? r.add_inout_arg() : r.add_in_arg()).insert_string(s);
        // The out long and the string return type must be declared so the reply can be decoded
        // into them.
        r.add_out_arg().type(client.get_primitive_tc(TCKind.tk_long));
        r.set_return_type(client.get_primitive_tc(TCKind.tk_string));
        return r;
    }

    @Test(timeout = 10000)
    public void dynamicInvocationOfStaticAndDynamicServants() throws Exception
    {
        org.omg.CORBA.Object o = client.string_to_object(ior);
        // TestServant reads s as a plain in argument, so the in form is used for it.
        Request r = measure(o, "abc", false);
        r.invoke();
        assertEquals("ABC", r.return_value().extract_string());
        // Argument 1 is the out long, the length 3 of abc.
        assertEquals(3, r.arguments().item(1).value().extract_long());

        org.omg.CORBA.Object d = client.string_to_object(server.object_to_string(root.servant_to_reference(new DynamicServant())));
        r = measure(d, "abcd", true);
        r.invoke();
        assertEquals("ABCD", r.return_value().extract_string());
        // The dynamic servant returns the inout s reversed.
        assertEquals("dcba", r.arguments().item(0).value().extract_string());
        assertEquals(4, r.arguments().item(1).value().extract_long());

        r = measure(o, "later", false);
        // send_deferred returns at once. get_response blocks until the reply arrives, after which
        // poll_response reports it ready.
        r.send_deferred();
        r.get_response();
        assertTrue(r.poll_response());
        assertEquals("LATER", r.return_value().extract_string());
        assertEquals(5, r.arguments().item(1).value().extract_long());

        r = d._request("note");
        r.add_in_arg().insert_string("one way");
        r.send_oneway();
        // No reply comes back from a oneway, so the servant's receipt is observed through notes.
        assertEquals("one way", notes.poll(5, TimeUnit.SECONDS));

        r = o._request("fail"); // a user exception the request does not list
        r.invoke();
        // The request lists no user exceptions, so the TestFailure reply surfaces as UNKNOWN in
        // the environment, and invoke does not throw.
        assertTrue(r.env().exception() instanceof UNKNOWN);

        byte[] id = root.activate_object(new TestServant());
        org.omg.CORBA.Object gone = client.string_to_object(server.object_to_string(root.id_to_reference(id)));
        // Deactivated after its reference was made, so the reference now names no object.
        root.deactivate_object(id);
        r = measure(gone, "x", false);
        try {
            r.invoke();
            fail();
        } catch (OBJECT_NOT_EXIST e) {
            // The same exception object is both thrown and kept in the request's environment.
            assertSame(e, r.env().exception());
        }
    }

    @Test(timeout = 10000)
    public void exceptionsAndForwardsReachTheClient() throws Exception
    {
        ObjectImpl o = (ObjectImpl) client.string_to_object(ior);
        try {
            call(o, "fail", "x");
            fail();
        } catch (ApplicationException e) {
            assertEquals("IDL:TestFailure:1.0", e.getId());
            // The exception's stream starts at the repository id, so the id is read again before
            // the field 42.
            assertEquals("IDL:TestFailure:1.0", e.getInputStream().read_string());
            assertEquals(42, e.getInputStream().read_long());
        }
        try {
            call(o, "other", "x");
            fail();
        } catch (NO_PERMISSION e) {
            assertEquals(7, e.minor);
            // The minor code and completion status cross the wire unchanged.
            assertEquals(CompletionStatus.COMPLETED_YES, e.completed);
        }
        // A Forwarder reference; the client follows its forward to TestServant.
        ObjectImpl f = (ObjectImpl) client.string_to_object(server.object_to_string(root.servant_to_reference(new Forwarder())));
        assertEquals("f1", call(f, "echo", "f").read_string()); // the request follows the forward
    }

    @Test(timeout = 10000)
    public void pseudoOperationsAndLocateForLiveAndDeactivatedObjects() throws Exception
    {
        Servant servant = new TestServant();
        byte[] id = root.activate_object(servant);
        ObjectImpl o = (ObjectImpl) client.string_to_object(server.object_to_string(root.id_to_reference(id)));
        com.ibm.rmi.corba.ClientDelegate d = (com.ibm.rmi.corba.ClientDelegate) o._get_delegate();
        // _is_a matches any id the servant lists, including the second one.
        assertTrue(o._is_a("IDL:Base:1.0"));
        assertFalse(o._is_a("IDL:Other:1.0"));
        assertFalse(o._non_existent());
        // For a live object, locate returns the very IOR the delegate marshals, so no forward was
        // given.
        assertSame(d.marshal(), d.locate());
        root.deactivate_object(id);
        // After deactivation the object reports itself as non-existent instead of throwing.
        assertTrue(o._non_existent());
        try {
            d.locate();
            fail();
        } catch (OBJECT_NOT_EXIST e) {
        }
        try {
            call(o, "echo", "x");
            fail();
        } catch (OBJECT_NOT_EXIST e) {
        }
    }

    @Test(timeout = 10000)
    public void childPOAServesByNameAndDiscardingGivesTransient() throws Exception
    {
        // USER_ID lets the test choose the object id k. A null manager gives the child its own POA
        // manager, separate from root's.
        POA child = root.create_POA("child", null, new org.omg.CORBA.Policy[] {
            root.create_id_assignment_policy(org.omg.PortableServer.IdAssignmentPolicyValue.USER_ID) });
        child.activate_object_with_id("k".getBytes(), new TestServant());
        // The reference can be made while the child's manager is still inactive; calls are served
        // only after the activation below.
        ObjectImpl o = (ObjectImpl) client.string_to_object(server.object_to_string(child.id_to_reference("k".getBytes())));
        child.the_POAManager().activate();
        assertEquals("c1", call(o, "echo", "c").read_string());
        // discard_requests(false) returns at once, and requests arriving afterwards are refused
        // with TRANSIENT.
        child.the_POAManager().discard_requests(false);
        try {
            call(o, "echo", "c");
            fail();
        } catch (TRANSIENT e) {
        }
        try {
            // A second child of the same name under root is refused.
            root.create_POA("child", null, new org.omg.CORBA.Policy[0]);
            fail();
        } catch (org.omg.PortableServer.POAPackage.AdapterAlreadyExists e) {
        }
    }

    @Test(timeout = 10000)
    public void unknownGIOPVersionGetsMessageError() throws Exception
    {
        ObjectImpl o = (ObjectImpl) client.string_to_object(ior);
        // The server port comes from the profile of the marshalled IOR.
        int port = ((com.ibm.rmi.corba.ClientDelegate) o._get_delegate()).marshal().getProfile().getPort();
        java.net.Socket s = new java.net.Socket("127.0.0.1", port);
        // A bare 12-byte GIOP header with version 1.9, message type 0 and size 0.
        s.getOutputStream().write(new byte[] { 'G', 'I', 'O', 'P', 1, 9, 0, 0, 0, 0, 0, 0 });
        byte[] reply = new byte[12];
        new java.io.DataInputStream(s.getInputStream()).readFully(reply);
        s.close();
        assertEquals(Message.GIOPMessageError, reply[7]);
        // The MessageError header carries minor version 2 rather than the 9 that was sent.
        assertEquals(2, reply[5]);
    }

    @Test(timeout = 10000)
    public void deadServerAndSlowReply() throws Exception
    {
        // Binding and then closing a server socket yields a port that is very likely no longer
        // listened on.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        String dead = new com.ibm.rmi.IOR(client, "IDL:Test:1.0", "127.0.0.1", port,
                                          new ObjectKey(1, "RootPOA".getBytes(), new byte[] { 0 }), null).stringify();
        try {
            call((ObjectImpl) client.string_to_object(dead), "echo", "x");
            fail();
        } catch (SystemException e) {
            assertTrue(e instanceof TRANSIENT || e instanceof COMM_FAILURE);
        }
        // A separate ORB whose RequestTimeout of 300 is meant to expire during the servant's 1500
        // ms sleep.
        org.omg.CORBA.ORB impatient = org.omg.CORBA.ORB.init(new String[0], props("RequestTimeout", "300"));
        try {
            call((ObjectImpl) impatient.string_to_object(ior), "sleep", "x");
            fail();
        } catch (NO_RESPONSE e) {
            // The request was sent but no reply came, so completion is MAYBE.
            assertEquals(CompletionStatus.COMPLETED_MAYBE, e.completed);
        } finally {
            impatient.destroy();
        }
    }

    @Test(timeout = 20000)
    public void idleConnectionsAboveHighWaterMarkCloseAndShutdownIsClean() throws Exception
    {
        // A third ORB, giving a second server to connect to.
        org.omg.CORBA.ORB other = org.omg.CORBA.ORB.init(new String[0], props());
        POA otherRoot = POAHelper.narrow(other.resolve_initial_references("RootPOA"));
        otherRoot.the_POAManager().activate();
        final String otherIor = other.object_to_string(otherRoot.servant_to_reference(new TestServant()));
        // HighWaterMark and LowWaterMark of 1 make the small ORB trim idle connections beyond one.
        org.omg.CORBA.ORB small = org.omg.CORBA.ORB.init(new String[0], props("HighWaterMark", "1", "LowWaterMark", "1"));
        ObjectImpl a = (ObjectImpl) small.string_to_object(ior);
        call(a, "echo", "a");
        Connection first = ((IIOPOutputStream) a._request("echo", true)).getConnection();
        // A connection to the second server goes over the mark of one, so the idle first
        // connection is closed.
        call((ObjectImpl) small.string_to_object(otherIor), "echo", "b");
        assertTrue(first.isClosed());   // the idle one was trimmed
        assertEquals("a1", call(a, "echo", "a").read_string()); // and is made again
        small.destroy();

        final org.omg.CORBA.ORB o2 = other;
        // run blocks until shutdown, so it is started on its own thread.
        Thread run = new Thread() {
            public void run() {
                o2.run();
            }
        };
        run.start();
        // Waits until run is parked, so the shutdown below stops a running ORB.
        while (run.getState() != Thread.State.WAITING)
            Thread.sleep(10);
        ObjectImpl b = (ObjectImpl) client.string_to_object(otherIor);
        java.net.Socket unused = new java.net.Socket("127.0.0.1", // a connection that never carries a request
            ((com.ibm.rmi.corba.ClientDelegate) b._get_delegate()).marshal().getProfile().getPort());
        Thread.sleep(300); // accepted and in the table
        // shutdown(true) returns while a connection that never carried a request is still open.
        other.shutdown(true);
        unused.close();
        run.join(5000);
        // run must have returned after shutdown, within five seconds.
        assertFalse(run.isAlive());
        try {
            // With the other ORB shut down, a new call to its object fails either to connect or on
            // the connection.
            call((ObjectImpl) client.string_to_object(otherIor), "echo", "x");
            fail();
        } catch (SystemException e) {
            assertTrue(e instanceof TRANSIENT || e instanceof COMM_FAILURE);
        }
        other.destroy();
        try {
            // After destroy, further use of the ORB throws BAD_INV_ORDER.
            other.string_to_object(ior);
            fail();
        } catch (BAD_INV_ORDER e) {
        }
    }
}
