package com.ibm.org.omg.SendingContext;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;

/**
 * The IDL interface SendingContext::CodeBase: where the classes and value
 * descriptions of a sender can be had.
 */
public interface CodeBase extends org.omg.SendingContext.RunTime
{
    public String implementation(String x);

    public FullValueDescription meta(String x);

    public String[] bases(String x);
}
