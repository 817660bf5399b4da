package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.ORBRas;

/**
 * The input stream of one received GIOP message. The header of the message
 * type is read here, unless fragments of the message follow: the reader of the
 * message reads it, and the bodies of the fragments join the data as it reads on.
 */
public class IIOPInputStream extends CDRInputStream
{
    protected Connection conn;
    protected Message msg;
    // The request id the connection queues the fragments still to come under; null when none follow.
    private Integer fragmentsOf;

    public IIOPInputStream(Connection conn, byte[] buf, Message msg, int offset)
    {
        super(conn == null ? null : conn.getORB(), buf, offset, msg == null ? 0 : msg.getSize());
        this.conn = conn;
        this.msg = msg;
        if (msg != null) {
            pos = offset + Message.HEADER_SIZE;
            setLittleEndian(msg.isLittleEndian());
            setGIOPVersion(msg.getGIOPMajor(), msg.getGIOPMinor());
            if (conn != null)
                setCodeSets(conn.getCharCodeSet(), conn.getWCharCodeSet());
            if (msg.getType() == Message.GIOPFragment || !msg.isFragmentToFollow())
                msg.read(this);
            else if (!msg.preGIOP12()) {
                // GIOP 1.2 puts the request id first: the fragments find the message by it.
                msg.requestId = read_ulong();
                pos -= 4;
            }
            if (conn != null && msg.getType() != Message.GIOPFragment && msg.isFragmentToFollow())
                fragmentsOf = Integer.valueOf(msg.getRequestId());
        }
    }

    /**
     * Joins the bodies of the next fragments while they are needed, so offsets and alignment
     * go on across them (a GIOP 1.2 fragment other than the last is a multiple of 8 octets).
     */
    protected boolean isAvailable(int size)
    {
        while (pos + size > end && fragmentsOf != null) {
            IIOPInputStream frag = (IIOPInputStream) conn.getNextFragment(fragmentsOf.intValue(), msg.getType());
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "isAvailable", "joined " + frag.getMessage());
            if (!frag.getMessage().isFragmentToFollow())
                fragmentsOf = null;
            buf = java.util.Arrays.copyOf(buf, end + frag.end - frag.pos);
            System.arraycopy(frag.buf, frag.pos, buf, end, frag.end - frag.pos);
            end = buf.length;
        }
        return super.isAvailable(size);
    }

    /** Hands the sender's codebase reference (service context 6, null when not sent) to the connection. */
    protected void setCodeBaseRef(com.ibm.CORBA.iiop.ServiceContext cb)
    {
        if (cb != null && conn != null) {
            com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(orb);
            ior.read(CDRInputStream.encapsulation(orb, cb.getContextData()));
            conn.setCodeBaseRef(ior);
        }
    }

    public Message getMessage()
    {
        return msg;
    }

    public Connection getConnection()
    {
        return conn;
    }

    public com.ibm.org.omg.SendingContext.CodeBase getFVDCodeBase()
    {
        return conn == null ? null : conn.getFVDCodeBase();
    }

    public short getPartnerMajor()
    {
        return conn == null ? -1 : conn.getPartnerMajor();
    }

    public short getPartnerMinor()
    {
        return conn == null ? -1 : conn.getPartnerMinor();
    }

    public boolean isFirstFragment()
    {
        return true;
    }

    public void logCommTrace()
    {
    }
}
