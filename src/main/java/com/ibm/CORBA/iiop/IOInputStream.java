package com.ibm.CORBA.iiop;

/**
 * A stream that reads the body of a Java value whose header the ORB stream has read.
 */
public interface IOInputStream
{
}
