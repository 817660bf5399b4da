package com.ibm.rmi;

/**
 * A service context of this ORB: an id and its encapsulated data.
 */
public class ServiceContext extends com.ibm.CORBA.iiop.ServiceContext
{
    public ServiceContext(int id, byte[] data)
    {
        super(id, data);
    }
}
