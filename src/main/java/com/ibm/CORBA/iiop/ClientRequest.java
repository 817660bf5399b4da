package com.ibm.CORBA.iiop;

import org.omg.PortableInterceptor.ForwardRequest;

/**
 * A request on the client side: the marshalled request, sent by invoke().
 */
public interface ClientRequest extends Request
{
    public ClientResponse invoke();

    public void reInvoke(IOR ior);

    public int getRetryCount();

    public int incRetryCount();

    public void setRetryIOR(IOR ior);

    public boolean setServiceContext(ServiceContext sc, boolean replace);

    public void throwCachedException() throws ForwardRequest, Throwable;
}
