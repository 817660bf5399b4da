package com.ibm.CORBA.iiop;

/**
 * The object id part of an object key.
 */
public interface UserKey
{
    public byte[] getBytes();
}
