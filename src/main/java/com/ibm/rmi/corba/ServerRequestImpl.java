/*
 * Adapts an IIOP server request for a DSI servant: the servant first passes its argument list,
 * whose in and inout values are read from the request stream, then sets a result or an exception.
 * Afterwards the exception can be taken from checkResultCalled and the reply written through
 * marshalReplyParams. With interceptor info present, the target, the arguments and the result are
 * handed to it, and the receive_request interception point runs inside arguments.
 */
package com.ibm.rmi.corba;

import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.portable.OutputStream;
import org.omg.PortableServer.Servant;

/**
 * The server request handed to a dynamic (DSI) servant.
 */
public class ServerRequestImpl extends org.omg.CORBA.ServerRequest
{
    private final com.ibm.rmi.iiop.ServerRequestImpl request;
    private NVList arguments;
    private Any result;
    private Any exception;
    private final InterceptorManager manager;
    private final ServerRequestInfoImpl info;

    public ServerRequestImpl(com.ibm.rmi.iiop.ServerRequestImpl request, org.omg.CORBA.ORB orb,
                             InterceptorManager manager, ServerRequestInfoImpl info, Servant servant)
    {
        this.request = request;
        this.manager = manager;
        this.info = info;
        if (info != null)
            info.setTarget(servant);
    }

    public String operation()
    {
        return request.getOperationName();
    }

    /** Reads the in and inout arguments into the list the servant gives. */
    public void arguments(NVList args)
    {
        // The arguments are read from the stream only once, so a second call is refused.
        if (arguments != null)
            throw new BAD_INV_ORDER("arguments called twice", 1330446343, CompletionStatus.COMPLETED_NO);
        arguments = args;
        try {
            for (int i = 0; i < args.count(); i++) {
                NamedValue nv = args.item(i);
                // ARG_OUT values carry no data in the request; the others are read in list order,
                // each with the TypeCode already set on its Any.
                if (nv.flags() != ARG_OUT.value)
                    nv.value().read_value(request, nv.value().type());
            }
        } catch (org.omg.CORBA.Bounds e) {
            throw new BAD_INV_ORDER(e.toString(), 1330446343, CompletionStatus.COMPLETED_NO);
        }
        // receive_request runs once the arguments are known, so the interceptors can read them
        if (info != null) {
            info.setParameters(args, null);
            try {
                manager.iterateReceiveRequest(info);
            } catch (org.omg.PortableInterceptor.ForwardRequest fr) {
                // The checked ForwardRequest is wrapped in an unchecked exception, since arguments
                // declares none.
                throw new com.ibm.rmi.pi.ForwardRequestWrapper(fr);
            }
        }
    }

    public void set_result(Any any)
    {
        // A result is also refused once set_exception has been called.
        if (result != null || exception != null)
            throw new BAD_INV_ORDER("set_result called twice", 1330446344, CompletionStatus.COMPLETED_NO);
        result = any;
        if (info != null)
            info.setResult(any);
    }

    public void set_exception(Any any)
    {
        // No order check here; only set_result checks that neither was set before.
        exception = any;
    }

    public Context ctx()
    {
        throw new BAD_INV_ORDER("No context", 1330446345, CompletionStatus.COMPLETED_NO);
    }

    /** The exception the servant set, or null. */
    public Any checkResultCalled()
    {
        return exception;
    }

    /** Writes the result and the out and inout arguments. */
    public void marshalReplyParams(OutputStream out)
    {
        // The result is written first, then the ARG_OUT and ARG_INOUT values in list order, the
        // same order RequestImpl.unmarshalParams reads them.
        if (result != null)
            result.write_value(out);
        // A servant that never called arguments gets only the result written.
        if (arguments == null)
            return;
        try {
            for (int i = 0; i < arguments.count(); i++) {
                NamedValue nv = arguments.item(i);
                if (nv.flags() != ARG_IN.value)
                    nv.value().write_value(out);
            }
        } catch (org.omg.CORBA.Bounds e) {
            throw new BAD_INV_ORDER(e.toString(), 1330446343, CompletionStatus.COMPLETED_NO);
        }
    }
}
