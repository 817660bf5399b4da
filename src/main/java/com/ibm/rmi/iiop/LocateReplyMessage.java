/*
 * Holds a GIOP LocateReply: the sending constructor sets the request id and status, and read()
 * fills the same fields from a received message. write() puts out the shared 12-byte header
 * through Message.write, then the id, the status and, from GIOP 1.2, the padding before a body.
 */
package com.ibm.rmi.iiop;

import com.ibm.rmi.util.Utility;

import org.omg.CORBA.SystemException;

/**
 * A GIOP LocateReply message. A system exception or the needed addressing
 * disposition is read with the header; a forward reference is left in the stream.
 */
public class LocateReplyMessage extends Message
{
    private int status;
    private SystemException systemException;
    private short addressingDisposition;

    LocateReplyMessage(byte major, byte minor)
    {
        super(major, minor);
        setType(GIOPLocateReply);
    }

    public LocateReplyMessage(int requestId, int status, byte major, byte minor)
    {
        this(major, minor);
        this.requestId = requestId;
        this.status = status;
    }

    public int getLocateReplyStatus()
    {
        return status;
    }

    public SystemException getSystemException()
    {
        return systemException;
    }

    public short getAddressingDisposition()
    {
        return addressingDisposition;
    }

    /**
     * Status 4 carries a system exception and status 5 an addressing disposition. Any other body
     * stays in the stream for the caller. From GIOP 1.2 the body starts on an 8-octet boundary,
     * and the available() check avoids aligning when nothing follows.
     */
    public void read(IIOPInputStream in)
    {
        requestId = in.read_ulong();
        status = in.read_ulong();
        if (!preGIOP12() && in.available() > 0)
            in.align(8);
        if (status == 4)
            systemException = Utility.readSystemException(in);
        else if (status == 5)
            addressingDisposition = in.read_short();
    }

    public void write(IIOPOutputStream out)
    {
        super.write(out);
        out.write_ulong(requestId);
        out.write_ulong(status);
        // Pads only when a body follows the status (any status other than 0 or 1).
        if (!preGIOP12() && status != 0 && status != 1)
            out.alignOnWrite(8);
    }
}
