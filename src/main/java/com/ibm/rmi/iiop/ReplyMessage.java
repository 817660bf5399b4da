/*
 * Writes and reads the header of a GIOP Reply message: request id, reply status and service
 * contexts. From GIOP 1.2 on, the service contexts follow the id and status, and the body is
 * aligned to 8 bytes; before 1.2 they come first. After reading, a user exception reply exposes
 * its repository id without consuming it. A system exception reply is read in full, so the stream
 * is left past it.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.util.Utility;

import org.omg.CORBA.SystemException;

/**
 * A GIOP Reply message header. A system exception reply is read with the header.
 */
public class ReplyMessage extends Message
{
    /**
     * These are the GIOP reply status values in wire order. Reading looks only at USER_EXCEPTION
     * and SYSTEM_EXCEPTION; the other statuses leave the body for the caller.
     */
    public static final int NO_EXCEPTION = 0;
    public static final int USER_EXCEPTION = 1;
    public static final int SYSTEM_EXCEPTION = 2;
    public static final int LOCATION_FORWARD = 3;
    public static final int LOCATION_FORWARD_PERM = 4;
    public static final int NEEDS_ADDRESSING_MODE = 5;

    private ServiceContext[] contexts;
    private int status;
    private String exceptionId;
    private SystemException systemException;

    /**
     * Used when a reply is about to be read: contexts, status and the exception fields stay empty
     * until read fills them.
     */
    ReplyMessage(byte major, byte minor)
    {
        super(major, minor);
        setType(GIOPReply);
    }

    public ReplyMessage(ServiceContext[] contexts, int requestId, int status, byte major, byte minor)
    {
        this(major, minor);
        this.contexts = contexts;
        this.requestId = requestId;
        this.status = status;
    }

    public int getReplyStatus()
    {
        return status;
    }

    public ServiceContext[] getServiceContextList()
    {
        return contexts;
    }

    public ServiceContext getServiceContext(int id)
    {
        return ServiceContext.find(contexts, id);
    }

    /** The repository id of a user exception reply, or null. */
    public String getExceptionId()
    {
        return exceptionId;
    }

    public SystemException getSystemException()
    {
        return systemException;
    }

    public void read(IIOPInputStream in)
    {
        // The field order must match write exactly, or a 1.2 peer and a 1.0/1.1 peer would
        // misparse each other's headers.
        if (preGIOP12()) {
            contexts = ServiceContext.readList(in);
            requestId = in.read_ulong();
            status = in.read_ulong();
        } else {
            requestId = in.read_ulong();
            status = in.read_ulong();
            contexts = ServiceContext.readList(in);
            // Alignment is skipped when nothing follows the header, so a reply with an empty body
            // is left as it is.
            if (in.available() > 0)
                in.align(8);
        }
        if (status == USER_EXCEPTION) {
            // mark/reset peeks at the repository id, leaving the stream at the start of the
            // exception so the body reader can still read that id itself.
            in.mark(0);
            exceptionId = in.read_string();
            in.reset();
        } else if (status == SYSTEM_EXCEPTION) {
            systemException = Utility.readSystemException(in);
        }
    }

    public void write(IIOPOutputStream out)
    {
        // The superclass writes the common message header first.
        super.write(out);
        if (preGIOP12()) {
            ServiceContext.writeList(contexts, out);
            out.write_ulong(requestId);
            out.write_ulong(status);
        } else {
            out.write_ulong(requestId);
            out.write_ulong(status);
            ServiceContext.writeList(contexts, out);
            // Matches the read side's 8-byte alignment so the body starts where a 1.2 reader
            // expects it.
            out.alignOnWrite(8);
        }
    }
}
