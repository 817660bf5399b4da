/*
 * Round-trips Java objects through CDR value streams in stream formats 1 and 2, and checks that
 * field values, nulls and object identity inside cyclic graphs survive. The graphs cover every
 * primitive type, arrays, lists, Object and abstract interface fields, custom writeObject and
 * readObject, Externalizable, writeReplace and readResolve, registered validations, and Class
 * values. Most tests go through roundTrip, which writes on an output stream of the shared ORB and
 * reads back from the same buffer. One test drives ValueHandlerMultiFormat directly, and another
 * sends a value to a remote echo servant and calls a stub held inside the returned graph.
 */
package com.ibm.rmi.io;

import static org.junit.Assert.*;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectInputValidation;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.rmi.CORBA.Util;
import javax.rmi.CORBA.ValueHandlerMultiFormat;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA_2_3.portable.InputStream;

import com.ibm.rmi.iiop.CDROutputStream;

import org.junit.Test;

/**
 * Uses the static orb of ValueTestORB, started once for the class.
 */
public class ValueHandlerTest extends ValueTestORB {

    /** An abstract interface (its methods throw RemoteException), held here by values. */
    interface Named {
        String name() throws java.rmi.RemoteException;
    }

    /**
     * Covers every primitive type, arrays of primitives, Strings and nodes, self references, a
     * List, an Object field and an abstract interface field, so one graph exercises each mapping.
     */
    static class Node implements Serializable, Named {
        boolean z; byte b; char c; short s; int i; long l; float f; double d;
        String name; int[] ints; char[] chars; String[] names; Node next; Node[] kids;
        List list = new ArrayList();
        Object any;
        Named named;
        public String name() {
            return name;
        }
    }

    /**
     * Externalizable needs the public no-argument constructor, because reading creates the
     * instance first and then calls readExternal.
     */
    public static class Ext implements Externalizable {
        int a;
        String s;
        public Ext() {
        }
        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeInt(a);
            out.writeObject(s);
        }
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            a = in.readInt();
            s = (String) in.readObject();
        }
    }

    /**
     * Writes a Holder in its place; Holder.readResolve turns it back into a Replaced with v plus
     * one, so a value of 1 coming back as 2 shows that both hooks ran.
     */
    static class Replaced implements Serializable {
        int v;
        Object writeReplace() {
            Holder h = new Holder();
            h.v = v;
            return h;
        }
    }

    static class Holder implements Serializable {
        int v;
        Object readResolve() {
            Replaced r = new Replaced();
            r.v = v + 1;
            return r;
        }
    }

    static class Validated implements Serializable, ObjectInputValidation {
        /**
         * Static and never reset, so tests compare it with the value taken before their calls.
         */
        static int validations;
        int v;
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            // Registered during reading, the validation runs only after the whole outer read has
            // finished; its InvalidObjectException reaches the caller as a MARSHAL exception.
            in.registerValidation(this, 0);
        }
        public void validateObject() throws InvalidObjectException {
            validations++;
            if (v < 0)
                throw new InvalidObjectException("negative");
        }
    }

    static class Custom implements Serializable {
        transient int x;
        String label;
        transient Node extra;
        /**
         * After the default data (label only, since x and extra are transient), writes 2x, the
         * string "u" followed by x, and the extra node; readObject must read these in that same
         * order.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            out.writeInt(x * 2);
            out.writeUTF("u" + x);
            out.writeObject(extra);
        }
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            // Halving undoes the doubling: 21 is written as 42 and read back as 21.
            x = in.readInt() / 2;
            assertEquals("u" + x, in.readUTF());
            extra = (Node) in.readObject();
        }
    }

    /** A subclass with a writeObject that writes no data, over a custom superclass. */
    static class SubCustom extends Custom {
        /**
         * This writeObject writes nothing, not even default data, so reading this class's part
         * must take nothing from the stream. readObject sets list to null to show that it ran.
         */
        List list = new ArrayList();
        private void writeObject(ObjectOutputStream out) throws IOException {
        }
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            list = null;
        }
    }

    /** Writes a value on a CDR stream of the ORB in the given stream format and reads it back. */
    static Object roundTrip(Object v, byte format) {
        CDROutputStream out = (CDROutputStream) orb.create_output_stream();
        // The format must be set before write_value, because it decides how the custom data that
        // follows is framed.
        out.setStreamFormatVersion(format);
        out.write_value((Serializable) v);
        return ((InputStream) out.create_input_stream()).read_value();
    }

    @Test
    public void serializableGraphRoundTripsInBothFormats() {
        for (byte format = 1; format <= 2; format++) {
            Node a = new Node();
            // Values chosen past the narrow ranges: a char above Latin-1, a short above a byte,
            // and a long beyond the int range.
            a.z = true; a.b = -3; a.c = '\u20ac'; a.s = 300; a.i = 1 << 20; a.l = -1L << 40; a.f = 1.5f; a.d = Math.PI;
            // A null inside a String array must survive as a null element.
            a.name = "a"; a.ints = new int[] {1, 2, 3}; a.chars = "xy".toCharArray(); a.names = new String[] {"p", null, "q"};
            Node b = new Node();
            b.name = "b";
            b.next = a;
            // a and b point at each other, and kids holds b twice and a itself, so identity must
            // be kept by shared references.
            a.next = b;
            a.kids = new Node[] {b, b, a};
            a.list.add(b);
            a.list.add("l");
            a.any = b;
            a.named = b;
            b.any = Integer.valueOf(9);
            Custom c = new Custom();
            // The whole graph sits inside Custom's writeObject data, so it is written as custom
            // data and not as plain fields.
            c.x = 21; c.label = "custom"; c.extra = a;

            Custom rc = (Custom) roundTrip(c, format);
            assertEquals(21, rc.x);
            assertEquals("custom", rc.label);
            Node ra = rc.extra;
            assertTrue(ra.z);
            assertEquals(-3, ra.b);
            assertEquals('\u20ac', ra.c);
            assertEquals(300, ra.s);
            assertEquals(1 << 20, ra.i);
            assertEquals(-1L << 40, ra.l);
            assertEquals(1.5f, ra.f, 0);
            assertEquals(Math.PI, ra.d, 0);
            assertArrayEquals(new int[] {1, 2, 3}, ra.ints);
            assertArrayEquals("xy".toCharArray(), ra.chars);
            assertArrayEquals(new String[] {"p", null, "q"}, ra.names);
            assertEquals("b", ra.next.name);
            // Identity checks: each shared object must come back as a single instance and not as
            // equal copies.
            assertSame(ra, ra.next.next);
            assertSame(ra.next, ra.kids[0]);
            assertSame(ra.kids[0], ra.kids[1]);
            assertSame(ra, ra.kids[2]);
            assertSame(ra.next, ra.list.get(0));
            assertEquals("l", ra.list.get(1));
            assertSame(ra.next, ra.any);
            assertSame(ra.next, ra.named);
            // The Integer in b's Object field comes back boxed and equal to 9.
            assertEquals(9, ra.next.any);
        }
    }

    @Test
    public void emptyCustomDataOfASubclassKeepsTheStreamInStep() {
        for (byte format = 1; format <= 2; format++) {
            SubCustom s = new SubCustom();
            s.x = 4; s.label = "sub";
            Custom after = new Custom();
            after.label = "after";
            // A second element after SubCustom shows whether reading its empty custom data left
            // the stream at the right place.
            Custom[] pair = (Custom[]) roundTrip(new Custom[] {s, after}, format);
            SubCustom r = (SubCustom) pair[0];
            assertEquals(4, r.x);
            assertEquals("sub", r.label);
            assertNull(r.list);
            assertEquals("after", pair[1].label);
        }
    }

    @Test
    public void externalizableReplacedAndValidatedValues() {
        for (byte format = 1; format <= 2; format++) {
            Ext e = new Ext();
            e.a = 7; e.s = "ext";
            Ext re = (Ext) roundTrip(e, format);
            assertEquals(7, re.a);
            assertEquals("ext", re.s);

            Replaced r = new Replaced();
            r.v = 1;
            // 1 is written as a Holder with v 1, and readResolve turns it into a Replaced with v
            // 2.
            assertEquals(2, ((Replaced) roundTrip(r, format)).v);

            // validations run at the end of every outermost read, not only of the first
            int before = Validated.validations;
            roundTrip(new Validated(), format);
            roundTrip(new Validated(), format);
            assertEquals(before + 2, Validated.validations);
            Validated bad = new Validated();
            bad.v = -1;
            try {
                roundTrip(bad, format);
                fail();
            } catch (org.omg.CORBA.MARSHAL expected) {
                assertTrue(expected.getMessage().contains("negative"));
            }
        }
    }

    static class Typed implements Serializable {
        Class type;
        Object any;
    }

    @Test
    public void classValuesRoundTripInBothFormats() {
        for (byte format = 1; format <= 2; format++) {
            Typed t = new Typed();
            t.type = Node.class;
            t.any = String.class;
            Typed r = (Typed) roundTrip(t, format);
            // Class values resolve to the classes already loaded, so identity holds.
            assertSame(Node.class, r.type);
            assertSame(String.class, r.any);
        }
    }

    @Test
    public void valueHandlerReadsAGraphWithACycleThatItWrote() {
        // The multi-format interface lets writeValue take the stream format explicitly.
        ValueHandlerMultiFormat vh = (ValueHandlerMultiFormat) Util.createValueHandler();
        for (byte format = 1; format <= 2; format++) {
            Node a = new Node();
            Node b = new Node();
            b.name = "b";
            a.next = b;
            b.next = a;
            Custom c = new Custom();
            c.x = 3; c.extra = a;
            CDROutputStream out = (CDROutputStream) orb.create_output_stream();
            vh.writeValue(out, c, format);
            // Reads at offset 0 with the expected class and repository id, and with no sending
            // context.
            Custom r = (Custom) vh.readValue(out.create_input_stream(), 0, Custom.class, vh.getRMIRepositoryID(Custom.class), null);
            assertEquals(3, r.x);
            assertEquals("b", r.extra.next.name);
            assertSame(r.extra, r.extra.next.next);
        }
    }

    @Test(timeout = 20000)
    public void valueIsArgumentAndResultOfARemoteCall() throws Exception {
        String ior = serve(new examples.EchoServer.EchoServant());
        org.omg.CORBA.ORB client = org.omg.CORBA.ORB.init(new String[0], examples.EchoServer.orbProperties("127.0.0.1"));
        try {
            ObjectImpl echo = (ObjectImpl) client.string_to_object(ior);
            Node a = new Node();
            a.name = "remote";
            a.next = a;
            // The Object field holds a stub to the echo object, so the graph carries an object
            // reference along with the plain values.
            a.any = PortableRemoteObject.narrow(echo, examples.Echo.class);
            Custom c = new Custom();
            c.x = 5; c.label = "arg"; c.extra = a;
            org.omg.CORBA_2_3.portable.OutputStream out =
                (org.omg.CORBA_2_3.portable.OutputStream) echo._request("echoValue", true);
            out.write_value(c);
            Custom r = (Custom) ((InputStream) echo._invoke(out)).read_value();
            assertEquals(5, r.x);
            assertEquals("arg", r.label);
            assertEquals("remote", r.extra.name);
            assertSame(r.extra, r.extra.next);
            // the remote object that the value holds is called through it
            examples.Echo remote = (examples.Echo) PortableRemoteObject.narrow(r.extra.any, examples.Echo.class);
            assertEquals("through the value", remote.echo("through the value"));
            // a stub travels by Java serialization as its reference, and connect joins it to an ORB
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            // Plain Java serialization, not CDR: the stub is written as its reference.
            new ObjectOutputStream(bytes).writeObject(remote);
            javax.rmi.CORBA.Stub copy = (javax.rmi.CORBA.Stub) new ObjectInputStream(
                new java.io.ByteArrayInputStream(bytes.toByteArray())).readObject();
            // The copy equals the original stub, but the next line must connect it to an ORB
            // before it is called.
            assertEquals(remote, copy);
            copy.connect(client);
            assertEquals("reconnected", ((examples.Echo) copy).echo("reconnected"));
            try {
                // The Echo stub does not implement Named, so narrowing to it fails.
                PortableRemoteObject.narrow(r.extra.any, Named.class);
                fail();
            } catch (ClassCastException expected) {
            }
        } finally {
            client.destroy();
        }
    }
}
