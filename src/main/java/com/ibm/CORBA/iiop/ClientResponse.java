package com.ibm.CORBA.iiop;

import org.omg.CORBA.SystemException;

/**
 * A reply on the client side.
 */
public interface ClientResponse extends Response
{
    public int getReplyStatus();

    public SystemException getSystemException();

    public String getExceptionId();

    /** The reply body as an input stream. */
    public org.omg.CORBA.portable.InputStream getInputStream();
}
