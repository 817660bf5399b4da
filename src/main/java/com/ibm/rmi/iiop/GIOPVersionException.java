package com.ibm.rmi.iiop;

/**
 * A GIOP message of a version this ORB does not speak.
 */
public class GIOPVersionException extends Exception
{
    public GIOPVersionException(String message)
    {
        super(message);
    }
}
