package com.ibm.CORBA.iiop;

/**
 * A location service plug-in: gives a direct reference for an object key, or null.
 */
public interface LSDPlugin
{
    public IOR getDirectIOR(byte[] objectKey, String remoteHost, int remotePort);
}
