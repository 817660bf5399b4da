/*
 * Checks that the ORB reassembles GIOP 1.2 messages split into Fragment messages, in both roles. A
 * raw server socket answers the ORB's request with a reply cut into three parts. A raw client
 * socket then sends a request in two parts to a servant of the same ORB. sendInFragments makes the
 * parts from one whole message, and readMessage reads one unfragmented message. Both halves check
 * that values straddling the cuts arrive whole.
 */
package com.ibm.rmi.iiop;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

import com.ibm.CORBA.iiop.ObjectKey;

/**
 * A GIOP 1.2 peer on a raw socket that sends its reply, and its request, in fragments.
 */
public class FragmentedGIOPTest
{
    /**
     * Its 44 characters, with length and terminating zero, make the reply body run past both cuts,
     * at 32 and 48.
     */
    static final String LONG = "a string longer than the first two fragments";

    /** Sends a whole big-endian GIOP 1.2 message as its first part and Fragments, cut at the given offsets. */
    static void sendInFragments(Socket s, byte[] msg, int... cuts) throws Exception
    {
        // Each part covers msg from the previous cut up to the next one, and the last part runs to
        // the end of msg. For example, an 80-byte message cut at 32 and 48 gives parts of 32, 32
        // and 48 bytes.
        for (int i = 0, from = 0; i <= cuts.length; i++) {
            int to = i < cuts.length ? cuts[i] : msg.length;
            // The first part is the message's own leading bytes. A later part reuses the 12-byte
            // header and the 4-byte request id at offset 12, which a GIOP 1.2 Fragment carries
            // first, followed by the next slice of the body.
            byte[] part = from == 0 ? Arrays.copyOf(msg, to)
                : ByteBuffer.allocate(16 + to - from).put(msg, 0, 12).put(msg, 12, 4).put(msg, from, to - from).array();
            // In the flags byte, 2 sets the more-fragments bit on all but the last part. The
            // byte-order bit stays 0, so only big-endian messages may be passed in.
            part[6] = (byte) (i < cuts.length ? 2 : 0);   // more fragments follow
            // The message type is the original one for the first part and Fragment for the rest.
            part[7] = from == 0 ? msg[7] : Message.GIOPFragment;
            // The size field counts everything after the 12-byte header; ByteBuffer writes it big
            // endian.
            ByteBuffer.wrap(part).putInt(8, part.length - 12);
            s.getOutputStream().write(part);
            from = to;
        }
    }

    static byte[] readMessage(Socket s) throws Exception
    {
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] header = new byte[12];
        in.readFully(header);
        // Reads the body size big endian from offset 8 and reads that many more bytes.
        byte[] msg = Arrays.copyOf(header, 12 + ByteBuffer.wrap(header).getInt(8));
        in.readFully(msg, 12, msg.length - 12);
        return msg;
    }

    static byte[] bytes(IIOPOutputStream out) throws Exception
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        out.writeTo(b);
        return b.toByteArray();
    }

    @Test(timeout = 10000)
    public void replyInThreeFragmentsAndRequestInTwoAreReadWhole() throws Exception
    {
        // This ORB is first the client of the raw peer and later the server for the raw client.
        final org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init(new String[0], ORBLoopbackTest.props());
        final ServerSocket peer = new ServerSocket(0);
        try {
            Thread server = new Thread() {
                public void run() {
                    try (Socket s = peer.accept()) {
                        // In a GIOP 1.2 request the request id is the first field after the
                        // header, at offset 12; the reply must carry it back.
                        int reqId = ByteBuffer.wrap(readMessage(s)).getInt(12);
                        IIOPOutputStream out = new IIOPOutputStream((ORB) orb, null, (byte) 1, (byte) 2);
                        ReplyMessage reply = new ReplyMessage(null, reqId, ReplyMessage.NO_EXCEPTION, (byte) 1, (byte) 2);
                        reply.write(out);
                        out.setMessage(reply);
                        out.write_string(LONG);   // from offset 24, across all three parts
                        out.write_long(7);        // 4-aligned in the last fragment
                        // With the 24-byte reply header, the string's length sits at 24, its 45
                        // bytes at 28..72 and the long at 76..79 after padding. That makes 80
                        // bytes, cut into 0..31, 32..47 and 48..79.
                        sendInFragments(s, bytes(out), 32, 48);
                        s.getInputStream().read();   // open until the ORB ends: a close fails the fragments not yet read
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            server.start();
            // An IOR pointing at the raw peer's port; the peer only reads the request and ignores
            // the object key.
            String ior = new com.ibm.rmi.IOR(orb, "IDL:Test:1.0", "127.0.0.1", peer.getLocalPort(),
                                             new ObjectKey(1, "RootPOA".getBytes(), new byte[] { 0 }), null).stringify();
            ObjectImpl o = (ObjectImpl) orb.string_to_object(ior);
            OutputStream call = o._request("echo", true);
            call.write_string("x");
            // Returns only once all three fragments have arrived and been joined into the reply
            // body.
            InputStream in = o._invoke(call);
            assertEquals(LONG, in.read_string());
            assertEquals(7, in.read_long());

            POA root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
            root.the_POAManager().activate();
            // A TestServant of this same ORB, whose echo answers with the string followed by the
            // long.
            ObjectImpl target = (ObjectImpl) root.servant_to_reference(new ORBLoopbackTest.TestServant());
            // The servant's IOR supplies the port for the raw socket.
            com.ibm.CORBA.iiop.IOR servant = ((com.ibm.rmi.corba.ClientDelegate) target._get_delegate()).marshal();
            IIOPOutputStream out = new IIOPOutputStream((ORB) orb, null, (byte) 1, (byte) 2);
            RequestMessage request = new RequestMessage(null, 9, true, servant, "echo", null, (byte) 1, (byte) 2, (short) 0);
            request.write(out);
            out.setMessage(request);
            out.write_string(LONG);
            out.write_long(5);
            try (Socket s = new Socket("127.0.0.1", servant.getProfile().getPort())) {
                sendInFragments(s, bytes(out), 32);   // the cut is inside the request header
                // The ORB answers with an unfragmented reply, which readMessage reads whole.
                byte[] b = readMessage(s);
                ReplyMessage reply = (ReplyMessage) Message.createMessage(b, 0);
                IIOPInputStream answer = new IIOPInputStream(null, b, reply, 0);
                assertEquals(9, reply.getRequestId());
                assertEquals(ReplyMessage.NO_EXCEPTION, reply.getReplyStatus());
                // echo joins the string and the long, so the answer is LONG followed by 5.
                assertEquals(LONG + 5, answer.read_string());
            }
        } finally {
            peer.close();
            orb.destroy();
        }
    }
}
