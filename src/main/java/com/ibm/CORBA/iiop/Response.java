package com.ibm.CORBA.iiop;

/**
 * What both sides know of a reply (used by the portable interceptors).
 */
public interface Response
{
    public boolean isSystemException();

    public boolean isUserException();

    public boolean isLocationForward();

    public IOR getForwardedIOR();

    public ServiceContext getServiceContext(int id);

    public boolean setServiceContext(ServiceContext sc, boolean replace);
}
