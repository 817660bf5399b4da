package com.ibm.CORBA.iiop;

/**
 * The server side of a subcontract: dispatches requests for its object keys.
 */
public interface ServerSubcontract
{
    public ServerResponse dispatch(ServerRequest request);

    public IOR locate(ObjectKey key);

    public Object getServant(ObjectKey key);

    public Class getClientSubcontractClass();
}
