package com.ibm.CORBA.iiop;

/**
 * A request on the server side.
 */
public interface ServerRequest extends Request
{
}
