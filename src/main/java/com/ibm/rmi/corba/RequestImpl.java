package com.ibm.rmi.corba;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.pi.RequestInfoImpl;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * A dynamic invocation request: the in and inout arguments are written after
 * the request header, the result and the out and inout arguments are read
 * from the reply into their Anys. A system exception is put in env() and
 * thrown. A user exception is put in env(): an UnknownUserException when the
 * exception list holds its TypeCode, else UNKNOWN.
 */
public class RequestImpl extends org.omg.CORBA.Request
{
    private final ORB orb;
    private final org.omg.CORBA.Object target;
    private final String operation;
    private final NVList arguments;
    private final NamedValue result;
    private final ExceptionList exceptions;
    private final ContextList contexts;
    private Context ctx;
    private final Environment env = new EnvironmentImpl();
    /** Set once the reply of the current invocation has been read. */
    private boolean unmarshalled;
    /** The thread that runs a deferred invocation, and what it ended with. */
    private Thread deferred;
    private RuntimeException deferredException;

    /** The exception of the last invocation. */
    static class EnvironmentImpl extends Environment
    {
        private Exception exception;

        public Exception exception() { return exception; }
        public void exception(Exception e) { exception = e; }
        public void clear() { exception = null; }
    }

    public RequestImpl(ORB orb, org.omg.CORBA.Object target, Context ctx, String operation, NVList arguments,
                       NamedValue result, ExceptionList exceptions, ContextList contexts)
    {
        this.orb = orb;
        this.target = target;
        this.ctx = ctx;
        this.operation = operation;
        this.arguments = arguments;
        this.result = result;
        this.exceptions = exceptions;
        this.contexts = contexts;
    }

    public org.omg.CORBA.Object target() { return target; }
    public String operation() { return operation; }
    public NVList arguments() { return arguments; }
    public NamedValue result() { return result; }
    public Environment env() { return env; }
    public ExceptionList exceptions() { return exceptions; }
    public ContextList contexts() { return contexts; }
    public Context ctx() { return ctx; }
    public void ctx(Context c) { ctx = c; }

    public Any add_in_arg() { return arguments.add(ARG_IN.value).value(); }
    public Any add_named_in_arg(String name) { return arguments.add_item(name, ARG_IN.value).value(); }
    public Any add_inout_arg() { return arguments.add(ARG_INOUT.value).value(); }
    public Any add_named_inout_arg(String name) { return arguments.add_item(name, ARG_INOUT.value).value(); }
    public Any add_out_arg() { return arguments.add(ARG_OUT.value).value(); }
    public Any add_named_out_arg(String name) { return arguments.add_item(name, ARG_OUT.value).value(); }

    public void set_return_type(TypeCode tc)
    {
        result.value().type(tc);
    }

    public Any return_value()
    {
        return result.value();
    }

    public void invoke()
    {
        doInvocation("invoke", true);
    }

    public void send_oneway()
    {
        doInvocation("send_oneway", false);
    }

    /** Invokes on a thread of its own; get_response waits for it. */
    public synchronized void send_deferred()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "send_deferred", operation);
        deferredException = null;
        deferred = new Thread("DII " + operation) {
            public void run()
            {
                try {
                    doInvocation("send_deferred", true);
                } catch (RuntimeException e) {
                    deferredException = e;
                }
            }
        };
        deferred.setDaemon(true);
        deferred.start();
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "send_deferred");
    }

    private synchronized Thread deferred()
    {
        if (deferred == null)
            throw new BAD_INV_ORDER("No deferred request", 1330446347, CompletionStatus.COMPLETED_NO);
        return deferred;
    }

    public boolean poll_response()
    {
        return !deferred().isAlive();
    }

    public void get_response()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "get_response", operation);
        try {
            deferred().join();
        } catch (InterruptedException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "get_response", e);
            throw new NO_RESPONSE("Request " + operation + " interrupted by user", 1229126403,
                                  CompletionStatus.COMPLETED_MAYBE);
        }
        if (deferredException != null)
            throw deferredException;
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "get_response");
    }

    /**
     * Writes the in and inout arguments and sends the request through the target's delegate, once
     * more after a forward. With client interceptors the reply was read when they received it.
     */
    private void doInvocation(String method, boolean responseExpected)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, method, operation);
        env.clear();
        ClientDelegate delegate = (ClientDelegate) ((ObjectImpl) target)._get_delegate();
        while (true) {
            unmarshalled = false;
            try {
                OutputStream out = (OutputStream) delegate.createRequest(target, operation, responseExpected, this);
                for (int i = 0; i < arguments.count(); i++) {
                    NamedValue nv = arguments.item(i);
                    if (nv.flags() != ARG_OUT.value)
                        nv.value().write_value(out);
                }
                InputStream in = delegate.invoke(target, out);
                if (responseExpected && !unmarshalled)
                    unmarshalParams(in, null);
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit(4100L, this, method);
                return;
            } catch (RemarshalException e) {
                // forwarded: send again
            } catch (ApplicationException e) {
                env.exception(userException(e));
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit(4100L, this, method, e.getId());
                return;
            } catch (SystemException e) {
                ORBRas.orbTrcLogger.exception(4104L, this, method, e);
                env.exception(e);
                throw e;
            } catch (Bounds e) {
                throw new BAD_INV_ORDER(e.toString(), 1330446343, CompletionStatus.COMPLETED_NO);
            }
        }
    }

    /** The user exception read into an Any of its TypeCode from the exception list. */
    private Exception userException(ApplicationException e)
    {
        try {
            for (int i = 0; exceptions != null && i < exceptions.count(); i++) {
                TypeCode tc = exceptions.item(i);
                if (tc.id().equals(e.getId())) {
                    Any any = orb.create_any();
                    any.read_value(e.getInputStream(), tc);
                    return new UnknownUserException(any);
                }
            }
        } catch (org.omg.CORBA.UserException ue) {
            // a TypeCode without an id or an index out of the list: not this exception
        }
        return new UNKNOWN("Unexpected user exception " + e.getId(), 1229127300, CompletionStatus.COMPLETED_MAYBE);
    }

    /** Reads the result and the out arguments from the reply. */
    public void unmarshalParams(InputStream reply, RequestInfoImpl info)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "unmarshalParams", operation);
        unmarshalled = true;
        if (result != null)
            result.value().read_value(reply, result.value().type());
        try {
            for (int i = 0; i < arguments.count(); i++) {
                NamedValue nv = arguments.item(i);
                if (nv.flags() != ARG_IN.value)
                    nv.value().read_value(reply, nv.value().type());
            }
        } catch (Bounds e) {
            throw new BAD_INV_ORDER(e.toString(), 1330446343, CompletionStatus.COMPLETED_NO);
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "unmarshalParams");
    }
}
