package com.ibm.rmi.corba;

import org.omg.CORBA.LocalObject;

/**
 * A local object of this ORB (interceptor info, POA parts).
 */
public class LocalObjectImpl extends LocalObject
{
    protected ORB orb;

    public LocalObjectImpl(ORB orb)
    {
        this.orb = orb;
    }

    public org.omg.CORBA.ORB _orb()
    {
        return orb;
    }
}
