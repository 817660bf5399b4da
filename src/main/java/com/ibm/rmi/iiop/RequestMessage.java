/*
 * Writes and reads the header of a GIOP Request message in both layouts: before 1.2 (contexts
 * first, a principal, and a raw object key) and 1.2 on (response flags, a target address, contexts
 * last and 8-byte body alignment). On the client the constructor takes the target IOR and caches
 * its object key; on the server read fills the fields instead. setOrb must be called before
 * reading a 1.2 request, because decoding the target address receives that ORB. Service contexts
 * can be looked up, replaced as a whole, or added one at a time.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServiceContext;

import java.util.ArrayList;
import java.util.Arrays;

import org.omg.CORBA.Principal;

/**
 * A GIOP Request message header.
 */
public class RequestMessage extends Message implements com.ibm.CORBA.iiop.RequestMessage
{
    private ServiceContext[] contexts;
    private boolean responseExpected;
    private IOR ior;
    private ObjectKey objectKey;
    private String operation;
    /**
     * Used only by the GIOP 1.2 write, which passes it to TargetAddress.write to choose how the
     * target is encoded.
     */
    private short addressingDisposition;
    /**
     * Set by setOrb and passed to TargetAddress.read; it stays null unless setOrb is called.
     */
    private ORB orb;

    RequestMessage(byte major, byte minor)
    {
        super(major, minor);
        setType(GIOPRequest);
    }

    /**
     * The principal is not stored: the pre-1.2 write always sends an empty principal.
     */
    public RequestMessage(ServiceContext[] contexts, int requestId, boolean responseExpected, IOR ior,
                          String operation, Principal principal, byte major, byte minor,
                          short addressingDisposition)
    {
        this(major, minor);
        this.contexts = contexts;
        this.requestId = requestId;
        this.responseExpected = responseExpected;
        this.ior = ior;
        // The ior must be non-null here; its profile supplies the object key that both write paths
        // send.
        this.objectKey = ior.getProfile().getObjectKeyObject();
        this.operation = operation;
        this.addressingDisposition = addressingDisposition;
    }

    public void setOrb(ORB orb)
    {
        this.orb = orb;
    }

    /** This ORB reads every addressing disposition, so no request needs another one. */
    public boolean needsReAddressing()
    {
        return false;
    }

    public boolean isResponseExpected()
    {
        return responseExpected;
    }

    public ObjectKey getObjectKeyObject()
    {
        return objectKey;
    }

    public void setObjectKey(Object key)
    {
        objectKey = (ObjectKey) key;
    }

    public String getOperation()
    {
        return operation;
    }

    public byte[] getAdapterId()
    {
        return objectKey == null ? null : objectKey.getPOAName();
    }

    public ServiceContext[] getServiceContextList()
    {
        return contexts;
    }

    public ServiceContext getServiceContext(int id)
    {
        return ServiceContext.find(contexts, id);
    }

    public boolean setServiceContext(ServiceContext sc, boolean replace)
    {
        // The array is copied into a new ArrayList because the list from Arrays.asList is
        // fixed-size; null contexts start from an empty list.
        ArrayList list = new ArrayList(contexts == null ? new ArrayList() : Arrays.asList(contexts));
        // ServiceContext.set decides whether sc is added or replaced. When it refuses, the
        // contexts array is left untouched.
        if (!ServiceContext.set(list, sc, replace))
            return false;
        contexts = (ServiceContext[]) list.toArray(new ServiceContext[list.size()]);
        return true;
    }

    public void resetServiceContextList(ServiceContext[] list)
    {
        contexts = list;
    }

    public void resetPositions()
    {
    }

    public void read(IIOPInputStream in)
    {
        if (preGIOP12()) {
            contexts = ServiceContext.readList(in);
            requestId = in.read_ulong();
            responseExpected = in.read_boolean();
            // GIOP 1.1 has three reserved octets after response_expected; they are read and
            // discarded so the object key is read from the right offset.
            if (minor == 1) {
                in.read_octet();
                in.read_octet();
                in.read_octet();
            }
            objectKey = TargetAddress.readKey(in);
            operation = in.read_string();
            // The principal is read as a length-prefixed octet sequence and then discarded.
            byte[] principal = new byte[in.read_ulong()];
            in.read_octet_array(principal, 0, principal.length);
        } else {
            requestId = in.read_ulong();
            // Only the low bit of the 1.2 response flags is tested. For example, 0x03 gives true,
            // while 0x00 and 0x02 give false. The write side sends 3 or 0.
            responseExpected = (in.read_octet() & 1) != 0;
            // These are three reserved octets after the flags octet, skipped to reach the target
            // address.
            in.read_octet();
            in.read_octet();
            in.read_octet();
            objectKey = TargetAddress.read(in, orb);
            operation = in.read_string();
            contexts = ServiceContext.readList(in);
            // The same conditional 8-byte alignment as in ReplyMessage: an empty body is left
            // unaligned.
            if (in.available() > 0)
                in.align(8);
        }
    }

    public void write(IIOPOutputStream out)
    {
        super.write(out);
        if (preGIOP12()) {
            ServiceContext.writeList(contexts, out);
            out.write_ulong(requestId);
            out.write_boolean(responseExpected);
            if (minor == 1) {
                out.write_octet((byte) 0);
                out.write_octet((byte) 0);
                out.write_octet((byte) 0);
            }
            TargetAddress.writeKey(out, objectKey);
            out.write_string(operation);
            // An empty principal, a sequence of length 0, which the read side consumes and drops.
            out.write_ulong(0);
        } else {
            out.write_ulong(requestId);
            out.write_octet((byte) (responseExpected ? 3 : 0));
            out.write_octet((byte) 0);
            out.write_octet((byte) 0);
            out.write_octet((byte) 0);
            // The target address is built from the IOR, the cached object key and the requested
            // disposition.
            TargetAddress.write(out, ior, objectKey, addressingDisposition);
            out.write_string(operation);
            ServiceContext.writeList(contexts, out);
            out.alignOnWrite(8);
        }
    }
}
