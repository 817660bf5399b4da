/*
 * Models the fixed 12-byte GIOP header shared by every message type. createMessage parses a
 * received header into a subclass chosen by the type octet, with the size including the header.
 * IIOPInputStream then calls read() for the type-specific header that follows. write() emits the
 * fixed header with a zero size, which IIOPOutputStream.writeTo patches when the message is sent.
 * Subclasses override read and write and call super.write first.
 */
package com.ibm.rmi.iiop;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;

/**
 * A GIOP message header: magic, version, flags, type and size. Subclasses add
 * the header of their message type; CloseConnection and MessageError have none.
 */
public class Message
{
    public static final int GIOPRequest = 0;
    public static final int GIOPReply = 1;
    public static final int GIOPCancelRequest = 2;
    public static final int GIOPLocateRequest = 3;
    public static final int GIOPLocateReply = 4;
    public static final int GIOPCloseConnection = 5;
    public static final int GIOPMessageError = 6;
    public static final int GIOPFragment = 7;

    public static final int HEADER_SIZE = 12;

    /**
     * Indexed by the type constants above, so their order must match them.
     */
    private static final String[] TYPE_NAMES = {
        "Request", "Reply", "CancelRequest", "LocateRequest", "LocateReply",
        "CloseConnection", "MessageError", "Fragment"
    };

    protected byte major;
    protected byte minor;
    protected byte flags;
    protected int type;
    protected int size;
    protected int requestId;

    public Message(byte major, byte minor)
    {
        this.major = major;
        this.minor = minor;
    }

    /**
     * Parses the 12-byte header at <code>offset</code> and returns a message
     * of the matching type. The type-specific header is read later by read().
     */
    public static Message createMessage(byte[] buf, int offset) throws GIOPVersionException
    {
        // The first four octets must be the GIOP magic, or the data is not a message at all.
        if (buf[offset] != 'G' || buf[offset + 1] != 'I' || buf[offset + 2] != 'O' || buf[offset + 3] != 'P')
            throw new MARSHAL("Not a GIOP message", 1229125824, CompletionStatus.COMPLETED_MAYBE);
        byte major = buf[offset + 4];
        byte minor = buf[offset + 5];
        // Only GIOP 1.0 to 1.2 are accepted. For example, a 1.3 header throws GIOPVersionException
        // with the text "1.3".
        if (major != 1 || minor > 2)
            throw new GIOPVersionException(major + "." + minor);
        byte flags = buf[offset + 6];
        int type = buf[offset + 7];
        Message msg;
        switch (type) {
            case GIOPRequest:
                msg = new RequestMessage(major, minor);
                break;
            case GIOPReply:
                msg = new ReplyMessage(major, minor);
                break;
            case GIOPLocateRequest:
                msg = new LocateRequestMessage(major, minor);
                break;
            case GIOPLocateReply:
                msg = new LocateReplyMessage(major, minor);
                break;
            case GIOPMessageError:
                msg = new MessageErrorMessage(major, minor);
                break;
            // CancelRequest, CloseConnection, Fragment and unknown types get the base class, whose
            // read() handles the first two of these with ids.
            default:
                msg = new Message(major, minor);
        }
        msg.type = type;
        msg.flags = flags;
        // Bit 0 of the flags picks the byte order of the size. For big-endian octets 00 00 00 40
        // the loop reads indexes 8 to 11 and gets 64. With little-endian octets 40 00 00 00 it
        // reads 11 down to 8 and gets the same 64.
        boolean little = (flags & 1) != 0;
        int s = 0;
        for (int i = 0; i < 4; i++) {
            int b = buf[offset + 8 + (little ? 3 - i : i)] & 0xff;
            s = (s << 8) | b;
        }
        // The stored size counts the header too, so a 64-octet body gives 76.
        msg.size = s + HEADER_SIZE;
        return msg;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public int getType()
    {
        return type;
    }

    public String getTypeName()
    {
        return (type >= 0 && type < TYPE_NAMES.length) ? TYPE_NAMES[type] : "Unknown(" + type + ")";
    }

    /** The whole message size, header included. */
    public int getSize()
    {
        return size;
    }

    public int getRequestId()
    {
        return requestId;
    }

    public byte getGIOPMajor()
    {
        return major;
    }

    public byte getGIOPMinor()
    {
        return minor;
    }

    public boolean isLittleEndian()
    {
        return (flags & 1) != 0;
    }

    public boolean isFragmentToFollow()
    {
        // GIOP 1.0 has no fragment flag, so bit 1 counts only from minor version 1.
        return minor > 0 && (flags & 2) != 0;
    }

    public boolean preGIOP12()
    {
        return major == 1 && minor < 2;
    }

    /** Reads the header of this message type; the 12 fixed bytes are already read. */
    public void read(IIOPInputStream in)
    {
        // A CancelRequest header is just the request id. A fragment header carries the id only
        // from GIOP 1.2, since 1.1 fragments have none.
        if (type == GIOPCancelRequest || (type == GIOPFragment && !preGIOP12()))
            requestId = in.read_ulong();
    }

    /** Writes the fixed header (with a size patched when sent) and the header of this type. */
    public void write(IIOPOutputStream out)
    {
        out.write_octet((byte) 'G');
        out.write_octet((byte) 'I');
        out.write_octet((byte) 'O');
        out.write_octet((byte) 'P');
        out.write_octet(major);
        out.write_octet(minor);
        // Flags 0 means big-endian with no fragment to follow. The zero size below is patched by
        // IIOPOutputStream.writeTo once the body length is known.
        out.write_octet((byte) 0);
        out.write_octet((byte) type);
        out.write_ulong(0);
        if (type == GIOPCancelRequest)
            out.write_ulong(requestId);
    }

    public String toString()
    {
        return getTypeName() + "[GIOP " + major + "." + minor + " reqId=" + requestId + " size=" + size + "]";
    }
}
