/*
 * Holds the bytes of an object id; getBytes returns the very array passed to the constructor.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.UserKey;

/**
 * An object id.
 */
public class UserKeyImpl implements UserKey
{
    private final byte[] bytes;

    public UserKeyImpl(byte[] bytes)
    {
        this.bytes = bytes;
    }

    public byte[] getBytes()
    {
        return bytes;
    }
}
