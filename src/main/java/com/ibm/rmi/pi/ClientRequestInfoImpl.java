package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.iiop.CDROutputStream;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedProfile;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.USER_EXCEPTION;

/**
 * The request info handed to client interceptors: the target and the reference the request goes
 * to, the request service contexts they may add (send_request only) and the reply, exception or
 * forward they receive. States: 1 send_request, 3 receive_reply, 4 receive_exception,
 * 5 receive_other.
 */
public class ClientRequestInfoImpl extends RequestInfoImpl implements ClientRequestInfo
{
    private final ClientDelegate delegate;
    /** The reference the request is sent to (the forwarded one after a forward). */
    private final IOR effectiveIOR;
    private String userExceptionId;
    private Any receivedException;
    /** The reply service contexts of a colocated call, which has no reply message. */
    com.ibm.rmi.ServiceContext[] localReplyContexts;

    public ClientRequestInfoImpl(ORB orb, Request request, RequestMessage header, Object target,
                                 ClientDelegate delegate, IOR effectiveIOR, org.omg.CORBA.Request diiRequest,
                                 Object connData, boolean isLocal)
    {
        super(orb, request, header, target, connData, isLocal);
        this.delegate = delegate;
        this.effectiveIOR = effectiveIOR;
        this.diiRequest = diiRequest;
    }

    private void check(boolean valid, String what)
    {
        if (!valid)
            throw new BAD_INV_ORDER("pi " + what + " invalid", 1330446350, CompletionStatus.COMPLETED_NO);
    }

    /** A user exception received with the reply; only its repository id is known here. */
    void setUserException(String id)
    {
        replyStatus = USER_EXCEPTION.value;
        userExceptionId = id;
        exception = null;
        receivedException = null;
    }

    public void setException(Throwable ex)
    {
        super.setException(ex);
        userExceptionId = null;
        receivedException = null;
    }

    public org.omg.CORBA.Object target()
    {
        return (org.omg.CORBA.Object) target;
    }

    public org.omg.CORBA.Object effective_target()
    {
        if (effectiveIOR == null || delegate == null || effectiveIOR.equals(delegate.marshal()))
            return target();
        return orb.IORToObject(effectiveIOR);
    }

    public TaggedProfile effective_profile()
    {
        CDROutputStream out = new CDROutputStream((com.ibm.CORBA.iiop.ORB) orb);
        ((com.ibm.rmi.IOR) effectiveIOR).writeProfile(out);
        InputStream in = out.create_input_stream();
        int tag = in.read_ulong();
        byte[] data = new byte[in.read_ulong()];
        in.read_octet_array(data, 0, data.length);
        return new TaggedProfile(tag, data);
    }

    public Any result()
    {
        check(state == InterceptorManager.RECEIVE_REPLY, "result");
        return super.result();
    }

    public short reply_status()
    {
        check(state != InterceptorManager.SEND_REQUEST, "reply_status");
        return super.reply_status();
    }

    public org.omg.CORBA.Object forward_reference()
    {
        check(state == InterceptorManager.RECEIVE_OTHER, "forward_reference");
        return super.forward_reference();
    }

    public ServiceContext get_reply_service_context(int id)
    {
        check(state != InterceptorManager.SEND_REQUEST, "get_reply_service_context");
        for (int i = 0; localReplyContexts != null && i < localReplyContexts.length; i++)
            if (localReplyContexts[i].getId() == id)
                return new ServiceContext(id, localReplyContexts[i].getContextData());
        return super.get_reply_service_context(id);
    }

    public String received_exception_id()
    {
        check(state == InterceptorManager.RECEIVE_EXCEPTION, "received_exception_id");
        if (userExceptionId != null)
            return userExceptionId;
        String name = exception.getClass().getName();
        return "IDL:omg.org/CORBA/" + name.substring(name.lastIndexOf('.') + 1) + ":1.0";
    }

    /** A system exception as an Any; a user exception, whose value is not known here, as UNKNOWN. */
    public Any received_exception()
    {
        check(state == InterceptorManager.RECEIVE_EXCEPTION, "received_exception");
        if (receivedException == null) {
            SystemException ex = (exception instanceof SystemException) ? (SystemException) exception
                : new org.omg.CORBA.UNKNOWN("pi received_exception user exception " + userExceptionId,
                                            1330446337, CompletionStatus.COMPLETED_MAYBE);
            receivedException = orb.create_any();
            ServerRequestInfoImpl.insertSystemException(receivedException, ex);
        }
        return receivedException;
    }

    public TaggedComponent get_effective_component(int id)
    {
        byte[] data = ((com.ibm.rmi.Profile) effectiveIOR.getProfile()).getComponent(id);
        if (data == null)
            throw new BAD_PARAM("pi get_effective_component: no component " + id, 1330446361,
                                CompletionStatus.COMPLETED_NO);
        return new TaggedComponent(id, data);
    }

    public TaggedComponent[] get_effective_components(int id)
    {
        return new TaggedComponent[] { get_effective_component(id) };
    }

    public Policy get_request_policy(int type)
    {
        throw new INV_POLICY("pi get_request_policy: no policy " + type, 1330446338, CompletionStatus.COMPLETED_NO);
    }

    public void add_request_service_context(ServiceContext sc, boolean replace)
    {
        check(state == InterceptorManager.SEND_REQUEST, "add_request_service_context");
        if (!((ClientRequest) request).setServiceContext(new com.ibm.rmi.ServiceContext(sc.context_id, sc.context_data),
                                                        replace))
            throw new BAD_INV_ORDER("pi add_request_service_context: duplicate " + sc.context_id, 1330446351,
                                    CompletionStatus.COMPLETED_NO);
    }
}
