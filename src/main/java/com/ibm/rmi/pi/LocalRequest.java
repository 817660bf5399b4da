package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.rmi.iiop.ClientRequestImpl;

import org.omg.CORBA.Any;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * The interceptor points of a colocated call. One request without a connection carries the
 * service contexts from the client interceptors to the server ones: send_request and
 * receive_request_service_contexts run before the servant is fetched (phase 1), receive_request
 * after (phase 2), and send_reply or send_exception, then receive_reply or receive_exception
 * once the servant is released.
 */
public class LocalRequest
{
    private final InterceptorManager manager;
    private final ClientRequestInfoImpl clientInfo;
    private final ServerRequestInfoImpl serverInfo;
    private Throwable exception;
    private Any[] clientCurrent;
    private boolean serverStarted;
    /** Set when send_request failed: the client receive points have run already. */
    private boolean clientDone;

    public LocalRequest(ORB orb, IOR ior, String operation, ClientDelegate delegate, Object target)
    {
        manager = orb.getInterceptorManager();
        ClientRequestImpl request = new ClientRequestImpl(orb, operation, false, false,
                                                          (org.omg.CORBA.Object) target, delegate);
        clientInfo = new ClientRequestInfoImpl(orb, request, null, target, delegate, ior, null, null, true);
        clientInfo.setRequestCurrent(manager.newRequestCurrent(true));
        serverInfo = manager.createServerInfo(request, null, null, true);
        serverInfo.setTarget(target);
    }

    public void runRequestInterceptors1() throws ForwardRequest
    {
        clientDone = true;
        manager.iterateSendRequest(clientInfo);
        clientDone = false;
        serverStarted = true;
        manager.iterateReceiveRequestServiceContexts(serverInfo);
    }

    public void runRequestInterceptors2() throws ForwardRequest
    {
        clientCurrent = manager.getThreadCurrent();
        manager.setThreadCurrent(serverInfo.getRequestCurrent());
        manager.iterateReceiveRequest(serverInfo);
    }

    public void setException(Throwable exception)
    {
        this.exception = exception;
    }

    /**
     * Runs the server send points and the client receive points for the outcome. A forward, from
     * the servant's side or raised by an interceptor, is thrown; so is an exception that an
     * interceptor raises.
     */
    public void runResponseInterceptors() throws ForwardRequest
    {
        if (clientCurrent != null)
            manager.setThreadCurrent(clientCurrent);
        Object outcome = exception;
        if (serverStarted)
            outcome = manager.iterateSendPoints(serverInfo, outcome);
        clientInfo.localReplyContexts = serverInfo.getReplyServiceContexts();
        if (clientDone) {
            if (outcome instanceof ForwardRequest)
                throw (ForwardRequest) outcome;
        } else if (outcome instanceof ForwardRequest) {
            clientInfo.setLocationForward(((ForwardRequest) outcome).forward);
            manager.iterateClientReceive(clientInfo, InterceptorManager.RECEIVE_OTHER, true);
        } else if (outcome instanceof Throwable) {
            clientInfo.setException((Throwable) outcome);
            manager.iterateClientReceive(clientInfo, InterceptorManager.RECEIVE_EXCEPTION, outcome != exception);
        } else {
            clientInfo.setReply(null);
            manager.iterateClientReceive(clientInfo, InterceptorManager.RECEIVE_REPLY, false);
        }
    }
}
