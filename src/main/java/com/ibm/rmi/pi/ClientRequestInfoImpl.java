/*
 * Gives client portable interceptors their view of one outgoing request, built by
 * InterceptorManager.createClientInfo and driven by it through the interception points.
 * InterceptorManager sets the state before each point, and setUserException or setException
 * whenever the outcome changes. Most accessors only add trace entry and exit around the
 * RequestInfoImpl result. Those allowed only at some points first call check, which raises
 * BAD_INV_ORDER. The received exception and the reply service contexts are worked out here,
 * because a user exception's value and a colocated call's reply message are not available to the
 * superclass.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.CORBA.ras.ORBRas;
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
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedProfile;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.USER_EXCEPTION;

/**
 * The request info handed to client interceptors: the target and the reference the request goes
 * to, the request service contexts they may add (send_request only) and the reply, exception or
 * forward they receive. States: 1 send_request, 3 receive_reply, 4 receive_exception,
 * 5 receive_other.
 */
public class ClientRequestInfoImpl extends RequestInfoImpl implements ClientRequestInfo {
    /**
     * Used only by effective_target, which compares the effective IOR with the reference this
     * delegate marshals; when null, effective_target falls back to target().
     */
    private final ClientDelegate delegate;
    /** The reference the request is sent to (the forwarded one after a forward). */
    private final IOR effectiveIOR;
    /**
     * Set only by setUserException and cleared by setException, so a non-null value means the
     * current outcome is a user exception known by repository id alone.
     */
    private String userExceptionId;
    /**
     * Cache for received_exception, built on its first call; both outcome setters clear it so a
     * changed outcome is never shown through an old Any.
     */
    private Any receivedException;
    /** The reply service contexts of a colocated call, which has no reply message. */
    com.ibm.rmi.ServiceContext[] localReplyContexts;

    /**
     * createClientInfo passes delegate.target() as effectiveIOR. diiRequest is stored in the
     * inherited field, so only dynamic invocations carry it.
     */
    public ClientRequestInfoImpl(ORB orb, Request request, RequestMessage header, Object target,
                                 ClientDelegate delegate, IOR effectiveIOR, org.omg.CORBA.Request diiRequest,
                                 Object connData, boolean isLocal) {
        super(orb, request, header, target, connData, isLocal);
        this.delegate = delegate;
        this.effectiveIOR = effectiveIOR;
        this.diiRequest = diiRequest;
    }

    /**
     * The message names the operation, and COMPLETED_NO reports that the request itself was not
     * affected.
     */
    private void check(boolean valid, String what) {
        if (!valid)
            throw new BAD_INV_ORDER("pi " + what + " invalid", 1330446350, CompletionStatus.COMPLETED_NO);
    }

    /** A user exception received with the reply; only its repository id is known here. */
    void setUserException(String id) {
        // Clearing exception and the cache makes received_exception_id return this id and
        // received_exception build a fresh UNKNOWN for it.
        replyStatus = USER_EXCEPTION.value;
        userExceptionId = id;
        exception = null;
        receivedException = null;
    }

    /**
     * Called, for example, when a receive_exception interceptor raises a SystemException after a
     * user exception arrived. Clearing the id makes received_exception_id derive the id from the
     * new exception.
     */
    public void setException(Throwable ex) {
        super.setException(ex);
        userExceptionId = null;
        receivedException = null;
    }

    /**
     * This and the following plain accessors only wrap the superclass value in trace entry and
     * exit when trace logging is on; the result is the same without tracing.
     */
    public int request_id() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "request_id");
        }
        int ret = super.request_id();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "request_id", Integer.toString(ret));
        }
        return ret;
    }

    public String operation() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "operation");
        }
        String ret = super.operation();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "operation", ret);
        }
        return ret;
    }

    public boolean response_expected() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "response_expected");
        }
        boolean ret = super.response_expected();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "response_expected", Boolean.toString(ret));
        }
        return ret;
    }

    public short sync_scope() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "sync_scope");
        }
        short ret = super.sync_scope();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "sync_scope", Short.toString(ret));
        }
        return ret;
    }

    public Any get_slot(int id) throws InvalidSlot {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "get_slot", Integer.toString(id));
        }
        Any ret = super.get_slot(id);
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "get_slot", ret);
        }
        return ret;
    }

    public ServiceContext get_request_service_context(int id) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "get_request_service_context", "0x" + Integer.toHexString(id));
        }
        ServiceContext ret = super.get_request_service_context(id);
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "get_request_service_context");
        }
        return ret;
    }

    public Parameter[] arguments() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "arguments");
        }
        Parameter[] ret = super.arguments();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "arguments");
        }
        return ret;
    }

    public TypeCode[] exceptions() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "exceptions");
        }
        TypeCode[] ret = super.exceptions();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "exceptions");
        }
        return ret;
    }

    public String[] contexts() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "contexts");
        }
        String[] ret = super.contexts();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "contexts");
        }
        return ret;
    }

    public String[] operation_context() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "operation_context");
        }
        String[] ret = super.operation_context();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "operation_context");
        }
        return ret;
    }

    public org.omg.CORBA.Object target() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "target");
        }
        // The cast needs the target given to the constructor to be a CORBA object reference.
        org.omg.CORBA.Object ret = (org.omg.CORBA.Object) target;
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "target", ret == null ? null : ret.getClass());
        }
        return ret;
    }

    public org.omg.CORBA.Object effective_target() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "effective_target");
        }
        org.omg.CORBA.Object ret;
        // With no effective IOR, no delegate, or an effective IOR equal to the delegate's own
        // marshaled reference, the request went to the original target. Otherwise a new object is
        // made from the forwarded IOR.
        if (effectiveIOR == null || delegate == null || effectiveIOR.equals(delegate.marshal()))
            ret = target();
        else
            ret = orb.IORToObject(effectiveIOR);
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "effective_target", ret == null ? null : ret.getClass());
        }
        return ret;
    }

    public TaggedProfile effective_profile() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "effective_profile");
        }
        // The profile is marshaled into a CDR stream with this ORB and read back, turning the
        // effective IOR's profile into the IOP tag and octet data pair. The casts need the ORB to
        // be the IIOP ORB and the IOR to be com.ibm.rmi.IOR.
        CDROutputStream out = new CDROutputStream((com.ibm.CORBA.iiop.ORB) orb);
        ((com.ibm.rmi.IOR) effectiveIOR).writeProfile(out);
        InputStream in = out.create_input_stream();
        // The reads follow the order writeProfile is expected to use: the tag, then the length of
        // the data, then that many octets.
        int tag = in.read_ulong();
        byte[] data = new byte[in.read_ulong()];
        in.read_octet_array(data, 0, data.length);
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "effective_profile", Integer.toString(tag));
        }
        return new TaggedProfile(tag, data);
    }

    public Any result() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "result");
        }
        // result is only valid at receive_reply.
        check(state == InterceptorManager.RECEIVE_REPLY, "result");
        Any ret = super.result();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "result", ret);
        }
        return ret;
    }

    public short reply_status() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "reply_status");
        }
        // reply_status is refused only at send_request, where no reply exists yet.
        check(state != InterceptorManager.SEND_REQUEST, "reply_status");
        short ret = super.reply_status();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "reply_status", Short.toString(ret));
        }
        return ret;
    }

    public org.omg.CORBA.Object forward_reference() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "forward_reference");
        }
        // forward_reference is only valid at receive_other.
        check(state == InterceptorManager.RECEIVE_OTHER, "forward_reference");
        org.omg.CORBA.Object ret = super.forward_reference();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "forward_reference", ret == null ? null : ret.getClass());
        }
        return ret;
    }

    public ServiceContext get_reply_service_context(int id) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "get_reply_service_context", "0x" + Integer.toHexString(id));
        }
        check(state != InterceptorManager.SEND_REQUEST, "get_reply_service_context");
        ServiceContext ret = null;
        // A colocated call's contexts are searched first and the loop stops at the first matching
        // id; for a remote call the array is null and the loop does not run.
        for (int i = 0; ret == null && localReplyContexts != null && i < localReplyContexts.length; i++)
            if (localReplyContexts[i].getId() == id)
                ret = new ServiceContext(id, localReplyContexts[i].getContextData());
        // Without a local match the superclass supplies the context, which lets remote replies go
        // through this path.
        if (ret == null)
            ret = super.get_reply_service_context(id);
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "get_reply_service_context");
        }
        return ret;
    }

    public String received_exception_id() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "received_exception_id");
        }
        // received_exception_id is only valid at receive_exception.
        check(state == InterceptorManager.RECEIVE_EXCEPTION, "received_exception_id");
        String ret = userExceptionId;
        // With no user exception id, the id is built from the system exception's simple class
        // name, e.g. org.omg.CORBA.COMM_FAILURE gives "IDL:omg.org/CORBA/COMM_FAILURE:1.0". This
        // needs exception to be set at this point.
        if (ret == null) {
            String name = exception.getClass().getName();
            ret = "IDL:omg.org/CORBA/" + name.substring(name.lastIndexOf('.') + 1) + ":1.0";
        }
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "received_exception_id", ret);
        }
        return ret;
    }

    /** A system exception as an Any; a user exception, whose value is not known here, as UNKNOWN. */
    public Any received_exception() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "received_exception");
        }
        check(state == InterceptorManager.RECEIVE_EXCEPTION, "received_exception");
        // Built once per outcome and then reused on later calls.
        if (receivedException == null) {
            // Only the repository id of a user exception is known, so it is reported as UNKNOWN
            // with that id in the message and COMPLETED_MAYBE.
            SystemException ex = (exception instanceof SystemException) ? (SystemException) exception
                : new org.omg.CORBA.UNKNOWN("pi received_exception user exception " + userExceptionId,
                                            1330446337, CompletionStatus.COMPLETED_MAYBE);
            receivedException = orb.create_any();
            // Uses the server side's helper, so both sides encode a system exception into an Any
            // the same way.
            ServerRequestInfoImpl.insertSystemException(receivedException, ex);
        }
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "received_exception", receivedException);
        }
        return receivedException;
    }

    public TaggedComponent get_effective_component(int id) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "get_effective_component", Integer.toString(id));
        }
        // The component comes from the effective profile; a tag that profile lacks yields
        // BAD_PARAM with COMPLETED_NO instead of a null result.
        byte[] data = ((com.ibm.rmi.Profile) effectiveIOR.getProfile()).getComponent(id);
        if (data == null)
            throw new BAD_PARAM("pi get_effective_component: no component " + id, 1330446361,
                                CompletionStatus.COMPLETED_NO);
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "get_effective_component");
        }
        return new TaggedComponent(id, data);
    }

    public TaggedComponent[] get_effective_components(int id) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "get_effective_components", Integer.toString(id));
        }
        // Returns an array holding exactly the single component for the tag; a missing tag raises
        // BAD_PARAM through get_effective_component, which also logs its own trace entry.
        TaggedComponent[] ret = new TaggedComponent[] { get_effective_component(id) };
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "get_effective_components");
        }
        return ret;
    }

    public Policy get_request_policy(int type) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "get_request_policy", Integer.toString(type));
        }
        // Every request policy type is refused with INV_POLICY, so no exit trace is written.
        throw new INV_POLICY("pi get_request_policy: no policy " + type, 1330446338, CompletionStatus.COMPLETED_NO);
    }

    public void add_request_service_context(ServiceContext sc, boolean replace) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "add_request_service_context",
                sc == null ? null : "0x" + Integer.toHexString(sc.context_id), Boolean.toString(replace));
        }
        // Request contexts can only be added during send_request, before the request is sent.
        check(state == InterceptorManager.SEND_REQUEST, "add_request_service_context");
        // A false result from setServiceContext is reported as a duplicate, meaning a context with
        // this id is already present and replace was false.
        if (!((ClientRequest) request).setServiceContext(new com.ibm.rmi.ServiceContext(sc.context_id, sc.context_data),
                                                        replace))
            throw new BAD_INV_ORDER("pi add_request_service_context: duplicate " + sc.context_id, 1330446351,
                                    CompletionStatus.COMPLETED_NO);
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "add_request_service_context");
        }
    }
}
