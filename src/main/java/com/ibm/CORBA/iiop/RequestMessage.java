package com.ibm.CORBA.iiop;

/**
 * The header of a GIOP Request message (used by the portable interceptors).
 */
public interface RequestMessage
{
    public int getRequestId();

    public String getOperation();

    public ServiceContext getServiceContext(int id);

    public boolean setServiceContext(ServiceContext sc, boolean replace);
}
