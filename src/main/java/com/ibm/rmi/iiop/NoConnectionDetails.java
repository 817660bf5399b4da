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
    private final ArrayList contexts = new ArrayList();

    public NoConnectionDetails(String operation, boolean oneway)
    {
        this.operation = operation;
    }

    public ServiceContext[] getServiceContextList()
    {
        return (ServiceContext[]) contexts.toArray(new ServiceContext[contexts.size()]);
    }

    public ServiceContext getServiceContext(int id)
    {
        return ServiceContext.find(getServiceContextList(), id);
    }

    public boolean setServiceContext(ServiceContext sc, boolean replace)
    {
        return ServiceContext.set(contexts, sc, replace);
    }

    public String getOperationName()
    {
        return operation;
    }
}
