package com.ibm.rmi.poa;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ServantObject;

import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

/**
 * The servant object of a colocated call to a POA object.
 */
public class POAServantObject extends ServantObject
{
    public String method;
    public byte[] objectId;
    public CookieHolder cookieHolder;
    public POAImpl poaimpl;

    public POAServantObject(ORB orb)
    {
    }
}
