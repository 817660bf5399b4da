package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ServantObject;

/**
 * The local servant of a colocated object, counting the calls in progress.
 */
public class ServantObjectImpl extends ServantObject
{
    public boolean preinvoked = false;
    public Object cookie;
    private int requests = 0;

    public ServantObjectImpl(ORB orb)
    {
    }

    /** A servant object for one call on the given local servant. */
    public ServantObjectImpl(ORB orb, ServantObjectImpl local)
    {
        this.tie = local.tie;
        this.servant = local.servant;
        setLocalServantObject(local);
    }

    public synchronized int requestCount()
    {
        return requests;
    }

    public synchronized int incrementRequestCounter()
    {
        return ++requests;
    }

    public synchronized int decrementRequestCounter()
    {
        return --requests;
    }
}
