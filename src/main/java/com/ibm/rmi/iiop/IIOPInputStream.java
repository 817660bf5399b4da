package com.ibm.rmi.iiop;

/**
 * The input stream of one received GIOP message. The header of the message
 * type is read here, unless the message is a fragment or has fragments to follow.
 */
public class IIOPInputStream extends CDRInputStream
{
    protected Connection conn;
    protected Message msg;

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
            if (msg.getType() != Message.GIOPFragment && !msg.isFragmentToFollow())
                msg.read(this);
        }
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
