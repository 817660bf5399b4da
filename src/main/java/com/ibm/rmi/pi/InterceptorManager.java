package com.ibm.rmi.pi;

import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.RequestMessage;

import org.omg.CORBA.Any;

/**
 * The portable interceptors registered with an ORB. No interceptors are
 * registered yet (ORB initializers are not run), so every have* answers false
 * and the request paths never build interceptor info.
 */
public class InterceptorManager
{
    public boolean haveClientInterceptors()
    {
        return false;
    }

    public boolean haveServerInterceptors()
    {
        return false;
    }

    public boolean haveLocalClientInterceptors()
    {
        return false;
    }

    public boolean haveLocalServerInterceptors()
    {
        return false;
    }

    /** Request info for the client interceptors; none without client interceptors. */
    public ClientRequestInfoImpl createClientInfo(ClientRequestImpl request, RequestMessage message,
                                                  ClientDelegate delegate, Object target, org.omg.CORBA.Request diiRequest,
                                                  Object connectionData, boolean isLocal)
    {
        return null;
    }

    /** Runs send_request of each client interceptor (there are none). */
    public void iterateSendRequest(ClientRequestInfoImpl info)
    {
    }

    /** Sets the PICurrent slots of this thread (there are no slots without interceptors). */
    public void setThreadCurrent(Any[] slots)
    {
    }

    /** Runs receive_request of each server interceptor (there are none). */
    public void iterateReceiveRequest(ServerRequestInfoImpl info)
    {
    }
}
