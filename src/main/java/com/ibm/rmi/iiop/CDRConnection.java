package com.ibm.rmi.iiop;

/**
 * A connection the CDR streams read from and write to.
 */
public interface CDRConnection
{
}
