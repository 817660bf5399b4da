package com.ibm.rmi.poa;

/**
 * The POA of a request was destroyed while the request was being dispatched.
 */
public class POADestroyed extends Exception
{
    public POADestroyed()
    {
        super();
    }
}
