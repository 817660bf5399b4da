package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORB;

import org.omg.PortableInterceptor.ForwardRequest;

/**
 * The interceptor points of a colocated call. Only made when the interceptor
 * manager has local interceptors, which it does not yet; each point runs the
 * (empty) list of interceptors.
 */
public class LocalRequest
{
    private final String operation;
    private Throwable exception;

    public LocalRequest(ORB orb, IOR ior, String operation, ClientDelegate delegate, Object target)
    {
        this.operation = operation;
    }

    public void runRequestInterceptors1()
    {
    }

    public void runRequestInterceptors2()
    {
    }

    public void setException(Throwable exception)
    {
        this.exception = exception;
    }

    public void runResponseInterceptors() throws ForwardRequest
    {
    }
}
