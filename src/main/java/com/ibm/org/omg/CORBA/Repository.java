package com.ibm.org.omg.CORBA;

/**
 * The interface repository (IDL:omg.org/CORBA/Repository:1.0). This ORB has none.
 */
public interface Repository extends org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity
{
}
