/*
 * Carries a GIOP LocateRequest. The sending constructor takes the object key from the reference's
 * profile, and write() puts out the fixed header, the request id and the target. Before GIOP 1.2
 * the target is a bare object key. From 1.2 it is a TargetAddress in the chosen addressing
 * disposition.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;

/**
 * A GIOP LocateRequest message.
 */
public class LocateRequestMessage extends Message
{
    private IOR ior;
    private ObjectKey objectKey;
    private short addressingDisposition;
    private ORB orb;

    LocateRequestMessage(byte major, byte minor)
    {
        super(major, minor);
        setType(GIOPLocateRequest);
    }

    public LocateRequestMessage(int requestId, IOR ior, byte major, byte minor, short addressingDisposition)
    {
        this(major, minor);
        this.requestId = requestId;
        this.ior = ior;
        this.objectKey = ior.getProfile().getObjectKeyObject();
        this.addressingDisposition = addressingDisposition;
    }

    /**
     * Needed before read() on a GIOP 1.2 message, whose TargetAddress is decoded with this ORB.
     * Until it is set, orb stays null.
     */
    public void setOrb(ORB orb)
    {
        this.orb = orb;
    }

    /** This ORB reads every addressing disposition, so no request needs another one. */
    public boolean needsReAddressing()
    {
        return false;
    }

    public ObjectKey getObjectKeyObject()
    {
        return objectKey;
    }

    public void read(IIOPInputStream in)
    {
        requestId = in.read_ulong();
        // A GIOP 1.0 or 1.1 request holds just the key; 1.2 wraps it in a TargetAddress.
        objectKey = preGIOP12() ? TargetAddress.readKey(in) : TargetAddress.read(in, orb);
    }

    public void write(IIOPOutputStream out)
    {
        super.write(out);
        out.write_ulong(requestId);
        if (preGIOP12())
            TargetAddress.writeKey(out, objectKey);
        else
            TargetAddress.write(out, ior, objectKey, addressingDisposition);
    }
}
