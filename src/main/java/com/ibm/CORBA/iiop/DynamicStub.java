package com.ibm.CORBA.iiop;

/**
 * A stub made at run time that stands for a generated stub.
 */
public interface DynamicStub
{
    public org.omg.CORBA.portable.ObjectImpl getStub();
}
