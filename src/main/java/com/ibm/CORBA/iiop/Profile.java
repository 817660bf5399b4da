package com.ibm.CORBA.iiop;

/**
 * An IIOP profile: host, port and object key.
 */
public interface Profile
{
    public String getHost();

    public int getPort();

    public ObjectKey getObjectKeyObject();
}
