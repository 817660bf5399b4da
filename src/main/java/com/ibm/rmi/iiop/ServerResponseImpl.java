/*
 * Builds the server's reply stream: the constructor binds an IIOP output stream to the request's
 * connection and to the reply's GIOP version, may write the reply header and forward reference,
 * and the servant then writes its result after them. The query methods answer from the reply
 * message's status and service contexts.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServiceContext;

/**
 * A reply made by the server: the reply header, then the body written by the
 * servant (or the exception, or the forward reference).
 */
public class ServerResponseImpl extends IIOPOutputStream implements ServerResponse
{
    private final ReplyMessage reply;
    private final IOR forwardIOR;

    public ServerResponseImpl(ServerRequestImpl request, ReplyMessage reply, IOR forwardIOR, boolean writeHeader)
    {
        super(request.getConnection().getORB(), request.getConnection(), reply.getGIOPMajor(), reply.getGIOPMinor());
        this.reply = reply;
        this.forwardIOR = forwardIOR;
        setMessage(reply);
        // When writeHeader is false nothing is written here, and the stream starts empty after
        // setMessage.
        if (writeHeader) {
            reply.write(this);
            if (forwardIOR != null)
                forwardIOR.write(this);
        }
    }

    /** True when the reply carried the connection's service contexts. */
    public boolean replyHasInitialContexts()
    {
        // A null list and an empty list both count as no contexts.
        ServiceContext[] list = reply.getServiceContextList();
        return list != null && list.length > 0;
    }

    public boolean isSystemException()
    {
        return reply.getReplyStatus() == ReplyMessage.SYSTEM_EXCEPTION;
    }

    public boolean isUserException()
    {
        return reply.getReplyStatus() == ReplyMessage.USER_EXCEPTION;
    }

    public boolean isLocationForward()
    {
        return reply.getReplyStatus() == ReplyMessage.LOCATION_FORWARD;
    }

    public IOR getForwardedIOR()
    {
        return forwardIOR;
    }

    public ServiceContext getServiceContext(int id)
    {
        return reply.getServiceContext(id);
    }

    public boolean setServiceContext(ServiceContext sc, boolean replace)
    {
        return false;
    }
}
