package com.ibm.rmi.corba;

import com.ibm.rmi.pi.RequestInfoImpl;

import org.omg.CORBA.portable.InputStream;

/**
 * A dynamic invocation request. This ORB makes none yet (dynamic invocation
 * needs Any and TypeCode); the interceptors unmarshal a reply into one.
 */
public abstract class RequestImpl extends org.omg.CORBA.Request
{
    /** Reads the result and the out arguments from the reply. */
    public abstract void unmarshalParams(InputStream reply, RequestInfoImpl info);
}
