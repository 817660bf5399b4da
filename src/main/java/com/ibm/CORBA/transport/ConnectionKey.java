package com.ibm.CORBA.transport;

/**
 * The key of a connection in the connection table. Implementations define equals and hashCode.
 */
public interface ConnectionKey
{
}
