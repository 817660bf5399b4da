/*
 * Marshals and unmarshals the GIOP 1.2 TargetAddress union: a short disposition, then an object
 * key, a single profile, or a profile index followed by a whole IOR. Writing needs the caller's
 * IOR and key for the chosen disposition. Reading reduces every target to an object key, taking it
 * from the profile when a profile or reference was sent.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;

import java.util.Arrays;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;

/**
 * The target of a request or locate request: an object key (GIOP 1.0-1.2,
 * KeyAddr), a profile (ProfileAddr) or a whole reference (ReferenceAddr).
 */
class TargetAddress
{
    static final short KEY_ADDR = 0;
    static final short PROFILE_ADDR = 1;
    static final short REFERENCE_ADDR = 2;

    /** Writes the target of GIOP 1.2 messages. */
    static void write(IIOPOutputStream out, IOR ior, ObjectKey key, short disposition)
    {
        out.write_short(disposition);
        switch (disposition) {
            case KEY_ADDR:
                writeKey(out, key);
                break;
            case PROFILE_ADDR:
                ((com.ibm.rmi.IOR) ior).writeProfile(out);
                break;
            case REFERENCE_ADDR:
                // Selected profile index 0 of the IORAddressingInfo, ahead of the full IOR.
                out.write_ulong(0);
                ior.write(out);
                break;
            default:
                throw new MARSHAL("bad addressing disposition " + disposition, 1229125826, CompletionStatus.COMPLETED_NO);
        }
    }

    static void writeKey(IIOPOutputStream out, ObjectKey key)
    {
        byte[] bytes = key.getBytes();
        out.write_ulong(bytes.length);
        out.write_octet_array(bytes, 0, bytes.length);
    }

    static ObjectKey readKey(IIOPInputStream in)
    {
        // read_ulong returns a signed int, so a length above 2^31-1 shows up as negative and is
        // refused below.
        int length = in.read_ulong();
        if (length < 0)
            throw new MARSHAL("bad object key length " + length, 0, CompletionStatus.COMPLETED_NO);
        // The buffer starts at no more than 4096 bytes and doubles after each read, so memory
        // grows with the bytes actually read rather than with the declared length; for a length of
        // 10000 the buffer holds 4096, then 8192, then 10000 bytes.
        byte[] bytes = new byte[Math.min(length, 4096)];
        in.read_octet_array(bytes, 0, bytes.length);
        while (bytes.length < length) {
            int done = bytes.length;
            bytes = Arrays.copyOf(bytes, (int) Math.min(length, 2L * done));
            in.read_octet_array(bytes, done, bytes.length - done);
        }
        return new ObjectKey(bytes);
    }

    /** Reads the target of GIOP 1.2 messages and returns its object key. */
    static ObjectKey read(IIOPInputStream in, ORB orb)
    {
        short disposition = in.read_short();
        switch (disposition) {
            case KEY_ADDR:
                return readKey(in);
            case PROFILE_ADDR: {
                com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(orb);
                ior.readProfile(in);
                return ior.getProfile().getObjectKeyObject();
            }
            case REFERENCE_ADDR: {
                // Skips the selected profile index; the key comes from the profile of the IOR read
                // next.
                in.read_ulong();
                com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(orb);
                ior.read(in);
                return ior.getProfile().getObjectKeyObject();
            }
            default:
                throw new MARSHAL("bad addressing disposition " + disposition, 1229125826, CompletionStatus.COMPLETED_NO);
        }
    }
}
