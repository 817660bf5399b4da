/*
 * Holds a request received by the server. It is both the input stream from which the arguments are
 * read and the factory of its reply. Before dispatch, consumeServiceContexts applies the partner
 * version, codebase and code sets, and runInterceptors runs the receive point and keeps any
 * failure. Every create* call except the needs-addressing one goes first through intercept, which
 * runs the send points once and may swap the reply. It then goes through reply, which builds a
 * ReplyMessage with the request's id and GIOP version and with the connection's and interceptors'
 * contexts. postInvoke then runs the POA step stored by setPostInvoke, at most once.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.poa.POAImpl;
import com.ibm.rmi.util.Utility;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

/**
 * A request received by the server: the arguments are read from this stream,
 * and the reply is made through the create* methods.
 */
public class ServerRequestImpl extends IIOPInputStream implements ServerRequest, ResponseHandler
{
    /**
     * The parsed header supplies the operation, object key, contexts, request id and GIOP version
     * for the reply.
     */
    private final RequestMessage request;
    /**
     * These four fields are set together by setPostInvoke; postInvoke does nothing while
     * postInvokePOA is null.
     */
    private ServerDelegate postInvokeDelegate;
    private POAImpl postInvokePOA;
    private Servant postInvokeServant;
    private CookieHolder postInvokeCookie;
    private boolean postInvoked = false;
    /**
     * This stays null when there are no server interceptors or runInterceptors was never called.
     * In that case intercept skips the send points and reply adds no interceptor contexts.
     */
    private com.ibm.rmi.pi.ServerRequestInfoImpl info;
    private Throwable interceptorException;
    /**
     * This is set before the send points run. A replacement reply built inside intercept
     * (createLocationForward or createSystemExceptionResponse) therefore calls intercept again and
     * gets null, instead of running the send points twice.
     */
    private boolean sendPointsRun = false;

    public ServerRequestImpl(Connection conn, byte[] buf, RequestMessage request, int offset)
    {
        super(conn, buf, request, offset);
        this.request = request;
    }

    public String getOperationName()
    {
        return request.getOperation();
    }

    public boolean isOneWay()
    {
        return !request.isResponseExpected();
    }

    public boolean isConnectionless()
    {
        return false;
    }

    public ObjectKey getObjectKeyObject()
    {
        return request.getObjectKeyObject();
    }

    public byte[] getAdapterId()
    {
        return request.getAdapterId();
    }

    public ServiceContext getServiceContext(int id)
    {
        return request.getServiceContext(id);
    }

    /**
     * Runs receive_request_service_contexts of the server interceptors, if there are any. An
     * exception or forward they raise is kept for throwInterceptorException.
     */
    public void runInterceptors()
    {
        com.ibm.rmi.pi.InterceptorManager im = orb.getInterceptorManager();
        if (im.haveServerInterceptors()) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.entry(4100L, this, "runInterceptors", getOperationName());
            info = im.createServerInfo(this, request, conn.getConnectionData(), false);
            // Any Throwable is caught and stored rather than thrown, so the caller decides when to
            // raise it through hasException and throwInterceptorException.
            try {
                im.iterateReceiveRequestServiceContexts(info);
            } catch (Throwable t) {
                ORBRas.orbTrcLogger.exception(4104L, this, "runInterceptors", t);
                interceptorException = t;
            }
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "runInterceptors");
        }
    }

    public boolean hasException()
    {
        return interceptorException != null;
    }

    public void throwInterceptorException() throws Throwable
    {
        if (interceptorException != null)
            throw interceptorException;
    }

    public com.ibm.rmi.pi.ServerRequestInfoImpl getServerRequestInfo()
    {
        return info;
    }

    /**
     * Runs the server send points once, for the reply about to be made (outcome null), an
     * exception or a forward. A different exception or forward that they raise gives the reply
     * returned instead; null keeps the reply.
     */
    private ServerResponse intercept(Object outcome)
    {
        if (info == null || sendPointsRun)
            return null;
        sendPointsRun = true;
        Object result = orb.getInterceptorManager().iterateSendPoints(info, outcome);
        // The comparison is by identity: a result that is the same object as outcome means the
        // interceptors kept the reply. For example, for a normal reply the outcome is null, so a
        // null result keeps it.
        if (result == outcome)
            return null;
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L, this, "intercept", "Interceptors replace the reply with " + result);
        // The forward's object is turned back into an IOR. The nested createLocationForward gets
        // null from intercept, because sendPointsRun is already set, so it builds the forward
        // reply directly.
        if (result instanceof org.omg.PortableInterceptor.ForwardRequest)
            return createLocationForward(orb.objectToIOR(((org.omg.PortableInterceptor.ForwardRequest) result).forward));
        // Any result that is neither the outcome nor a ForwardRequest is used as the system
        // exception of the reply.
        return createSystemExceptionResponse((SystemException) result);
    }

    /** The outcome of a user exception reply, whose exception is not known here. */
    private static Object userException()
    {
        // A fresh instance is made on each call, so only this very object coming back from the
        // interceptors counts as unchanged.
        return new org.omg.CORBA.UserException() {};
    }

    /** Takes the negotiated code sets (context 1), the partner version and the sender's codebase (6), if sent. */
    public void consumeServiceContexts()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "consumeServiceContexts");
        ServiceContext pv = request.getServiceContext(ORB.PARTNER_VERSION_CONTEXT_ID);
        if (pv != null) {
            // The partner version context is an encapsulation of three shorts, handed in order to
            // the connection.
            CDRInputStream in = CDRInputStream.encapsulation(orb, pv.getContextData());
            conn.setPartnerVersion(in.read_short(), in.read_short(), in.read_short());
        }
        // This is called even when context 6 is absent, with whatever the lookup returns.
        setCodeBaseRef(request.getServiceContext(6));
        ServiceContext sc = request.getServiceContext(1);
        if (sc != null) {
            // The code set context holds the char and then the wchar code set. They are applied to
            // the connection and to this stream, so the remaining arguments decode with them.
            CDRInputStream in = CDRInputStream.encapsulation(orb, sc.getContextData());
            int charSet = in.read_ulong();
            int wcharSet = in.read_ulong();
            conn.setCodeSets(charSet, wcharSet);
            setCodeSets(charSet, wcharSet);
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "consumeServiceContexts");
    }

    public void setPostInvoke(ServerDelegate delegate, POAImpl poa, Servant servant, CookieHolder cookie)
    {
        postInvokeDelegate = delegate;
        postInvokePOA = poa;
        postInvokeServant = servant;
        postInvokeCookie = cookie;
    }

    /** Runs the POA's post-invoke step once the reply is made. */
    public void postInvoke()
    {
        if (postInvokePOA != null && !postInvoked) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.entry(4100L, this, "postInvoke", getOperationName());
            // The flag is set before calling the delegate, so a second postInvoke, even after the
            // delegate throws, does not repeat the POA step.
            postInvoked = true;
            postInvokeDelegate.doPostinvoke(postInvokePOA, getObjectKeyObject(), postInvokeServant,
                                            postInvokeCookie, getOperationName());
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "postInvoke");
        }
    }

    private ServerResponseImpl reply(int status, IOR forward)
    {
        // The connection's reply contexts come first and the interceptor-added ones are appended.
        // For example, 2 connection contexts and 1 added one give an array of 3, with the added
        // one at index 2.
        ServiceContext[] contexts = conn.getServiceContextReplyList();
        ServiceContext[] added = info == null ? null : info.getReplyServiceContexts();
        if (added != null) {
            ServiceContext[] all = new ServiceContext[(contexts == null ? 0 : contexts.length) + added.length];
            if (contexts != null)
                System.arraycopy(contexts, 0, all, 0, contexts.length);
            System.arraycopy(added, 0, all, all.length - added.length, added.length);
            contexts = all;
        }
        // The reply echoes the request's id and GIOP version so the client can match it to its
        // outstanding call.
        ReplyMessage rm = new ReplyMessage(contexts, request.getRequestId(), status,
                                           request.getGIOPMajor(), request.getGIOPMinor());
        return new ServerResponseImpl(this, rm, forward, true);
    }

    public OutputStream createReply()
    {
        // The ServerResponse is cast to OutputStream so the skeleton can write the result values
        // after the header.
        return (OutputStream) createResponse(null);
    }

    public OutputStream createExceptionReply()
    {
        return (OutputStream) createUserExceptionResponse();
    }

    public ServerResponse createResponse(ServiceContext[] contexts)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "createResponse", getOperationName());
        ServerResponse r = intercept(null);
        if (r == null)
            r = reply(ReplyMessage.NO_EXCEPTION, null);
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "createResponse");
        return r;
    }

    public ServerResponse createUserExceptionResponse()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "createUserExceptionResponse", getOperationName());
        // A placeholder outcome stands for the user exception, whose real object is not known at
        // this point.
        ServerResponse r = intercept(userException());
        if (r == null)
            r = reply(ReplyMessage.USER_EXCEPTION, null);
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "createUserExceptionResponse");
        return r;
    }

    public ServerResponse createSystemExceptionResponse(SystemException ex)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "createSystemExceptionResponse", getOperationName(), ex);
        ServerResponse r = intercept(ex);
        // The exception body is written only when the interceptors kept the reply; a replacement
        // reply has already written its own exception.
        if (r == null) {
            ServerResponseImpl out = reply(ReplyMessage.SYSTEM_EXCEPTION, null);
            Utility.writeSystemException(ex, out);
            r = out;
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "createSystemExceptionResponse");
        return r;
    }

    public ServerResponse createUnknownExceptionResponse(UnknownException ex)
    {
        // The original exception is wrapped as UNKNOWN with COMPLETED_MAYBE. String.valueOf puts
        // its text, or "null", in the message.
        UNKNOWN unknown = new UNKNOWN(String.valueOf(ex.originalEx), 1229127299, CompletionStatus.COMPLETED_MAYBE);
        return createSystemExceptionResponse(unknown);
    }

    public ServerResponse createLocationForward(IOR forward)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "createLocationForward", getOperationName(), forward);
        // Without interceptor info, null is passed, and intercept returns at once anyway because
        // info is null.
        ServerResponse r = intercept(info == null ? null
            : new org.omg.PortableInterceptor.ForwardRequest(orb.IORToObject(forward)));
        if (r == null)
            r = reply(ReplyMessage.LOCATION_FORWARD, forward);
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "createLocationForward");
        return r;
    }

    public ServerResponse createNeedsAddressingMode(short disposition)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "createNeedsAddressingMode", Short.toString(disposition));
        // No send points run for this status. The requested disposition is the whole body, written
        // as a short.
        ServerResponseImpl out = reply(ReplyMessage.NEEDS_ADDRESSING_MODE, null);
        out.write_short(disposition);
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "createNeedsAddressingMode");
        return out;
    }

    /** A reply for a cancelled request; it is made but not sent. */
    public ServerResponse createDummyExceptionResponse(SystemException ex)
    {
        return createSystemExceptionResponse(ex);
    }
}
