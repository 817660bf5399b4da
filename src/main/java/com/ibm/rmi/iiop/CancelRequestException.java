package com.ibm.rmi.iiop;

/**
 * Thrown while reading a request that the client has cancelled.
 */
public class CancelRequestException extends RuntimeException
{
    public CancelRequestException()
    {
        super();
    }
}
