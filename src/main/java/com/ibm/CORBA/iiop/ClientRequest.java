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

    public int setRetryCount(int retryCount);

    public IOR getRetryIOR();

    public void setRetryIOR(IOR ior);

    public int getRequestId();

    public ServiceContext[] getServiceContextList();

    public boolean setServiceContext(ServiceContext sc, boolean replace);

    public byte getGIOPMajor();

    public byte getGIOPMinor();

    public boolean isMarshalComplete();

    public void throwCachedException() throws ForwardRequest, Throwable;

    public Object getRequestEncap();

    public void setRequestEncap(Object requestEncap);

    public long getMarshalStartTime();

    public void setMarshalStartTime(long time);
}
