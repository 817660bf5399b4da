package com.ibm.CORBA.iiop;

/**
 * A client delegate as seen by the transports.
 */
public interface Delegate
{
}
