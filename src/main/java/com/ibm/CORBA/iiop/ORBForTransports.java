/*
 * Lets a transport create client and server connections, read the connect timeout and a
 * user-specified local host, and keep one data object on the ORB.
 */
package com.ibm.CORBA.iiop;

/**
 * What the transports need from the ORB.
 */
public interface ORBForTransports
{
    public ORBConnection createORBConnection();

    public ORBConnection createORBConnectionForServer();

    public int getConnectTimeout();

    public Object getTransportData();

    public void setTransportData(Object data);

    public String getUserSpecifiedLocalHost();
}
