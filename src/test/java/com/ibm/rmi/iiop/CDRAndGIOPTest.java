/*
 * Exercises CDR encoding and GIOP headers directly on streams, without sockets. It reads a
 * little-endian encapsulation, then writes and reparses a GIOP 1.0 request. It also negotiates
 * code sets, refuses a char that does not fit one UTF-8 octet, and encodes a self-referencing
 * value type as an indirection.
 */
package com.ibm.rmi.iiop;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.rmi.CodeSetComponentInfo;

/**
 * The wire rules under the ORB: byte order, the pre-1.2 request header and code set negotiation.
 */
public class CDRAndGIOPTest
{
    @Test
    public void littleEndianEncapsulationIsReadInItsOrder()
    {
        // Byte 0 is the byte-order flag, with 1 meaning little endian, and bytes 1 to 3 pad to the
        // next 4-byte boundary. Then come a ulong and a string whose length, 3, counts the
        // terminating zero.
        byte[] data = { 1, 0, 0, 0, 1, 2, 3, 4, 3, 0, 0, 0, 'a', 'b', 0 };
        CDRInputStream in = CDRInputStream.encapsulation(null, data);
        // The bytes 1,2,3,4 read little endian give 0x04030201.
        assertEquals(0x04030201, in.read_ulong());
        assertEquals("ab", in.read_string());
    }

    @Test
    public void giop10RequestHeaderRoundTripsWithItsSize() throws Exception
    {
        ORB orb = new ORBSingleton();
        com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(orb, "IDL:T:1.0", "127.0.0.1", 1,
                                                  new ObjectKey(5, "RootPOA".getBytes(), new byte[] { 9 }), null);
        // Request id 42, response expected, GIOP version 1.0.
        RequestMessage rm = new RequestMessage(null, 42, true, ior, "op", null, (byte) 1, (byte) 0, (short) 0);
        IIOPOutputStream out = new IIOPOutputStream(orb, null, (byte) 1, (byte) 0);
        rm.write(out);
        out.setMessage(rm);
        // The body, a single long 7, follows the header in the same stream.
        out.write_long(7);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        out.writeTo(bytes);
        byte[] b = bytes.toByteArray();

        Message msg = Message.createMessage(b, 0);
        // The size parsed back covers the whole byte array, header included.
        assertEquals(b.length, msg.getSize());
        // The input stream over the same bytes starts at the body, so its first long is the 7
        // written after the header.
        IIOPInputStream in = new IIOPInputStream(null, b, msg, 0);
        RequestMessage read = (RequestMessage) msg;
        assertEquals(42, read.getRequestId());
        assertEquals("op", read.getOperation());
        assertTrue(read.isResponseExpected());
        assertEquals(5, read.getObjectKeyObject().getServerId());
        assertEquals(7, in.read_long());
        // Byte 5 is the GIOP minor version. Setting it to 3 makes parsing throw
        // GIOPVersionException.
        b[5] = 3;
        try {
            Message.createMessage(b, 0);
            fail();
        } catch (GIOPVersionException e) {
        }
    }

    @Test
    public void codeSetsAreNegotiatedOrRefused()
    {
        CodeSetComponentInfo client = new CodeSetComponentInfo();
        CodeSetComponentInfo utf8Server = new CodeSetComponentInfo(CodeSetComponentInfo.UTF_8, new int[0],
                                                                   CodeSetComponentInfo.UTF_16, new int[0]);
        // Against a server whose native char code set is UTF-8, the default client settles on
        // UTF-8 for char data.
        assertEquals(CodeSetComponentInfo.UTF_8, client.negotiate(utf8Server).char_data);
        // Two default parties agree on ISO 8859-1 for char data.
        assertEquals(CodeSetComponentInfo.ISO_8859_1, client.negotiate(client).char_data);
        CodeSetComponentInfo other = new CodeSetComponentInfo(0x00010020, new int[0], 0x00010100, new int[0]);
        // With nothing in common, negotiate returns null rather than throwing.
        assertNull(client.negotiate(other));
    }

    @Test
    public void utf8CharOutsideAsciiIsRefused()
    {
        CDROutputStream out = new CDROutputStream(new ORBSingleton());
        out.setCodeSets(CodeSetComponentInfo.UTF_8, CodeSetComponentInfo.UTF_16);
        out.write_char('a');
        try {
            // é takes two octets in UTF-8, so it cannot be written as a single CDR char and raises
            // DATA_CONVERSION, while 'a' above fits in one.
            out.write_char('\u00e9');
            fail();
        } catch (org.omg.CORBA.DATA_CONVERSION e) {
        }
    }

    /** An IDL value type: a list node. */
    static class Node implements org.omg.CORBA.portable.StreamableValue
    {
        Node next;
        public String[] _truncatable_ids() { return new String[] { "IDL:Node:1.0" }; }
        /**
         * Writes only the next field, so a node pointing at itself makes write_value meet the same
         * object again while it is still being written.
         */
        public void _write(org.omg.CORBA.portable.OutputStream out) { ((CDROutputStream) out).write_value(next); }
        public void _read(org.omg.CORBA.portable.InputStream in) { }
        public org.omg.CORBA.TypeCode _type() { return null; }
    }

    @Test
    public void cyclicStreamableValueIsWrittenWithAnIndirection()
    {
        Node node = new Node();
        node.next = node;
        CDROutputStream out = new CDROutputStream(new ORBSingleton());
        out.write_value(node);
        org.omg.CORBA.portable.InputStream in = out.create_input_stream();
        // A value tag saying a single repository id follows.
        assertEquals(0x7fffff02, in.read_long());
        assertEquals("IDL:Node:1.0", in.read_string());
        // -1 marks an indirection, and the long after it is an offset from its own position. The
        // tag takes 0..3, the string length 4..7, the 13 chars with their zero 8..20, padding
        // 21..23 and the marker 24..27. The offset at 28 is therefore -28, which reaches 0.
        assertEquals(-1, in.read_long());
        assertEquals(-28, in.read_long()); // back to the value tag at 0
    }
}
