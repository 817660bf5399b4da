/*
 * Checks how Java classes are described for IIOP: their RMI repository ids, whether they count as
 * custom marshaled, and the value TypeCodes that ValueUtility builds from their fields. It also
 * reads a value whose class changed between sender and receiver by fetching the sender's
 * FullValueDescription through a CodeBase. It checks that Util.copyObject and copyObjects keep
 * shared and cyclic references, and that a caller and a servant reach each other's codebase over a
 * remote call. All tests share the static orb of ValueTestORB, which starts once for the class;
 * the remote tests also start a second ORB as the client and destroy it in a finally block.
 */
package com.ibm.rmi.io;

import static org.junit.Assert.*;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

import javax.rmi.CORBA.Util;
import javax.rmi.CORBA.ValueHandler;

import org.junit.Test;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA_2_3.portable.InputStream;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;

/** Repository ids, TypeCodes and full value descriptions of Java classes; copies through Util. */
public class ValueDescriptionTest extends ValueTestORB {

    /**
     * A Remote interface, so the service field below is expected to map to tk_objref.
     */
    interface Service extends Remote {
        void call() throws RemoteException;
    }

    /**
     * Not Remote, but its method throws an IOException, and the abs field of this type is expected
     * as tk_abstract_interface.
     */
    interface Abstract {
        void call() throws java.io.IOException;
    }

    /**
     * One field for each mapping the TypeCode test checks; next refers back to this class, so the
     * TypeCode built for it is recursive.
     */
    static class Described implements Serializable {
        char c;
        int i;
        String s;
        int[] ints;
        Object any;
        Service service;
        Abstract abs;
        List list;
        Described next;
    }

    @Test
    public void repositoryIdsCustomMarshalingAndTypeCodes() throws Exception {
        ValueHandler vh = Util.createValueHandler();
        // the id that other ORBs give java.util.Hashtable: hash of its structure, then its SUID
        assertEquals("RMI:java.util.Hashtable:86573568A211C011:13BB0F25214AE4B8",
                vh.getRMIRepositoryID(java.util.Hashtable.class));
        assertEquals("IDL:omg.org/CORBA/WStringValue:1.0", vh.getRMIRepositoryID(String.class));
        // A Java array gets a zero hash in place of a structural one.
        assertEquals("RMI:[I:0000000000000000", vh.getRMIRepositoryID(int[].class));
        assertEquals("RMI:" + Service.class.getName() + ":0000000000000000", vh.getRMIRepositoryID(Service.class));
        // Custom has a private writeObject and Ext is Externalizable, so both are custom
        // marshaled; Described has neither.
        assertTrue(vh.isCustomMarshaled(ValueHandlerTest.Custom.class));
        assertTrue(vh.isCustomMarshaled(ValueHandlerTest.Ext.class));
        assertFalse(vh.isCustomMarshaled(Described.class));

        TypeCode tc = ValueUtility.getTypeCode(orb, Described.class);
        assertEquals(TCKind.tk_value, tc.kind());
        assertEquals(vh.getRMIRepositoryID(Described.class), tc.id());
        // The expected member order puts the primitive fields c and i first and then the others by
        // name, not the order of declaration.
        String[] names = { "c", "i", "abs", "any", "ints", "list", "next", "s", "service" };
        // Matches the names index for index: char maps to wchar, int to long, Object to an alias
        // of any, int[] to a boxed sequence of long, List and Described to values, String to a
        // boxed wide string, and Service to an object reference.
        TCKind[] kinds = { TCKind.tk_wchar, TCKind.tk_long, TCKind.tk_abstract_interface, TCKind.tk_alias,
                TCKind.tk_value_box, TCKind.tk_value, TCKind.tk_value, TCKind.tk_value_box, TCKind.tk_objref };
        assertEquals(names.length, tc.member_count());
        for (int n = 0; n < names.length; n++) {
            assertEquals(names[n], tc.member_name(n));
            assertEquals(names[n], kinds[n], tc.member_type(n).kind());
        }
        assertEquals(TCKind.tk_any, tc.member_type(3).content_type().kind());
        assertEquals(TCKind.tk_long, tc.member_type(4).content_type().content_type().kind());
        // Member 6 is next, of type Described, so once resolved through TypeCodeImpl.real it is
        // this same TypeCode and not a copy.
        assertSame(tc, TypeCodeImpl.real(tc.member_type(6)));
        // Member 5 is list; List is an interface, so its value TypeCode carries the abstract
        // modifier.
        assertEquals(org.omg.CORBA.VM_ABSTRACT.value, tc.member_type(5).type_modifier());

        // a recursive TypeCode goes over CDR as an indirection and comes back whole
        CDROutputStream out = (CDROutputStream) orb.create_output_stream();
        out.write_TypeCode(tc);
        TypeCode back = out.create_input_stream().read_TypeCode();
        assertTrue(back.equal(tc));
        // The TypeCode read back is recursive in the same way: its next member resolves to the
        // read TypeCode itself.
        assertSame(back, back.member_type(6).kind() == TCKind.tk_value ? TypeCodeImpl.real(back.member_type(6)) : null);
        assertEquals("s", back.member_name(7));
    }

    /**
     * Shares its serialVersionUID with Shape2, so the receiver accepts the data even though the
     * fields differ.
     */
    static class Shape1 implements Serializable {
        private static final long serialVersionUID = 7L;
        int x;
        int removed;
        String label;
    }

    /** The receiver's version of Shape1: one field gone, one added. */
    static class Shape2 implements Serializable {
        private static final long serialVersionUID = 7L;
        int x;
        long added = 99;
        String label;
    }

    @Test
    public void changedClassIsReadWithTheSendersDescription() {
        Shape1 s = new Shape1();
        s.x = 3; s.removed = 4; s.label = "shape";
        CDROutputStream out = (CDROutputStream) orb.create_output_stream();
        out.write_value(s);
        // on the wire the sender's class has the receiver's name
        byte[] bytes = new String(out.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1)
                .replace("Shape1", "Shape2").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        // the sender's codebase answers with the description of its class
        final CodeBase sender = new FVDCodeBaseImpl() {
            // The Shape2 id received on the wire is mapped back to the local Shape1 to build the
            // description, which is then reported under the id that was asked for.
            public FullValueDescription meta(String id) {
                FullValueDescription fvd = super.meta(id.replace("Shape2", "Shape1"));
                fvd.id = id;
                return fvd;
            }
        };
        // The description lists the primitives removed and x before label, which is why removed is
        // members[0].
        FullValueDescription fvd = sender.meta(Util.createValueHandler().getRMIRepositoryID(Shape1.class));
        assertEquals(3, fvd.members.length);
        assertEquals("removed", fvd.members[0].name);
        // The stream hands out the sender's codebase, so the reader can get the sender's field
        // list for the Shape2 id instead of using the local class.
        CDRInputStream in = new CDRInputStream((com.ibm.CORBA.iiop.ORB) orb, bytes, 0, bytes.length) {
            public CodeBase getFVDCodeBase() {
                return sender;
            }
        };
        Shape2 r = (Shape2) in.read_value();
        assertEquals(3, r.x);
        assertEquals("shape", r.label);
        // Fields are matched by name: x and label are copied, removed is read and dropped, and
        // added gets no data. Its initializer of 99 does not run, because, as in Java
        // serialization, no constructor of a serializable class runs on reading.
        assertEquals(0, r.added);
    }

    @Test(timeout = 20000)
    public void copyObjectsCopiesValuesAndKeepsReferences() throws Exception {
        ValueHandlerTest.Node a = new ValueHandlerTest.Node();
        a.name = "a";
        a.next = a;
        // A node whose next is itself is copied into a node whose next is the copy.
        ValueHandlerTest.Node c = (ValueHandlerTest.Node) Util.copyObject(a, orb);
        assertNotSame(a, c);
        assertEquals("a", c.name);
        assertSame(c, c.next);
        // The same object twice in the array gives one shared copy; null stays null and the String
        // comes back equal.
        Object[] copies = Util.copyObjects(new Object[] { a, a, null, "s" }, orb);
        assertNotSame(a, copies[0]);
        assertSame(copies[0], copies[1]);
        assertNull(copies[2]);
        assertEquals("s", copies[3]);

        String ior = serve(new examples.EchoServer.EchoServant());
        org.omg.CORBA.ORB client = org.omg.CORBA.ORB.init(new String[0], examples.EchoServer.orbProperties("127.0.0.1"));
        try {
            EchoStub remote = new EchoStub();
            remote._set_delegate(((ObjectImpl) client.string_to_object(ior))._get_delegate());
            // Copying a stub gives back a reference to the same object, with the same IOR.
            Object ref = Util.copyObject(remote, client);
            assertTrue(ref instanceof org.omg.CORBA.Object);
            assertEquals(ior, client.object_to_string((org.omg.CORBA.Object) ref));
            // The remote stub uses the client ORB, which does not serve the object, so it is not
            // local; the colocated stub uses the serving orb.
            assertFalse(Util.isLocal(remote));
            EchoStub colocated = new EchoStub();
            colocated._set_delegate(((ObjectImpl) orb.string_to_object(ior))._get_delegate());
            assertTrue(Util.isLocal(colocated));
        } finally {
            client.destroy();
        }
    }

    /** Answers "describe" with the members of a class as the caller's codebase describes it. */
    static class DescribeServant extends org.omg.PortableServer.Servant implements org.omg.CORBA.portable.InvokeHandler {
        /**
         * Answers "describe": it reads a repository id, asks the caller's codebase for that class,
         * and replies with the first member's name and TypeCode kind.
         */
        public String[] _all_interfaces(org.omg.PortableServer.POA poa, byte[] id) {
            return new String[] { "IDL:Describe:1.0" };
        }

        public org.omg.CORBA.portable.OutputStream _invoke(String op, org.omg.CORBA.portable.InputStream in,
                org.omg.CORBA.portable.ResponseHandler rh) {
            // The codebase is the one the calling ORB sent with this request.
            CodeBase callers = ((CDRInputStream) in).getFVDCodeBase();
            FullValueDescription fvd = callers.meta(in.read_string());
            org.omg.CORBA.portable.OutputStream out = rh.createReply();
            out.write_string(fvd.members[0].name + " " + fvd.members[0].type.kind().value());
            return out;
        }
    }

    @Test(timeout = 20000)
    public void descriptionIsFetchedFromTheCallersCodebase() throws Exception {
        String ior = serve(new DescribeServant());
        org.omg.CORBA.ORB client = org.omg.CORBA.ORB.init(new String[0], examples.EchoServer.orbProperties("127.0.0.1"));
        try {
            ObjectImpl o = (ObjectImpl) client.string_to_object(ior);
            org.omg.CORBA.portable.OutputStream out = o._request("describe", true);
            out.write_string(Util.createValueHandler().getRMIRepositoryID(Shape1.class));
            CDRInputStream reply = (CDRInputStream) o._invoke(out);
            // For Shape1 the first member is removed, an int, so its kind is tk_long.
            assertEquals("removed " + TCKind._tk_long, reply.read_string());
            // and the caller reaches the server's codebase through the reply
            assertEquals(3, reply.getFVDCodeBase().meta(Util.createValueHandler().getRMIRepositoryID(Shape2.class)).members.length);
        } finally {
            client.destroy();
        }
    }

    /**
     * A stub with only an id list; the tests give it a delegate before they use it.
     */
    public static class EchoStub extends javax.rmi.CORBA.Stub {
        public String[] _ids() {
            return new String[] { "IDL:Echo:1.0" };
        }
    }
}
