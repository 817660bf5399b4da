package com.ibm.CORBA.iiop;

/**
 * A performance monitoring plug-in, told of each request served.
 */
public interface PMIPlugin
{
    public void newRequest();

    public void requestCompleted();
}
