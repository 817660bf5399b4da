package com.ibm.CORBA.iiop;

/**
 * Server request info with the extras of this ORB.
 */
public interface ExtendedServerRequestInfo
{
}
