package com.ibm.CORBA.iiop;

/**
 * A reply on the server side.
 */
public interface ServerResponse extends Response
{
}
