package com.ibm.rmi;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.corba.ClientDelegate;

/**
 * The client side of GIOP: makes requests and locates objects.
 */
public interface ClientGIOP
{
    public ClientRequest createRequest(IOR ior, String operationName, boolean responseExpected,
                                       org.omg.CORBA.Object target, ClientDelegate delegate);

    public ClientRequest createRequest(IOR ior, String operationName, boolean responseExpected,
                                       org.omg.CORBA.Object target, ClientDelegate delegate,
                                       org.omg.CORBA.Request dii);

    public int allocateRequestId();

    public IOR locate(IOR ior, ClientDelegate delegate);
}
