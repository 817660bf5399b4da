package com.ibm.CORBA.iiop;

import java.io.IOException;

/**
 * A CDR output stream of this ORB.
 */
public abstract class CDROutputStream extends org.omg.CORBA_2_3.portable.OutputStream
{
    /** Writes the byte-order octet that starts an encapsulation. */
    public abstract void putEndian();

    public abstract byte[] toByteArray();

    public abstract void releaseBuffer();

    public abstract void writeTo(java.io.OutputStream out) throws IOException;
}
