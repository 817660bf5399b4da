package com.ibm.rmi.iiop;

import java.io.IOException;

/**
 * The output stream of one GIOP message: the message header written first by
 * Message.write, then the body. The message size is filled in when it is sent.
 */
public class IIOPOutputStream extends CDROutputStream
{
    protected Connection conn;
    protected Message msg;
    private OutCallDesc call;

    public IIOPOutputStream(ORB orb, Connection conn)
    {
        super(orb);
        this.conn = conn;
        if (conn != null)
            setCodeSets(conn.getCharCodeSet(), conn.getWCharCodeSet());
    }

    public IIOPOutputStream(ORB orb, Connection conn, byte major, byte minor)
    {
        this(orb, conn);
        setGIOPVersion(major, minor);
    }

    public IIOPOutputStream(com.ibm.CORBA.iiop.ORB orb, boolean fragmentationAllowed)
    {
        super(orb);
    }

    public void setGIOPVersion(byte major, byte minor, boolean fragmentationAllowed)
    {
        setGIOPVersion(major, minor);
    }

    public void setMessage(Message msg)
    {
        this.msg = msg;
    }

    public Message getMessage()
    {
        return msg;
    }

    public Connection getConnection()
    {
        return conn;
    }

    /** Pads with zero octets up to the next multiple of <code>align</code>. */
    public void alignOnWrite(int align)
    {
        alignAndReserve(align, 0);
    }

    public void writeTo(java.io.OutputStream out) throws IOException
    {
        byte[] bytes = byteBuf.toByteArray();
        if (msg != null && bytes.length >= Message.HEADER_SIZE) {
            int size = bytes.length - Message.HEADER_SIZE;
            bytes[8] = (byte) (size >> 24);
            bytes[9] = (byte) (size >> 16);
            bytes[10] = (byte) (size >> 8);
            bytes[11] = (byte) size;
        }
        out.write(bytes);
    }

    /** Called once the last fragment of the message is written (no fragments are sent). */
    public void lastFragSent()
    {
    }

    public OutCallDesc getCall()
    {
        return call;
    }

    public void setCall(OutCallDesc call)
    {
        this.call = call;
    }

    /** Drops a request whose marshalling failed; nothing was sent, so nothing is cancelled on the wire. */
    public void cancelRequest()
    {
    }

    public void releaseBuffer()
    {
    }

    public void close() throws IOException
    {
    }
}
