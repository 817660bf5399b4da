package com.ibm.CORBA.iiop;

import org.omg.PortableServer.POA;

/**
 * The server side of a subcontract, registered in the ORB's subcontract registry under its id.
 */
public abstract class ServerDelegate implements ServerSubcontract
{
    protected int id;
    protected ORB orb;

    public void setOrb(ORB orb, int id)
    {
        this.orb = orb;
        this.id = id;
        setObjectManager();
    }

    public ORB getOrb()
    {
        return orb;
    }

    /** The object key of this server for an object id in the named POA. */
    public ObjectKey constructSystemKey(UserKey key, byte[] poaName)
    {
        return new ObjectKey(orb.getTransientServerId(), poaName, key.getBytes());
    }

    /** The profile (host and port) this server listens on. */
    public Profile getServerIIOPProfile()
    {
        return orb.getServerIIOPProfile();
    }

    /** Runs before a colocated call; returns the cookie handed to doPostinvoke. */
    public Object doPreinvoke(Object tie, String operation)
    {
        return null;
    }

    public abstract void doPostinvoke(POA poa, ObjectKey key, Object servant, Object cookie, String operation);

    public Object getServant(ObjectKey key)
    {
        return getServant(key.getUserKeyObject());
    }

    public abstract Object getServant(UserKey key);

    protected abstract void setObjectManager();
}
