/*
 * _invoke dispatches each request by operation name. It reads the one string argument, calls the
 * servant's implementation or bases, and writes the result into a reply created by the handler.
 * Any other name, meta included, is refused with BAD_OPERATION.
 */
package com.ibm.org.omg.SendingContext;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * The skeleton of a CodeBase servant. The string operations are served;
 * meta comes with the value-type descriptions.
 */
public abstract class _CodeBaseImplBase extends ObjectImpl implements CodeBase, InvokeHandler
{
    private static final String[] ids = {
        "IDL:omg.org/SendingContext/CodeBase:1.0", "IDL:omg.org/SendingContext/RunTime:1.0"
    };

    public String[] _ids()
    {
        // Returns a copy, so callers cannot change the shared static array.
        return ids.clone();
    }

    /**
     * Writes a string sequence as CDR encodes it: the element count as an unsigned long, then each
     * string in order.
     */
    private static void writeStrings(OutputStream out, String[] values)
    {
        out.write_ulong(values.length);
        for (int i = 0; i < values.length; i++)
            out.write_string(values[i]);
    }

    public OutputStream _invoke(String method, InputStream in, ResponseHandler handler)
    {
        OutputStream out;
        if (method.equals("implementation")) {
            String result = implementation(in.read_string());
            // The reply is created only after the servant returns, so an exception thrown by the
            // servant propagates before any reply exists.
            out = handler.createReply();
            out.write_string(result);
        } else if (method.equals("bases")) {
            String[] result = bases(in.read_string());
            out = handler.createReply();
            writeStrings(out, result);
        } else {
            // Names other than the two served operations end here; the minor code and completion
            // status are passed to the exception unchanged.
            throw new BAD_OPERATION(method, 1330446337, CompletionStatus.COMPLETED_MAYBE);
        }
        return out;
    }
}
