package com.ibm.CORBA.iiop;

/**
 * A location service plug-in that takes the parsed object key.
 */
public interface LSDPlugin_02 extends LSDPlugin
{
    public IOR getDirectIOR(ObjectKey objectKey, String remoteHost, int remotePort);
}
