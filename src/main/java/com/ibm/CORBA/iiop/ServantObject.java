package com.ibm.CORBA.iiop;

/**
 * A servant object for a colocated call, with the state the client delegate keeps.
 */
public class ServantObject extends org.omg.CORBA.portable.ServantObject
{
    public Object tie;
    public ServantObject previousProxy;
    public Object localRequest;
    public boolean byProxy;
    public boolean typeMismatch;

    private ServantObject localServantObject = this;

    public ServantObject getLocalServantObject()
    {
        return localServantObject;
    }

    public void setLocalServantObject(ServantObject so)
    {
        localServantObject = so;
    }
}
