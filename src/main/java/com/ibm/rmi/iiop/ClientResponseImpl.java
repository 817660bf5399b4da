package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;

import org.omg.CORBA.SystemException;

/**
 * A reply received by the client, or the exception that stood in for it.
 */
public class ClientResponseImpl extends IIOPInputStream implements ClientResponse
{
    private final ReplyMessage reply;
    private SystemException exception;
    private IOR forwardIOR;

    public ClientResponseImpl(Connection conn, byte[] buf, ReplyMessage reply, int offset)
    {
        super(conn, buf, reply, offset);
        this.reply = reply;
        // The server's codebase (context 6), for the values of this reply and later ones.
        setCodeBaseRef(reply == null ? null : reply.getServiceContext(6));
    }

    /** A response for a request that failed before a reply came. */
    public ClientResponseImpl(SystemException ex, byte major, byte minor)
    {
        super(null, new byte[0], null, 0);
        this.reply = null;
        this.exception = ex;
        setGIOPVersion(major, minor);
    }

    public org.omg.CORBA.portable.InputStream getInputStream()
    {
        return this;
    }

    public int getReplyStatus()
    {
        return reply == null ? ReplyMessage.SYSTEM_EXCEPTION : reply.getReplyStatus();
    }

    public SystemException getSystemException()
    {
        return reply == null ? exception : reply.getSystemException();
    }

    public String getExceptionId()
    {
        return reply == null ? null : reply.getExceptionId();
    }

    public boolean isSystemException()
    {
        return getReplyStatus() == ReplyMessage.SYSTEM_EXCEPTION;
    }

    public boolean isUserException()
    {
        return getReplyStatus() == ReplyMessage.USER_EXCEPTION;
    }

    public boolean isLocationForward()
    {
        int status = getReplyStatus();
        return status == ReplyMessage.LOCATION_FORWARD || status == ReplyMessage.LOCATION_FORWARD_PERM;
    }

    /** The forward reference of a location forward reply, read from the body once. */
    public synchronized IOR getForwardedIOR()
    {
        if (forwardIOR == null && isLocationForward()) {
            com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(orb);
            ior.read(this);
            forwardIOR = ior;
        }
        return forwardIOR;
    }

    public ServiceContext getServiceContext(int id)
    {
        return reply == null ? null : reply.getServiceContext(id);
    }

    public boolean setServiceContext(ServiceContext sc, boolean replace)
    {
        return false;
    }
}
