package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ServiceContext;

import java.util.ArrayList;

/**
 * The details of a request that has no connection (a request made only to be
 * seen by the interceptors).
 */
public class NoConnectionDetails
{
    private final String operation;
    private final boolean oneway;
    private final ArrayList contexts = new ArrayList();

    public NoConnectionDetails(String operation, boolean oneway)
    {
        this.operation = operation;
        this.oneway = oneway;
    }

    public ServiceContext[] getServiceContextList()
    {
        return (ServiceContext[]) contexts.toArray(new ServiceContext[contexts.size()]);
    }

    public ServiceContext getServiceContext(int id)
    {
        for (int i = 0; i < contexts.size(); i++)
            if (((ServiceContext) contexts.get(i)).getId() == id)
                return (ServiceContext) contexts.get(i);
        return null;
    }

    public boolean setServiceContext(ServiceContext sc, boolean replace)
    {
        for (int i = 0; i < contexts.size(); i++) {
            if (((ServiceContext) contexts.get(i)).getId() == sc.getId()) {
                if (!replace)
                    return false;
                contexts.set(i, sc);
                return true;
            }
        }
        contexts.add(sc);
        return true;
    }

    public String getOperationName()
    {
        return operation;
    }

    public boolean isOneWay()
    {
        return oneway;
    }
}
