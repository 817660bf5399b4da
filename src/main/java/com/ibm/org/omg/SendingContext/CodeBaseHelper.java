package com.ibm.org.omg.SendingContext;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;

/**
 * The helper of CodeBase.
 */
public abstract class CodeBaseHelper
{
    private static final String id = "IDL:omg.org/SendingContext/CodeBase:1.0";

    public static String id()
    {
        return id;
    }

    /** Narrows a CodeBase of this JVM, or a reference to a partner's (a stub that calls it). */
    public static CodeBase narrow(org.omg.CORBA.Object obj)
    {
        if (obj == null)
            return null;
        if (obj instanceof CodeBase)
            return (CodeBase) obj;
        if (obj instanceof org.omg.CORBA.portable.ObjectImpl && obj._is_a(id))
            return new com.ibm.rmi.io.FVDCodeBaseImpl.Stub(((org.omg.CORBA.portable.ObjectImpl) obj)._get_delegate());
        throw new BAD_PARAM("Not a local CodeBase: " + obj, 1330446338, CompletionStatus.COMPLETED_NO);
    }
}
