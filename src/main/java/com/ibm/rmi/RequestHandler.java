package com.ibm.rmi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;

import org.omg.CORBA.portable.OutputStream;

/**
 * Serves requests and locate requests received by the server.
 */
public interface RequestHandler
{
    /** Dispatches the request and returns the reply stream. */
    public OutputStream process(com.ibm.rmi.iiop.ServerRequestImpl request);

    /** Returns null when the object is here, or the reference to forward to. */
    public IOR locate(ObjectKey key);
}
