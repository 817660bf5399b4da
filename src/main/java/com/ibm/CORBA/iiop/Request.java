package com.ibm.CORBA.iiop;

/**
 * What both sides know of a request (used by the portable interceptors).
 */
public interface Request
{
    public String getOperationName();

    public boolean isOneWay();

    public boolean isConnectionless();

    public ServiceContext getServiceContext(int id);

    public ObjectKey getObjectKeyObject();

    public byte[] getAdapterId();
}
