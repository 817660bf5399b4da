/*
 * Extends the standard server request info for interceptors with the target, the GIOP request
 * header, connection data, locality, service contexts by id and the system exception.
 */
package com.ibm.CORBA.iiop;

import org.omg.CORBA.SystemException;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ServerRequestInfo;

/**
 * Server request info with the extras of this ORB, for server interceptors.
 */
public interface ExtendedServerRequestInfo extends ServerRequestInfo
{
    public org.omg.CORBA.Object getTarget();

    public RequestMessage getRequestMessage();

    public Object getConnectionData();

    public boolean isLocal();

    public ServiceContext getRequestServiceContext(int id);

    public ServiceContext getReplyServiceContext(int id);

    /**
     * Returns this ORB's own ServiceContext type, unlike the two org.omg.IOP lookups above.
     */
    public com.ibm.CORBA.iiop.ServiceContext[] getReplyServiceContextList();

    public SystemException getSystemException();
}
